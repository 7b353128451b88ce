/*
 * Routes events by a case-insensitive id to the handlers registered for it. register lowercases
 * the id and adds the handler to a weakly keyed set, so registration alone does not keep a handler
 * alive; dispatch always delivers on the main thread.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import events.EventHandler;

/**
 * Events by id. Handlers are held weakly and hear the events on the main thread.
 */
public class EventBus {

    private static final Map<String, Set<EventHandler>> HANDLERS = new HashMap<String, Set<EventHandler>>();

    public static synchronized void register(String eventId, EventHandler handler) {
        String key = eventId.toLowerCase();
        Set<EventHandler> handlers = HANDLERS.get(key);
        if (handlers == null) {
            handlers = Collections.newSetFromMap(new WeakHashMap<EventHandler, Boolean>());
            HANDLERS.put(key, handlers);
        }
        handlers.add(handler);
    }

    public static void dispatch(final Object payload, final String eventId) {
        // A call from another thread reposts itself to the main looper and returns at once, so
        // delivery is then asynchronous.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatch(payload, eventId);
                }
            });
            return;
        }
        List<EventHandler> handlers;
        synchronized (EventBus.class) {
            Set<EventHandler> registered = HANDLERS.get(eventId.toLowerCase());
            if (registered == null) {
                return;
            }
            // Handlers are copied under the lock and called outside it, so a handler may register
            // others during delivery; the weak set gives no call order.
            handlers = new ArrayList<EventHandler>(registered);
        }
        for (EventHandler handler : handlers) {
            handler.handleEvent(payload, eventId);
        }
    }
}
