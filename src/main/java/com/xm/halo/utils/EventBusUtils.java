/*
 * Static wrappers around the default EventBus instance that make register and unregister safe to
 * repeat and remove sticky events by type.
 */
package com.xm.halo.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {
    private EventBusUtils() {

    }

    public static void register(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        // EventBus throws when a subscriber is registered twice, so the check makes repeated calls
        // harmless.
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus eventBus = EventBus.getDefault();
        // Skips subscribers that were never registered or were already removed.
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(event);
    }

    /**
     * EventBus allows this only from a subscriber method, on the posting thread, while it is
     * handling this event.
     */
    public static void cancelEventDelivery(Object event) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.cancelEventDelivery(event);
    }

    /**
     * EventBus also keeps the event as the latest of its type, so subscribers registered later
     * with sticky methods receive it.
     */
    public static void postSticky(Object event) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.postSticky(event);
    }

    public static <T> void removeStickyEvent(Class<T> eventType) {
        EventBus eventBus = EventBus.getDefault();
        Object stickyEvent = eventBus.getStickyEvent(eventType);
        // Better check that an event was actually posted before
        if (stickyEvent != null) {
            eventBus.removeStickyEvent(stickyEvent);
        }

    }

    public static void removeAllStickyEvents() {
        EventBus eventBus = EventBus.getDefault();
        eventBus.removeAllStickyEvents();
    }
}
