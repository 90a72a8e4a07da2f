// Stand-in for the Pokemon mod's Cancelable: an event a handler may cancel.
package com.cobblemon.mod.common.api;

public abstract class Cancelable {
    private boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
