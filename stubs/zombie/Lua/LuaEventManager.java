package zombie.Lua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import se.krka.kahlua.vm.LuaClosure;

/**
 * Stand-in for the game's Lua event registry.
 */
public final class LuaEventManager {
    private static final Map<String, Event> events = new LinkedHashMap<>();

    private LuaEventManager() {}

    /**
     * What Lua's Events.NAME.Add(callback) does: adds the callback, making the event if needed.
     */
    public static void add(String name, LuaClosure callback) {
        events.computeIfAbsent(name, Event::new).callbacks.add(callback);
    }

    public static void getEvents(ArrayList<Event> list, HashMap<String, Event> byName) {
        list.addAll(events.values());
        byName.putAll(events);
    }
}
