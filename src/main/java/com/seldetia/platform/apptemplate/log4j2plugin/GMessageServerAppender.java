/*
 * Log4j2 appender plugin that forwards log events to a message server through a replaceable
 * delivery manager. The factory validates the endpoint settings and picks a manager, either the
 * first ServiceLoader implementation or a built-in fallback; the constructor then derives the
 * threshold for internal messages and installs that manager. append routes each event by its
 * marker to a handler, and each handler ends in one deliveryManager.send call carrying timestamp,
 * message id, category, numeric level, text, attributes and throwable. setupDeliveryManager can
 * swap managers at runtime, and start/stop pass lifecycle calls on to managers that implement
 * GMessageServerDeliveryManagerCtrl.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.util.ReadOnlyStringMap;

@Plugin(name = "GMessageServer", category = "Core", elementType = "appender", printObject = true)
public final class GMessageServerAppender extends AbstractAppender {

    public static final String CTX_LMSATTR_ID = "LMSMessageID";
    public static final String CTX_LMSATTR_NAME = "LMSMessageName";
    public static final String CTX_LMSATTR_CATEGORY = "LMSCategory";
    /**
     * Context keys starting with this prefix are only checked against the ID and category keys;
     * any other key with this prefix is dropped and never reaches the attribute map.
     */
    public static final String CTX_LMSATTR_PREFIX = "LMS";
    /**
     * The prefix added to the attribute name in the Log4j2 context to make it landed in the Attributes map of LMS event
     */
    public static final String CTX_ATTRMAP_PREFIX = "GMSATTR:";
    /**
     * Precomputed so the prefix can be cut off cheaply, e.g. the context key "GMSATTR:user"
     * becomes attribute "user".
     */
    private static final int CTX_ATTRMAP_PREFIX_LEN = CTX_ATTRMAP_PREFIX.length();

    /**
     * The name of the optional propery that inidicates what messages should be treated as messages of PSDK IDs,
     * i.e. "greater than or equal"
     */
    public static final String PROP_INT_MSGS_LEVEL = "_intMsgsLevel";

    /**
     * The number of log entries in the buffer by default
     */
    public static final int DEFAULT_EVENTS_BUFFER_LEN = 2000;


    /**
     * The marker for Log4j2 messages that will be sent to LMS straight
     */
    public static final Marker PSDK_LMS_MESSAGE_MARKER = MarkerManager.getMarker("PSDK_LMS_MESSAGE");

    /**
     * Messages wth this marker will be treated as PSDK messages
     */
    public static final Marker PSDK_MESSAGE_MARKER = MarkerManager.getMarker("PSDK_MESSAGE");
    /**
     * Messages wth this marker will be treated as PSDK internal messages
     */
    public static final Marker PSDK_INT_MESSAGE_MARKER = MarkerManager.getMarker("PSDK_INT_MESSAGE");

    /**
     * A null host means no primary endpoint was configured; endpoint parameters are then pushed to
     * the manager only if properties are non-empty.
     */
    private final String host;
    private final int port;
    private final String backupHost;
    private final int backupPort;
    /**
     * Null when the configuration has no Property elements, not an empty map.
     */
    private final HashMap<String, String> properties;
    /**
     * Threshold for PSDK_INT_MESSAGE events: an event is sent only at this level or a more severe
     * one. It is never DEBUG or less specific, because the constructor lifts those to INFO.
     */
    private final Level intMsgsLevel;

    /**
     * Starts null and is filled in by the constructor through setupDeliveryManager; the factory
     * always passes a non-null manager.
     */
    private GMessageServerDeliveryManager deliveryManager = null;

    private GMessageServerAppender(String name, String host, int port, String backupHost, int backupPort, HashMap<String, String> props, Filter filter, GMessageServerDeliveryManager deliveryManager, boolean ignoreExceptions) {
        super(name, filter, null, ignoreExceptions, Property.EMPTY_ARRAY);
        this.host = host;
        this.port = port;
        this.backupHost = backupHost;
        this.backupPort = backupPort;
        this.properties = props;
        // Example: "_intMsgsLevel"="WARN" gives WARN; "TRACE" or "DEBUG" gives INFO; a missing
        // property gives INFO. An unrecognised name gives INFO too, because Level.toLevel(String)
        // falls back to DEBUG, which is then lifted.
        Level lvl = null;
        if (props != null) {
            String val = props.get(PROP_INT_MSGS_LEVEL);
            if (val != null) {
                lvl = Level.toLevel(val);
                if (lvl != null) {
                    // Fool protection: align DEBUG and anything less specific with INFO
                    if (lvl.isLessSpecificThan(Level.DEBUG)) {
                        lvl = Level.INFO;
                    }
                }
            }
        }
        this.intMsgsLevel = (lvl != null) ? lvl : Level.INFO;
        // Because the field is still null here, no queue is carried over; the manager receives the
        // endpoint parameters and its onStart call during construction.
        setupDeliveryManager(deliveryManager);
    }

    /**
     * Another fool protection - mak sure to return a delivery manager, no matter what
     */
    private static GMessageServerDeliveryManager createDefaultDeliveryManager(String name, Integer bufferSize) {
        GMessageServerDeliveryManager mgr = null;
        // Implementations are found through META-INF/services; if several are present, the first
        // one the iterator returns is used.
        final ServiceLoader<GMessageServerDeliveryManager> srvLoader = ServiceLoader.load(GMessageServerDeliveryManager.class);
        final Iterator<GMessageServerDeliveryManager> mgrs = srvLoader.iterator();
        if (mgrs != null) {
            if (mgrs.hasNext()) {
                mgr = mgrs.next();
            }
            if (mgr != null) {
                if (mgrs.hasNext()) {
                    LOGGER.info("Got multiple implementations of GMessageServerDeliveryManager. Using {}",
                            mgr.getClass().getName());
                } else {
                    LOGGER.info("GMessageServerDeliveryManager implementation in use: {}",
                            mgr.getClass().getName());
                }
            }
        }
        // Fallback when no service implementation is found: a null bufferSize uses the default of
        // 2000, a positive size uses that size, and zero or a negative size selects the silent
        // manager. For example, bufferSize=0 gives GMessageServerDeliveryManagerSilent.
        if (mgr == null) {
            if (bufferSize == null) {
                mgr = new GMessageServerDeliveryManagerBase(DEFAULT_EVENTS_BUFFER_LEN);
            } else if (bufferSize > 0) {
                mgr = new GMessageServerDeliveryManagerBase(bufferSize);
            } else {
                mgr = new GMessageServerDeliveryManagerSilent();
            }
            LOGGER.warn("No functional implementation of GMessageServerDeliveryManager accessible. Using {}",
                    mgr.getClass().getName());
        }
        return mgr;
    }

    public void setupDeliveryManager(GMessageServerDeliveryManager newDeliveryManager) {
        // Passing the manager already in use returns early, so it is neither restarted nor
        // stopped.
        if (newDeliveryManager == this.deliveryManager) {
            //  Nothing to do
            return;
        }
        final GMessageServerDeliveryManager newManager;
        if (newDeliveryManager != null) {
            newManager = newDeliveryManager;
            // When both the old and new managers are the base type, the new one takes over the old
            // event queue, so buffered events are not lost during the swap.
            if ((newManager instanceof GMessageServerDeliveryManagerBase) &&
                    (this.deliveryManager instanceof GMessageServerDeliveryManagerBase)) {
                ((GMessageServerDeliveryManagerBase) newManager).setEventsQueue(
                        ((GMessageServerDeliveryManagerBase) this.deliveryManager).getEventsQueue());
            }
            // Endpoint settings are pushed only when a host or some properties were configured;
            // otherwise the new manager keeps whatever endpoint it already had.
            if ((host != null) || (properties != null && !properties.isEmpty())) {
                if (newManager instanceof GMessageServerDeliveryManagerCtrl) {
                    ((GMessageServerDeliveryManagerCtrl) newManager).setEndpointParameters(host, port, backupHost, backupPort, properties);
                }
            }
        } else {
            // A null request installs a silent manager rather than leaving the field null, so
            // append always has a target.
            newManager = new GMessageServerDeliveryManagerSilent();
        }

        final GMessageServerDeliveryManager oldManager = this.deliveryManager;
        // The new manager is set before onStart so that events appended during startup go to it.
        // If onStart throws, the old reference is restored below, or a silent manager when there is
        // none. The old manager is stopped only after the new one has started, and a failure to stop
        // it does not undo the swap.
        this.deliveryManager = newManager;
        try {
            if (newManager instanceof GMessageServerDeliveryManagerCtrl) {
                ((GMessageServerDeliveryManagerCtrl) newManager).onStart();
            }
            try {
                if (oldManager instanceof GMessageServerDeliveryManagerCtrl) {
                    ((GMessageServerDeliveryManagerCtrl) oldManager).onStop();
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to stop old GMessageServerDeliveryManager", ex);
                // Not a real problem. Go ahead
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to start new GMessageServerDeliveryManager. Rallback to the old instance.", ex);
            this.deliveryManager = (oldManager != null) ? oldManager : new GMessageServerDeliveryManagerSilent();
        }

    }

    public GMessageServerDeliveryManager getCurrentDeliveryManager() {
        return this.deliveryManager;
    }


    @PluginFactory
    public static GMessageServerAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginAttribute("host") String host,
            @PluginAttribute("port") Integer port,
            @PluginAttribute("backupHost") String backupHost,
            @PluginAttribute("backupPort") Integer backupPort,
            @PluginAttribute(value = "bufferSize", defaultInt = DEFAULT_EVENTS_BUFFER_LEN) Integer bufferSize,
            @PluginAttribute("ignoreExceptions") final String ignore,
            @PluginElement("Property") Property[] properties,
            @PluginElement("Filter") final Filter filter) {
        // ignoreExceptions defaults to true: absent or empty text gives true, and "true" in any
        // letter case gives true. Any other text, such as "no", gives false through
        // Boolean.parseBoolean.
        final boolean ignoreExceptions = ((ignore == null) || ignore.length() == 0 || Boolean.parseBoolean(ignore));

        // Returning null makes Log4j skip this appender; the error is logged to the status logger.
        if (name == null || name.isEmpty()) {
            LOGGER.error("No name provided for GMessageServer appender");
            return null;
        }
        // Host and port must be given together. No host and no positive port is valid and means no
        // primary endpoint; host "ms1" with port 0 is rejected, as is port 4000 with no host. The
        // backup host and port are not checked.
        if (host == null) {
            if (port != null && port > 0) {
                LOGGER.error("GMessageServer appender needs 'host' parameter for the given 'port'");
                return null;
            }
        }
        else {
            if (host.isEmpty()) {
                LOGGER.error("Empty Message Server 'host' for GMessageServer appender");
                return null;
            }
            else if (port == null || port <= 0) {
                LOGGER.error("GMessageServer appender needs 'port' parameter for the given 'host'");
                return null;
            }
        }
        // Property elements become a plain map; with duplicate names, the later value wins.
        HashMap<String, String> props = mapProperties(properties);
        final GMessageServerDeliveryManager manager = createDefaultDeliveryManager(name, bufferSize);
        // Missing ports are passed on as 0, the same as an unset endpoint.
        return new GMessageServerAppender(name, host, (port != null) ? port : 0, backupHost, (backupPort != null) ? backupPort : 0,
                props, filter, manager, ignoreExceptions);
    }


    @Override
    public void start() {
        LOGGER.debug("Starting GMessageServerAppender {}", getName());
        // The filter is started before the manager, and the appender is marked started only after
        // onStart returns; an exception from onStart propagates and leaves the state at STARTING.
        setStarting();

        final Filter filter = getFilter();
        if (filter != null) {
            filter.start();
        }

        if (deliveryManager instanceof GMessageServerDeliveryManagerCtrl) {
            ((GMessageServerDeliveryManagerCtrl) deliveryManager).onStart();
        }

        setStarted();
    }

    @Override
    public void stop() {
        LOGGER.debug("Stopping GMessageServerAppender {}", getName());
        // Shutdown runs in the reverse order of start: the manager is stopped first, then the
        // filter.
        setStopping();
        if (deliveryManager instanceof GMessageServerDeliveryManagerCtrl) {
            ((GMessageServerDeliveryManagerCtrl) deliveryManager).onStop();
        }

        final Filter filter = getFilter();
        if (filter != null) {
            filter.stop();
        }
        setStopped();
    }

    /**
     * Log4j stops its appenders with a timeout: this runs {@link #stop()}.
     */
    @Override
    public boolean stop(final long timeout, final TimeUnit timeUnit) {
        // The timeout is not used; stop() runs synchronously and true is always reported.
        stop();
        return true;
    }


    public void append(LogEvent event) {
        try {
            final Marker marker = event.getMarker();
            if (marker != null) {
                // isInstanceOf also matches markers whose parents include the PSDK marker, so the
                // order of checks decides precedence. A marker with both the internal and the
                // plain PSDK marker as parents takes the internal branch.
                if (marker.isInstanceOf(PSDK_LMS_MESSAGE_MARKER)) {
                    // A Log4j2LmsMessage carries its own id, category and attributes; any other
                    // message under the LMS marker gets these from context data instead.
                    if (event.getMessage() instanceof Log4j2LmsMessage) {
                        doAppendLmsMessage(event);
                    } else {
                        doAppendLmsMarker(event);
                    }
                } else if (marker.isInstanceOf(PSDK_INT_MESSAGE_MARKER)) {
                    doAppendPsdkIntMarker(event);
                } else if (marker.isInstanceOf(PSDK_MESSAGE_MARKER)) {
                    doAppendPsdkMarker(event);
                } else {
                    doAppendAnyMarker(event);
                }
            } else {
                doAppendNoMarker(event);
            }
        } catch (Throwable thr) {
            // Any failure, including one thrown by the delivery manager, is passed to the
            // appender's error handling instead of escaping into the logging call.
            error("Failed to append log event", event, thr);
        }
    }


    protected void doAppendLmsMessage(LogEvent event) {
        final Log4j2LmsMessage lmsMessage = (Log4j2LmsMessage) event.getMessage();
        // Only the timestamp comes from the event; level, text, attributes and throwable all come
        // from the message object itself.
        deliveryManager.send(event.getTimeMillis(),
                lmsMessage.getMessageId(),
                lmsMessage.getCategory(),
                lmsMessage.getLevel(),
                lmsMessage.getFormattedMessage(),
                lmsMessage.getAttributes(),
                lmsMessage.getThrowable());
    }

    protected void doAppendLmsMarker(LogEvent event) {
        final Message message = event.getMessage();
        final int level = getGMSLogLevel(event.getLevel());
        // AtomicInteger serves as a mutable holder because the lambda below may only capture
        // effectively final locals; the id defaults to GLmsLayout.DEFAULT_MESSAGE_ID and the
        // category to 0.
        final AtomicInteger id = new AtomicInteger(GLmsLayout.DEFAULT_MESSAGE_ID);
        final AtomicInteger category = new AtomicInteger(0);

        final Throwable throwable = getThrowable(event, message);

        final Map<String, String> attrsMap = new HashMap<>();

        final ReadOnlyStringMap ctxMap = event.getContextData();
        if (ctxMap != null) {
            // Example: context {LMSMessageID="4021", LMSCategory="x", "GMSATTR:user"="bob",
            // other="y"} gives id 4021 and category 0 (the parse failure is logged at debug
            // level), attributes {user=bob}, and "other" is ignored.
            ctxMap.forEach((key, value) -> {
                if (key.startsWith(CTX_LMSATTR_PREFIX)) {
                    if (key.equals(CTX_LMSATTR_ID)) {
                        if (value != null) {
                            try {
                                id.set(Integer.parseInt(value.toString()));
                            } catch (NumberFormatException ex) {
                                LOGGER.debug("Error parsing given LMSMessageID value", ex);
                            }
                        }
                    } else if (key.equals(CTX_LMSATTR_CATEGORY)) {
                        if (value != null) {
                            try {
                                category.set(Integer.parseInt(value.toString()));
                            } catch (NumberFormatException ex) {
                                LOGGER.debug("Error parsing given LMSCategory value", ex);
                            }
                        }
                    }
                } else if (key.startsWith(CTX_ATTRMAP_PREFIX)) {
                    if (value != null) {
                        key = key.substring(CTX_ATTRMAP_PREFIX_LEN);
                        attrsMap.put(key, value.toString());
                    }
                }
            });
        }

        // An empty attribute map is sent as null, and a null message is sent as the text "null".
        deliveryManager.send(event.getTimeMillis(),
                id.get(),
                category.get(),
                level,
                (message != null) ? message.getFormattedMessage() : "null",
                attrsMap.isEmpty() ? null : attrsMap,
                throwable);
    }

    protected void doAppendPsdkIntMarker(LogEvent event) {
        final Message message = event.getMessage();
        final Level level = event.getLevel();
        // isMoreSpecificThan includes equality, so with a WARN threshold WARN, ERROR and FATAL
        // events are sent and INFO is dropped. An event with a null level is dropped.
        if (level != null && level.isMoreSpecificThan(this.intMsgsLevel)) {
            deliveryManager.send(event.getTimeMillis(),
                    GLmsLayout.DEFAULT_MESSAGE_ID, 0,
                    getGMSLogLevel(event.getLevel()),
                    message.getFormattedMessage(),
                    null,
                    getThrowable(event, message));
        }
    }

    /**
     * Plain PSDK messages skip the internal threshold and are sent with the default id, category 0
     * and no attributes.
     */
    protected void doAppendPsdkMarker(LogEvent event) {
        final Message message = event.getMessage();
        deliveryManager.send(event.getTimeMillis(),
                GLmsLayout.DEFAULT_MESSAGE_ID, 0,
                getGMSLogLevel(event.getLevel()),
                message.getFormattedMessage(),
                null,
                getThrowable(event, message));
    }

    /**
     * Unrecognised markers are treated like plain PSDK messages: default id, category 0, no
     * attributes.
     */
    protected void doAppendAnyMarker(LogEvent event) {
        final Message message = event.getMessage();
        deliveryManager.send(event.getTimeMillis(),
                GLmsLayout.DEFAULT_MESSAGE_ID, 0,
                getGMSLogLevel(event.getLevel()),
                message.getFormattedMessage(),
                null,
                getThrowable(event, message));
    }

    /**
     * Events without a marker are sent with the same defaults as the marker branches above.
     */
    protected void doAppendNoMarker(LogEvent event) {
        final Message message = event.getMessage();
        deliveryManager.send(event.getTimeMillis(),
                GLmsLayout.DEFAULT_MESSAGE_ID, 0,
                getGMSLogLevel(event.getLevel()),
                message.getFormattedMessage(),
                null,
                getThrowable(event, message));
    }


    /**
     * A throwable attached to the event takes precedence; the message's own throwable is used only
     * when the event has none.
     */
    private static Throwable getThrowable(LogEvent event, Message message) {
        Throwable throwable = event.getThrown();
        if (throwable == null && message != null) {
            throwable = message.getThrowable();
        }
        return throwable;
    }

    /**
     * Log4j intLevel grows as severity falls (FATAL 100, ERROR 200, WARN 300, INFO 400, DEBUG 500,
     * TRACE 600), so the checks go from least to most severe. DEBUG, TRACE and ALL give 1; INFO
     * gives 2; WARN 3; ERROR 4; FATAL 5; OFF or null give 0. A custom level of 350 falls into the
     * WARN bucket, 3.
     */
    public static int getGMSLogLevel(Level level) {
        if (level != null) {
            final int iLevel = level.intLevel();
            if (iLevel >= Level.DEBUG.intLevel()) {
                return 1;
            } else if (iLevel >= Level.INFO.intLevel()) {
                return 2;
            } else if (iLevel >= Level.WARN.intLevel()) {
                return 3;
            } else if (iLevel >= Level.ERROR.intLevel()) {
                return 4;
            } else if (iLevel >= Level.FATAL.intLevel()) {
                return 5;
            } else {
                return 0;
            }
        }
        return 0;
    }


    private static HashMap<String, String> mapProperties(Property[] properties) {
        // No properties yields null rather than an empty map; setupDeliveryManager treats both the
        // same when deciding whether to push endpoint settings.
        if ((properties != null) && (properties.length > 0)) {
            final HashMap<String, String> ret = new HashMap<>();
            for (Property property : properties) {
                ret.put(property.getName(), property.getValue());
            }
            return ret;
        }
        return null;
    }

}
