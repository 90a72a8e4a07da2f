// Stand-in for the Pokemon mod's EventObservable: handlers subscribed in order, run synchronously on emit.
package com.cobblemon.mod.common.api.reactive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventObservable<T> {
    private final List<Consumer<? super T>> handlers = new CopyOnWriteArrayList<>();

    public void subscribe(Consumer<? super T> handler) {
        handlers.add(handler);
    }

    /**
     * Runs every handler, in subscription order, on the calling thread; a handler's exception
     * reaches the caller.
     */
    public void emit(T event) {
        for (Consumer<? super T> handler : handlers) {
            handler.accept(event);
        }
    }
}
