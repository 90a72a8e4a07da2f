/*
 * Holds process-wide mod state: one shared SelectionManager and a volatile flag, which makes a
 * write from one thread visible to reads from others, recording whether CobbleDollars is loaded.
 */
package net.alrinix.cobblemonleaderboards.state;

import net.alrinix.cobblemonleaderboards.selection.SelectionManager;

public final class ModState {
    private static final SelectionManager SELECTIONS = new SelectionManager();
    private static volatile boolean cobbleDollarsLoaded;

    private ModState() {
    }

    public static SelectionManager selections() {
        return SELECTIONS;
    }

    public static void setCobbleDollarsLoaded(boolean loaded) {
        cobbleDollarsLoaded = loaded;
    }

    public static boolean cobbleDollarsLoaded() {
        return cobbleDollarsLoaded;
    }
}
