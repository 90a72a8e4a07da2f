// Stand-in for NeoForge's EventBus: delivers posted events to the listeners whose parameter type accepts them.
package net.neoforged.bus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener((Consumer<Object>) (Consumer<?>) listener));
    }

    // Host-facing: drops every listener (a new game in the same JVM starts from an empty bus).
    public void clear() {
        listeners.clear();
    }

    // Listeners run in registration order; a cancelled event reaches no further listeners.
    @Override
    public <T extends Event> T post(T event) {
        // Listeners run only in registration order here. NeoForge's bus also sorts them by
        // EventPriority, and still passes cancelled events to listeners that ask to receive them.
        for (Listener listener : listeners) {
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) {
                break;
            }
            listener.deliver(event);
        }
        return event;
    }

    // The listener's event type is not visible on a method reference, so it is learned once per
    // listener class and event class: the reference casts its argument to the handler's parameter
    // type before calling it, and a failed cast there (a ClassCastException whose top visible frame
    // is the call below or the lambda itself) means the event is not for this listener. A cast
    // failing inside the handler is rethrown. Each method reference site is one class, so what is
    // learned holds for every bus and every instance.
    private static final Map<Class<?>, Map<Class<?>, Boolean>> ACCEPTS = new ConcurrentHashMap<>();

    private static final class Listener {
        private final Consumer<Object> consumer;
        private final Map<Class<?>, Boolean> accepts;

        private Listener(Consumer<Object> consumer) {
            this.consumer = consumer;
            this.accepts = ACCEPTS.computeIfAbsent(consumer.getClass(), type -> new ConcurrentHashMap<>());
        }

        private void deliver(Event event) {
            Boolean known = accepts.get(event.getClass());
            if (known == Boolean.FALSE) {
                return;
            }
            try {
                consumer.accept(event);
            } catch (ClassCastException e) {
                if (known == null && isArgumentCast(e)) {
                    accepts.put(event.getClass(), Boolean.FALSE);
                    return;
                }
                throw e;
            }
            accepts.put(event.getClass(), Boolean.TRUE);
        }

        private boolean isArgumentCast(ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length == 0) {
                return false;
            }
            StackTraceElement top = trace[0];
            if (top.getClassName().equals(consumer.getClass().getName())) {
                return true;
            }
            return top.getClassName().equals(Listener.class.getName()) && top.getMethodName().equals("deliver");
        }
    }
}
