// Stand-in for Fabric API's Event (the game is not served by any registry).
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A list of listeners; invoker() calls them all through the combining function. */
public final class Event<T> {
    private final Function<List<T>, T> combiner;
    private final List<T> listeners = new ArrayList<>();
    private T invoker;

    Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        this.invoker = combiner.apply(List.of());
    }

    public void register(T listener) {
        listeners.add(listener);
        invoker = combiner.apply(List.copyOf(listeners));
    }

    public T invoker() {
        return invoker;
    }
}
