/*
 * Tests the GLogFile appender end to end, through logger contexts built from XML snippets by
 * Log4jConfigs.start, and reads the written files back with Log4jConfigs.files. The cases cover a
 * file's header followed by its records, and the layout, triggering and rollover defaults. They
 * also check where the log directory comes from, that a configuration missing its name or file
 * name creates no appender, and that a failed write reaches the caller.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import static com.seldetia.platform.apptemplate.log4j2plugin.Log4jConfigs.files;
import static com.seldetia.platform.apptemplate.log4j2plugin.Log4jConfigs.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LoggingException;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GLogFileAppenderTest {

    @Test
    void writesTheHeaderThenOneRecordALine(@TempDir Path dir) throws Exception {
        // FULL format with iso8601 time, so host, app and date all appear in each record.
        final LoggerContext ctx = start("<GLogFile name=\"A\" fileName=\"app.log\" defaultLogdir=\"" + dir + "\">"
                + "<GLmsLayout appName=\"demo\" appType=\"DemoType\" hostName=\"host1\" appId=\"42\" commandLine=\"demo --run\""
                + " messageFormat=\"full\" timeFormat=\"iso8601\"/></GLogFile>");
        ctx.getLogger("t").warn("disk nearly full");
        ctx.getLogger("t").info("done");
        // Stopping the context flushes and closes the file before it is read.
        ctx.stop();

        final List<Path> files = files(dir);
        assertEquals(1, files.size());
        final Path file = files.get(0);
        // The file is expected to be named "app." followed by three groups of 8, 6 and 3 digits
        // joined by underscores, then ".log".
        assertTrue(file.getFileName().toString().matches("app\\.\\d{8}_\\d{6}_\\d{3}\\.log"), file.toString());
        // A blank line separates the header from the records. The limit of 2 keeps any later blank
        // lines within the records part.
        final String[] parts = Files.readString(file).split("\n\n", 2);
        final String header = parts[0];
        assertTrue(header.startsWith("Application Name:"), header);
        // Each expected header line is a regex of a label, spaces and the configured value; the
        // File line must show the file's absolute path.
        for (String line : List.of("Application Name: +demo", "Application Type: +DemoType",
                "Application Host \\(config spec\\): +host1", "Application Id: +42", "Command Line: +demo --run",
                "Lib apptemplate-log4j2.jar: +.+", "File: +" + file.toAbsolutePath())) {
            assertTrue(header.lines().anyMatch(l -> l.matches(line)), line);
        }
        final List<String> records = parts[1].lines().toList();
        assertEquals(2, records.size(), parts[1]);
        // WARN is expected to show as Interaction and INFO as Trace.
        assertTrue(records.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3} Interaction host1 demo 09900 disk nearly full"),
                records.get(0));
        assertTrue(records.get(1).endsWith(" Trace host1 demo 09900 done"), records.get(1));
    }

    @Test
    void defaultsAndLogDirectoryRules(@TempDir Path dir) throws Exception {
        final Path attributeDir = Files.createDirectory(dir.resolve("attribute"));
        final Path propertyDir = Files.createDirectory(dir.resolve("property"));
        // The system property is set only while the configuration is built, and it is expected to
        // win over the defaultLogdir attribute.
        System.setProperty(GLogFileAppender.DEFAULT_LOGDIR_OPT, propertyDir.toString());
        final LoggerContext ctx;
        try {
            ctx = start("<GLogFile name=\"A\" fileName=\"app\" defaultLogdir=\"" + attributeDir + "\"/>");
        } finally {
            System.clearProperty(GLogFileAppender.DEFAULT_LOGDIR_OPT);
        }
        final GLogFileAppender appender = ctx.getConfiguration().getAppender("A");
        // With no child elements the appender is expected to use a GLmsLayout, 100 MB segments and
        // a limit of 10 files.
        assertInstanceOf(GLmsLayout.class, appender.getLayout());
        assertEquals("GLogSegmentationStrategy(segmStrategy=SIZE_MB, segmSize=100)", appender.getTriggeringPolicy().toString());
        assertTrue(appender.getManager().getRolloverStrategy().toString().contains("expStrategy=NUMBER_OF_FILES, expLimit=10"));
        ctx.getLogger("t").info("hello");
        ctx.stop();
        // Nothing is written to the attribute directory. The one file goes to the property
        // directory and holds a MEDIUM record naming the main thread.
        assertEquals(List.of(), files(attributeDir));
        assertEquals(1, files(propertyDir).size());
        assertTrue(Files.readString(files(propertyDir).get(0)).endsWith(" Trc 09900 [main] hello\n"));

        // Leaving out either name or fileName must stop the appender from being created.
        for (String attributes : List.of("fileName=\"app\"", "name=\"A\"")) {
            final LoggerContext failed = start("<GLogFile " + attributes + " defaultLogdir=\"" + dir + "\"/>");
            assertNull(failed.getConfiguration().getAppender("A"), attributes);
            failed.stop();
        }
    }

    @Test
    void aFailedWriteReachesTheCallerWhenExceptionsAreNotIgnored(@TempDir Path dir) throws Exception {
        final LoggerContext ctx = start("<GLogFile name=\"A\" fileName=\"app\" defaultLogdir=\"" + dir + "\" ignoreExceptions=\"false\"/>");
        // Writes to /dev/full fail with a no-space error on Linux.
        try (OutputStream full = new FileOutputStream("/dev/full")) {
            // The file's stream is swapped for one that fails each write, as a full disk does.
            final Method setOutputStream = OutputStreamManager.class.getDeclaredMethod("setOutputStream", OutputStream.class);
            setOutputStream.setAccessible(true);
            setOutputStream.invoke(((GLogFileAppender) ctx.getConfiguration().getAppender("A")).getManager(), full);
            // With ignoreExceptions false, the failed write is expected to come out of the logging
            // call as a LoggingException.
            assertThrows(LoggingException.class, () -> ctx.getLogger("t").info("lost"));
        } finally {
            // Stopped in finally, so a failing assertion does not leave the context running.
            ctx.stop();
        }
    }
}
