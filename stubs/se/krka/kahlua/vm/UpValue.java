package se.krka.kahlua.vm;

/**
 * Stand-in for a Kahlua upvalue: a variable that a closure captured.
 */
public final class UpValue {
    private final Object value;

    public UpValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
