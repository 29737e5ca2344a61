package se.krka.kahlua.vm;

/**
 * Stand-in for a Kahlua closure: a prototype with its upvalues.
 */
public final class LuaClosure {
    public final Prototype prototype;
    public final UpValue[] upvalues;

    public LuaClosure(Prototype prototype, UpValue... upvalues) {
        this.prototype = prototype;
        this.upvalues = upvalues;
    }
}
