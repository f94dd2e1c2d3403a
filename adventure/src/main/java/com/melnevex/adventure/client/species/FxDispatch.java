/*
 * Routes species FX payloads to handlers by string key. Callers register a consumer under an id,
 * and handle passes each payload to the consumer stored under its key. A payload whose key has no
 * handler is dropped without error.
 */
package com.melnevex.adventure.client.species;

import com.melnevex.adventure.net.AdventureNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Single entry for all species FX payloads: a key-based handler registry. */
public final class FxDispatch {

    /**
     * Concurrent map, so registration and dispatch may run on different threads. Registering an id
     * again replaces the earlier handler.
     */
    private static final Map<String, Consumer<AdventureNetwork.KitFx>> HANDLERS = new ConcurrentHashMap<>();

    public static void register(String id, Consumer<AdventureNetwork.KitFx> handler) {
        HANDLERS.put(id, handler);
    }

    public static void handle(AdventureNetwork.KitFx payload) {
        Consumer<AdventureNetwork.KitFx> handler = HANDLERS.get(payload.key());
        if (handler != null) {
            handler.accept(payload);
        }
    }

    private FxDispatch() {}
}
