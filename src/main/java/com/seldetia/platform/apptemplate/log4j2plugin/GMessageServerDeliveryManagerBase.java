package com.seldetia.platform.apptemplate.log4j2plugin;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The delivery manager that keeps the last {@code bufferSize} events in its queue.
 * <p>
 *     It is used when no functional implementation is found, and a functional one may extend it: the
 *     {@link GMessageServerAppender} hands the queue of the old manager over to the new one.
 * </p>
 */
public class GMessageServerDeliveryManagerBase implements GMessageServerDeliveryManager {

    /**
     * One event as given to {@link #send}.
     */
    public record Event(long date, int entryId, int entryCategory, int level, String entryText,
                        Map<String, String> attributes, Throwable throwable) {
    }

    private final int bufferSize;
    /**
     * Volatile because setEventsQueue can swap the queue while other threads are sending.
     */
    private volatile Queue<Event> eventsQueue = new LinkedBlockingQueue<>();

    public GMessageServerDeliveryManagerBase(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Keeps the event in the queue. When the queue is full, the oldest event is dropped.
     */
    @Override
    public void send(long date, int entryId, int entryCategory, int level, String entryText,
                     Map<String, String> attributes, Throwable throwable) {
        // The field is read once so adding and trimming hit the same queue. Locking on the queue
        // makes managers that share one queue use the same lock.
        final Queue<Event> queue = eventsQueue;
        synchronized (queue) {
            queue.add(new Event(date, entryId, entryCategory, level, entryText, attributes, throwable));
            // A bufferSize of 0 or less empties the queue on every send, so no event is kept.
            while (queue.size() > bufferSize) {
                queue.poll();
            }
        }
    }

    public Queue<Event> getEventsQueue() {
        return eventsQueue;
    }

    /**
     * Makes this manager keep its events in the given queue, e.g. the queue of the manager it replaces.
     */
    public void setEventsQueue(Queue<Event> eventsQueue) {
        this.eventsQueue = eventsQueue;
    }
}
