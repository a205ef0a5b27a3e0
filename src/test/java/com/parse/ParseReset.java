package com.parse;

/** Lets each test's application initialise Parse afresh in the JVM that the tests share. */
public final class ParseReset {
    private ParseReset() {
    }

    /** What Parse.destroy() does, but its command cache's teardown, which needs a network notifier. */
    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }

    /** Drops the cached current user, as a new install would, leaving its session valid. */
    public static void forgetCurrentUser() {
        ParseCorePlugins.getInstance().getCurrentUserController().clearFromMemory();
        ParseCorePlugins.getInstance().getCurrentUserController().clearFromDisk();
    }
}
