package se.krka.kahlua.vm;

/**
 * Stand-in for Kahlua's compiled function: its constants and parameter count.
 */
public final class Prototype {
    public final Object[] constants;
    public final int numParams;

    public Prototype(int numParams, Object... constants) {
        this.numParams = numParams;
        this.constants = constants;
    }
}
