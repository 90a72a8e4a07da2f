// Stand-in for the Pokemon mod's CancelableObservable: an observable of cancelable events.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Cancelable;

public class CancelableObservable<T extends Cancelable> extends EventObservable<T> {
    /**
     * Emits the event, then runs the action unless a handler cancelled it. True if it ran.
     */
    public boolean emitThen(T event, Runnable ifNotCanceled) {
        emit(event);
        if (event.isCanceled()) {
            return false;
        }
        ifNotCanceled.run();
        return true;
    }
}
