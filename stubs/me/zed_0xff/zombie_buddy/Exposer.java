package me.zed_0xff.zombie_buddy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for ZombieBuddy's Exposer: the annotation that exposes a class to Lua under a name.
 */
public final class Exposer {
    private Exposer() {}

    @Retention(RetentionPolicy.RUNTIME)
    public @interface LuaClass {
        String name();
    }
}
