/*
 * A stand-in for the application's functional Message Server delivery manager, which is not part of this
 * library. It talks to no Message Server: it prints what the GMessageServer appender hands it.
 */
package standin;

import java.time.Instant;
import java.util.Map;

import com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerAppender;
import com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerDeliveryManagerBase;
import com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerDeliveryManagerCtrl;

public class MessageServerDeliveryManagerStandIn extends GMessageServerDeliveryManagerBase
        implements GMessageServerDeliveryManagerCtrl {

    private static final String PREFIX = "[Message Server stand-in] ";

    private String host;
    private int port;
    private String backupHost;
    private int backupPort;
    private Map<String, String> properties;

    public MessageServerDeliveryManagerStandIn() {
        super(GMessageServerAppender.DEFAULT_EVENTS_BUFFER_LEN);
    }

    @Override
    public void setEndpointParameters(String host, int port, String backupHost, int backupPort,
                                      Map<String, String> properties) {
        this.host = host;
        this.port = port;
        this.backupHost = backupHost;
        this.backupPort = backupPort;
        this.properties = properties;
    }

    /**
     * Where a real manager would connect to a Message Server, this stub prints the endpoint and
     * each buffered event to standard output, then empties the queue.
     */
    @Override
    public void onStart() {
        System.out.println(PREFIX + "started: endpoint " + host + ":" + port + ", backup " + backupHost + ":"
                + backupPort + ", properties " + properties);
        for (Event event : getEventsQueue()) {
            print(event.date(), event.entryId(), event.entryCategory(), event.level(), event.entryText(),
                    event.attributes(), event.throwable());
        }
        getEventsQueue().clear();
    }

    @Override
    public void onStop() {
        System.out.println(PREFIX + "stopped");
    }

    /**
     * This stub prints each event instead of sending it to a Message Server.
     */
    @Override
    public void send(long date, int entryId, int entryCategory, int level, String entryText,
                     Map<String, String> attributes, Throwable throwable) {
        print(date, entryId, entryCategory, level, entryText, attributes, throwable);
    }

    private static void print(long date, int entryId, int entryCategory, int level, String entryText,
                              Map<String, String> attributes, Throwable throwable) {
        System.out.println(PREFIX + Instant.ofEpochMilli(date) + " id=" + entryId + " category=" + entryCategory
                + " level=" + level + " text=\"" + entryText + "\" attributes=" + attributes
                + ((throwable != null) ? " throwable=" + throwable.getClass().getName() : ""));
    }
}
