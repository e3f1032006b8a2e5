package com.seldetia.platform.apptemplate.log4j2plugin;

import java.util.Map;

/**
 * A {@link GMessageServerDeliveryManager} that is configured and started by the {@link GMessageServerAppender}.
 */
public interface GMessageServerDeliveryManagerCtrl {

    /**
     * Sets the Message Server endpoint, its backup and the appender's properties.
     */
    void setEndpointParameters(String host, int port, String backupHost, int backupPort, Map<String, String> properties);

    /**
     * Called when the manager is taken into use.
     */
    void onStart();

    /**
     * Called when the manager is no longer used.
     */
    void onStop();
}
