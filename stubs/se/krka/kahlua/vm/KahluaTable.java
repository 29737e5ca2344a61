package se.krka.kahlua.vm;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's Lua table (Kahlua). Numbers are doubles, so key 1 and 1.0 are one key;
 * setting nil removes the key.
 */
public final class KahluaTable {
    private final Map<Object, Object> entries = new HashMap<>();

    public void rawset(Object key, Object value) {
        if (value == null) entries.remove(lua(key));
        else entries.put(lua(key), lua(value));
    }

    public Object rawget(Object key) {
        return key == null ? null : entries.get(lua(key));
    }

    public Object rawget(int index) {
        return rawget((Object) index);
    }

    /**
     * The border of the array part: n where t[n] is set and t[n + 1] is nil, or 0.
     */
    public int len() {
        int n = 0;
        while (entries.containsKey((double) (n + 1))) n++;
        return n;
    }

    private static Object lua(Object value) {
        return value instanceof Number number ? (Object) number.doubleValue() : value;
    }
}
