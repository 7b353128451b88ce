/*
 * Receives an event id and payload, returning whether it was handled.
 */
package events;

public interface EventHandler {

    boolean handleEvent(Object payload, String eventId);
}
