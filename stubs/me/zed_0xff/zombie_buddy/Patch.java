package me.zed_0xff.zombie_buddy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for ZombieBuddy's Patch annotations; the loader that weaves them is the host.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Patch {
    String className();

    String methodName();

    @Retention(RetentionPolicy.RUNTIME)
    @interface OnExit {}

    @Retention(RetentionPolicy.RUNTIME)
    @interface Argument {
        int value();
    }
}
