// Stand-in for Fabric API's EventFactory (the game is not served by any registry).
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** The invoker factory gets the registered listeners as an array, in registration order. */
    @SuppressWarnings("unchecked")
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>((List<T> listeners) -> invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, listeners.size()))));
    }
}
