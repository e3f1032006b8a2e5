package com.seldetia.platform.apptemplate.log4j2plugin;

import java.util.Map;

/**
 * Takes the log events of the {@link GMessageServerAppender} for delivery to the Message Server.
 * <p>
 *     The first implementation found by {@link java.util.ServiceLoader} is used by the appender.
 * </p>
 */
public interface GMessageServerDeliveryManager {

    /**
     * Delivers one log event.
     *
     * @param date          time of the event in milliseconds since the epoch
     * @param entryId       message id of the event
     * @param entryCategory category of the event
     * @param level         level of the event: 1 Debug/Trace, 2 Info, 3 Warn, 4 Error, 5 Fatal, 0 unknown
     * @param entryText     text of the event
     * @param attributes    attributes of the event, may be null
     * @param throwable     throwable of the event, may be null
     */
    void send(long date, int entryId, int entryCategory, int level, String entryText,
              Map<String, String> attributes, Throwable throwable);
}
