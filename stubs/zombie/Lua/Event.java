package zombie.Lua;

import java.util.ArrayList;

import se.krka.kahlua.vm.LuaClosure;

/**
 * Stand-in for the game's Lua event: its name and the Lua callbacks added to it.
 */
public final class Event {
    public final String name;
    public final ArrayList<LuaClosure> callbacks = new ArrayList<>();

    public Event(String name) {
        this.name = name;
    }
}
