/*
 * Tests the GMessageServer appender. The tests check which events reach the delivery manager and
 * with what id, category, level, attributes and throwable, and how bufferSize bounds the queue.
 * They also check that bad host and port settings are rejected, that a manager is found through
 * ServiceLoader, and that managers can be swapped while the appender runs. Results are read from
 * the current manager's event queue. RecordingManager plays an application's manager and counts
 * its start and stop calls.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import static com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerAppender.PSDK_INT_MESSAGE_MARKER;
import static com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerAppender.PSDK_LMS_MESSAGE_MARKER;
import static com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerAppender.PSDK_MESSAGE_MARKER;
import static com.seldetia.platform.apptemplate.log4j2plugin.Log4jConfigs.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.message.ParameterizedMessageFactory;
import org.junit.jupiter.api.Test;

import com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerDeliveryManagerBase.Event;

class GMessageServerAppenderTest {

    /**
     * A functional delivery manager as an application brings it, recording what the appender does with it.
     */
    public static class RecordingManager extends GMessageServerDeliveryManagerBase
            implements GMessageServerDeliveryManagerCtrl {
        /**
         * Holds the setEndpointParameters arguments joined as
         * "host:port,backupHost:backupPort,properties", so one string comparison checks them all.
         */
        String endpoint;
        int starts;
        int stops;
        /**
         * When set, onStart throws, which lets a test check that the appender keeps its previous
         * manager.
         */
        boolean failStart;

        /**
         * ServiceLoader can only create a provider through a public no-argument constructor in a
         * public class. Such a constructor is needed when this class is found under
         * /service-loader/. The 10 passed on is more than any test here logs to one manager.
         */
        public RecordingManager() {
            super(10);
        }

        @Override
        public void setEndpointParameters(String host, int port, String backupHost, int backupPort,
                                          Map<String, String> properties) {
            endpoint = host + ":" + port + "," + backupHost + ":" + backupPort + "," + properties;
        }

        @Override
        public void onStart() {
            if (failStart) {
                throw new IllegalStateException("cannot start");
            }
            starts++;
        }

        @Override
        public void onStop() {
            stops++;
        }
    }

    private static GMessageServerAppender appender(LoggerContext ctx) {
        // Gives null when the appender could not be built from its element; the host and port test
        // relies on this.
        return ctx.getConfiguration().getAppender("A");
    }

    private static List<Event> events(LoggerContext ctx) {
        // Copies the queue so that assertions work on a fixed list. The cast assumes the current
        // manager extends the base class.
        return List.copyOf(((GMessageServerDeliveryManagerBase) appender(ctx).getCurrentDeliveryManager()).getEventsQueue());
    }

    private static List<String> texts(Collection<Event> events) {
        return events.stream().map(Event::entryText).toList();
    }

    @Test
    void routesEventsByMarkerToTheDeliveryManager() throws Exception {
        // The _intMsgsLevel property of WARN filters only events marked PSDK_INT_MESSAGE_MARKER.
        // Below that level they are dropped ("internal below"), while "internal at" passes.
        final LoggerContext ctx = start("<GMessageServer name=\"A\"><Property name=\"_intMsgsLevel\">WARN</Property></GMessageServer>");
        try {
            // Messages that are not reused, as Log4j gives web applications, keep no separate exception.
            final Logger log = ctx.getLogger("t", ParameterizedMessageFactory.INSTANCE);
            // ParameterizedMessageFactory treats a trailing exception with no placeholder as the
            // event's throwable, which then reaches the manager.
            log.info("plain", new IllegalArgumentException());
            log.warn(PSDK_MESSAGE_MARKER, "psdk");
            log.info(PSDK_INT_MESSAGE_MARKER, "internal below");
            log.warn(PSDK_INT_MESSAGE_MARKER, "internal at");
            // An unknown marker still goes through as an ordinary event.
            log.fatal(MarkerManager.getMarker("OTHER"), "other");
            // An LMS message brings its own id 4711, category 3, level 4 and attribute map. Level
            // 4 wins over the INFO it is logged at.
            log.info(PSDK_LMS_MESSAGE_MARKER, new Log4j2LmsMessage(4711, 3, 4, "lms", Map.of("k", "v"), null));
            ThreadContext.put(GMessageServerAppender.CTX_LMSATTR_ID, "5000");
            ThreadContext.put(GMessageServerAppender.CTX_LMSATTR_CATEGORY, "2");
            // Thread-context keys with the attribute-map prefix become attributes with the prefix
            // removed: "user" gives bob.
            ThreadContext.put(GMessageServerAppender.CTX_ATTRMAP_PREFIX + "user", "bob");
            try {
                log.debug(PSDK_LMS_MESSAGE_MARKER, "from context", new IllegalStateException());
            } finally {
                // Clears the thread context so its keys cannot reach events in later tests on the
                // same thread.
                ThreadContext.clearMap();
            }

            final List<Event> events = events(ctx);
            assertEquals(List.of("plain", "psdk", "internal at", "other", "lms", "from context"), texts(events));
            // Plain events map TRACE to FATAL onto 0 to 5, as here: DEBUG gives 1, INFO 2, WARN 3
            // and FATAL 5. The LMS message keeps its own level, 4.
            assertEquals(List.of(2, 3, 3, 5, 4, 1), events.stream().map(Event::level).toList());
            // Events without LMS data get id 9900 and category 0. The thread-context event takes
            // id 5000 and category 2 from the context.
            assertEquals(List.of(9900, 9900, 9900, 9900, 4711, 5000), events.stream().map(Event::entryId).toList());
            assertEquals(List.of(0, 0, 0, 0, 3, 2), events.stream().map(Event::entryCategory).toList());
            assertInstanceOf(IllegalArgumentException.class, events.get(0).throwable());
            assertEquals(Map.of("k", "v"), events.get(4).attributes());
            assertEquals(Map.of("user", "bob"), events.get(5).attributes());
            assertInstanceOf(IllegalStateException.class, events.get(5).throwable());
        } finally {
            ctx.stop();
        }
    }

    @Test
    void bufferSizeKeepsTheLastEventsAndZeroGivesTheSilentManager() throws Exception {
        LoggerContext ctx = start("<GMessageServer name=\"A\" bufferSize=\"2\"/>");
        try {
            for (String text : List.of("one", "two", "three")) {
                ctx.getLogger("t").info(text);
            }
            // With room for two events, the third event pushes out the oldest, so only the last
            // two remain.
            assertEquals(List.of("two", "three"), texts(events(ctx)));
        } finally {
            ctx.stop();
        }
        ctx = start("<GMessageServer name=\"A\" bufferSize=\"0\"/>");
        try {
            // A buffer size of 0 gives no queue at all; the silent manager is used instead.
            assertInstanceOf(GMessageServerDeliveryManagerSilent.class, appender(ctx).getCurrentDeliveryManager());
        } finally {
            ctx.stop();
        }
    }

    @Test
    void badHostAndPortCombinationsFailTheAppender() throws Exception {
        // A port without a host, an empty host with a port, and a host without a port each make
        // the appender fail to build.
        for (String attributes : List.of("port=\"4020\"", "host=\"\" port=\"4020\"", "host=\"localhost\"")) {
            final LoggerContext ctx = start("<GMessageServer name=\"A\" " + attributes + "/>");
            try {
                assertNull(appender(ctx), attributes);
            } finally {
                ctx.stop();
            }
        }
    }

    @Test
    void managerFoundByServiceLoaderIsConfiguredStartedAndStopped() throws Exception {
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        final URL services = getClass().getResource("/service-loader/");
        final LoggerContext ctx;
        // Adds the /service-loader/ test resource directory to the search path. ServiceLoader.load
        // without a loader argument searches the thread's context class loader, so the manager is
        // only found while this loader is set.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { services }, previous)) {
            Thread.currentThread().setContextClassLoader(loader);
            ctx = start("<GMessageServer name=\"A\" host=\"localhost\" port=\"4020\" backupHost=\"backup\" backupPort=\"4021\">"
                    + "<Property name=\"ClientName\">demo</Property></GMessageServer>");
        } finally {
            // Restored in finally so that a failed start cannot leave the loader set for other
            // tests.
            Thread.currentThread().setContextClassLoader(previous);
        }
        final RecordingManager manager = assertInstanceOf(RecordingManager.class, appender(ctx).getCurrentDeliveryManager());
        // The appender hands the manager host, port, backup host, backup port and its Property
        // children.
        assertEquals("localhost:4020,backup:4021,{ClientName=demo}", manager.endpoint);
        ctx.getLogger("t").info("hello");
        assertEquals(List.of("hello"), texts(manager.getEventsQueue()));
        final int starts = manager.starts;
        ctx.stop();
        assertEquals(1, manager.stops);
        // Stopping the context calls onStop exactly once and does not start the manager again.
        assertEquals(starts, manager.starts);
    }

    @Test
    void setupDeliveryManagerHandsTheEventsOverAndKeepsTheOldManagerWhenTheNewOneFails() throws Exception {
        final LoggerContext ctx = start("<GMessageServer name=\"A\"/>");
        try {
            final GMessageServerAppender appender = appender(ctx);
            ctx.getLogger("t").info("buffered");
            final GMessageServerDeliveryManager old = appender.getCurrentDeliveryManager();

            final RecordingManager failing = new RecordingManager();
            failing.failStart = true;
            // The failing manager throws in onStart, and the appender is expected to keep the
            // manager it already had.
            appender.setupDeliveryManager(failing);
            assertSame(old, appender.getCurrentDeliveryManager());

            final RecordingManager next = new RecordingManager();
            appender.setupDeliveryManager(next);
            assertSame(next, appender.getCurrentDeliveryManager());
            assertEquals(1, next.starts);
            ctx.getLogger("t").info("after");
            // The event buffered by the old manager is handed over to the new one ahead of the
            // events that follow.
            assertEquals(List.of("buffered", "after"), texts(next.getEventsQueue()));

            // A null manager puts the silent manager in place and stops the manager that was
            // running.
            appender.setupDeliveryManager(null);
            assertInstanceOf(GMessageServerDeliveryManagerSilent.class, appender.getCurrentDeliveryManager());
            assertEquals(1, next.stops);
        } finally {
            ctx.stop();
        }
    }
}
