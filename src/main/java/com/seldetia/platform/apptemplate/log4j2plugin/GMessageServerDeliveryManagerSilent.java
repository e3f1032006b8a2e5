package com.seldetia.platform.apptemplate.log4j2plugin;

import java.util.Map;

/**
 * The delivery manager that drops every event.
 */
public class GMessageServerDeliveryManagerSilent implements GMessageServerDeliveryManager {

    /**
     * Unlike the base manager, this keeps no events, so nothing is buffered or handed over.
     */
    @Override
    public void send(long date, int entryId, int entryCategory, int level, String entryText,
                     Map<String, String> attributes, Throwable throwable) {
        // Nothing to deliver to
    }
}
