/*
 * Tests the layout's record formats and its file header. The format cases build a layout directly
 * through the plugin factory and format one fixed event, so each record can be compared as an
 * exact string. The header cases start a logger context from an XML snippet with
 * Log4jConfigs.start and read the written file back. A last case checks how
 * DefaultFileHeaderProvider merges properties and formats elapsed times.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import static com.seldetia.platform.apptemplate.log4j2plugin.Log4jConfigs.files;
import static com.seldetia.platform.apptemplate.log4j2plugin.Log4jConfigs.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GLmsLayoutTest {

    /**
     * A fixed instant, so that with "utc" the time field is always 08:09:10.123 whatever the
     * machine's zone.
     */
    private static final long TIME = Instant.parse("2026-12-12T08:09:10.123Z").toEpochMilli();

    private static String format(String timeConversion, String timeFormat, String messageFormat, boolean nativeLevels,
                                 String delimiter, Message message, Throwable thrown) {
        // The header provider is "off" so no provider is looked up. Host "host1" and app "demo"
        // appear only in FULL records, and a null outputPattern gives the default body of message
        // and line separator.
        final GLmsLayout layout = GLmsLayout.createLayout("demo", "host1", null, 0, timeConversion, timeFormat,
                messageFormat, nativeLevels, delimiter, null, null, "off", StandardCharsets.UTF_8, true, false, null);
        final LogEvent event = Log4jLogEvent.newBuilder().setLevel(Level.INFO).setMessage(message).setThrown(thrown)
                .setThreadName("worker").setTimeMillis(TIME).build();
        return layout.toSerializable(event);
    }

    private static String format(String messageFormat, String delimiter) {
        // UTC and "time" fix the time field, and the event's thread is "worker".
        return format("utc", "time", messageFormat, false, delimiter, new SimpleMessage("hello"), null);
    }

    @Test
    void formatsOneRecordALineInEachFormat() {
        // The INFO event is expected to show as level Trc, and the default id 9900 prints as
        // 09900.
        assertEquals("08:09:10.123 Trc 09900 hello\n", format("short", null));
        assertEquals("08:09:10.123 Trc 09900 [worker] hello\n", format("medium", null));
        assertEquals("08:09:10.123 Trace host1 demo 09900 hello\n", format("full", null));
        assertEquals("08:09:10.123,Trc,09900,hello\n", format("shortcsv", null));
        assertEquals("08:09:10.123\tTrc\t09900\thello\n", format("shorttsv", null));
        assertEquals("08:09:10.123|Trc|09900|hello\n", format("shortdsv", "|"));
        // An unknown format name is expected to give the same record as MEDIUM.
        assertEquals("08:09:10.123 Trc 09900 [worker] hello\n", format("bogus", null));
        // Native levels print INFO instead of Trc, and iso8601 puts the date before the time.
        assertEquals("2026-12-12T08:09:10.123 INFO 09900 hello\n",
                format("utc", "iso8601", "short", true, null, new SimpleMessage("hello"), null));
        // An LMS message sets both the level, 5 shown as Alr, and the id, 4711 padded to 04711.
        assertEquals("08:09:10.123 Alr 04711 lms\n",
                format("utc", "time", "short", false, null, new Log4j2LmsMessage(4711, 0, 5, "lms", null, null), null));
        // The stack trace is expected right after the body's line separator.
        assertTrue(format("utc", "time", "short", false, null, new SimpleMessage("hello"), new IllegalStateException("bad"))
                .startsWith("08:09:10.123 Trc 09900 hello\njava.lang.IllegalStateException: bad"));
    }

    @Test
    void headerIsOffOrFallsBackToTheDefaultProvider(@TempDir Path dir) throws Exception {
        // "off" must give a file that holds only records, and an unloadable class name must fall
        // back to the default provider's header.
        for (String provider : new String[] { "off", "no.such.HeaderProvider" }) {
            final Path logdir = Files.createDirectory(dir.resolve(provider));
            final LoggerContext ctx = start("<GLogFile name=\"A\" fileName=\"app\" defaultLogdir=\"" + logdir + "\">"
                    + "<GLmsLayout appName=\"demo\" messageFormat=\"short\" fileHeaderProvider=\"" + provider + "\"/></GLogFile>");
            ctx.getLogger("t").info("hello");
            ctx.stop();
            final String text = Files.readString(files(logdir).get(0));
            // With no header the file holds one record, whose time is 12 characters of digits,
            // colons and dots.
            assertTrue(provider.equals("off") ? text.matches("[\\d:.]{12} Trc 09900 hello\n")
                    : text.startsWith("Application Name:                   demo\n") && text.endsWith(" Trc 09900 hello\n"), text);
        }
    }

    @Test
    void defaultFileHeaderProviderKeepsValuesAndFormatsElapsedTimes() {
        final DefaultFileHeaderProvider provider = new DefaultFileHeaderProvider();
        // The second call's empty ClientName is expected to leave "demo" in place, while its
        // ClientId replaces 7 with 8.
        provider.setProperties(Map.of("ClientName", "demo", "ClientId", "7"));
        provider.setProperties(Map.of("ClientName", "", "ClientId", "8"));
        assertEquals("demo", provider.getApplicationName());
        assertEquals("8", provider.getApplicationId());
        // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, expected as 001:01:01:01.
        assertEquals("001:01:01:01", provider.formatElapsedTime(90061000));
        // A negative elapsed time of 5 hours, -18000000 ms, is expected as 05:00:00 with no sign.
        assertEquals("05:00:00", provider.formatElapsedTime2(-18000000));
    }
}
