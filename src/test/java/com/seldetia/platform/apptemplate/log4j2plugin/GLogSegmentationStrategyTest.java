/*
 * Tests the GLog segmentation and rollover strategies in two ways. End-to-end tests build an
 * appender from an XML snippet through Log4jConfigs.start, write 40 records with log40, then check
 * the files that Log4jConfigs.files returns in name order. The other tests call createStrategy and
 * isTriggeringEvent directly, using events built for chosen timestamps. Each file test writes into
 * its own JUnit temporary directory, so a listing holds only that test's output.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import static com.seldetia.platform.apptemplate.log4j2plugin.Log4jConfigs.files;
import static com.seldetia.platform.apptemplate.log4j2plugin.Log4jConfigs.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.seldetia.platform.apptemplate.log4j2plugin.GLogSegmentationStrategy.SegmentationStrategy;

class GLogSegmentationStrategyTest {

    /**
     * A regular expression for a segment name: "app", a dot, eight digits, an underscore, six
     * digits, an underscore, three digits, then ".log", as in app.20260101_000000_000.log. The
     * packing test appends "\\.gz" to it.
     */
    private static final String NAME = "app\\.\\d{8}_\\d{6}_\\d{3}\\.log";

    /**
     * Logs 40 records of about 100 bytes through a GLogFile appender with the given strategies, a millisecond
     * apart so that each segment gets its own name.
     */
    private static void log40(Path dir, String strategies) throws Exception {
        // fileName "app" becomes the prefix of every segment name, and defaultLogdir puts the
        // files into the test's directory; the strategy elements are nested inside the appender.
        final LoggerContext ctx = start("<GLogFile name=\"A\" fileName=\"app\" defaultLogdir=\"" + dir + "\">"
                + strategies + "</GLogFile>");
        for (int i = 0; i < 40; i++) {
            // Each record reads "record NN " plus 60 x's, and the index has two digits. Tests
            // count records by the substring " record " and find one by a text such as " record 00
            // " or "record 39".
            ctx.getLogger("t").info(String.format("record %02d %s", i, "x".repeat(60)));
            Thread.sleep(2);
        }
        // The context is stopped before the directory is read, so the appender has finished with
        // its last file.
        ctx.stop();
    }

    /**
     * try (in) closes the given stream even if reading fails, so callers can pass a freshly opened
     * decompressing stream inline; the bytes are decoded as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void startsANewFileWithItsHeaderWhenTheSizeIsReached(@TempDir Path dir) throws Exception {
        // A size limit of 2 with SIZE_KB means 2 KB segments. About 4 KB of records, plus a header
        // in every file, is expected to give at least four files.
        log40(dir, "<GLogSegmentationStrategy segmStrategy=\"SIZE_KB\" segmSize=\"2\"/><GLogRolloverStrategy expiration=\"off\"/>");
        final List<Path> files = files(dir);
        assertTrue(files.size() >= 4, files.toString());
        int records = 0;
        for (Path file : files) {
            // Every file, including the last one still open at stop, must carry a timestamped
            // name.
            assertTrue(file.getFileName().toString().matches(NAME), file.toString());
            final String text = Files.readString(file);
            assertTrue(text.startsWith("Application Name:"), file.toString());
            // Each header names the file's own absolute path after a padded "File:" label.
            assertTrue(text.contains("File:                               " + file.toAbsolutePath()), file.toString());
            // Only record lines are counted, never header lines. A total of exactly 40 shows that
            // no record was lost or repeated at a segment boundary.
            records += (int) text.lines().filter(l -> l.contains(" record ")).count();
        }
        assertEquals(40, records);
    }

    @Test
    void expiresOldFilesByCountAndByAge(@TempDir Path dir) throws Exception {
        // Uses the one-attribute forms "2 kb" and "3 files" instead of the separate strategy and
        // limit attributes.
        log40(dir, "<GLogSegmentationStrategy segmentation=\"2 kb\"/><GLogRolloverStrategy expiration=\"3 files\"/>");
        final List<Path> kept = files(dir);
        assertEquals(3, kept.size(), kept.toString());
        // Names sort by their timestamp, so index 2 is the newest kept file, and it must hold the
        // last record.
        assertTrue(Files.readString(kept.get(2)).contains("record 39"));

        // Age expiry runs in a fresh directory that holds only the two files made here, with no
        // segments from the first half.
        final Path aged = Files.createDirectory(dir.resolve("aged"));
        final Path old = Files.writeString(aged.resolve("app.20260101_000000_000.log"), "old");
        // The modification time of old is set back two days, 2 * 24 * 3600 * 1000 = 172,800,000
        // ms. recent keeps the current time, so only old is expected to exceed expLimit 1.
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        final Path recent = Files.writeString(aged.resolve("app.20260102_000000_000.log"), "recent");
        // The context logs nothing; starting and stopping the appender alone must already remove
        // the aged file.
        start("<GLogFile name=\"A\" fileName=\"app\" defaultLogdir=\"" + aged + "\">"
                + "<GLogRolloverStrategy expStrategy=\"TIME_BASED\" expLimit=\"1\"/></GLogFile>").stop();
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
    }

    @Test
    void packsEachClosedSegment(@TempDir Path dir) throws Exception {
        final Path gzip = Files.createDirectory(dir.resolve("gzip"));
        log40(gzip, "<GLogSegmentationStrategy segmentation=\"2 kb\"/><GLogRolloverStrategy expiration=\"off\" compression=\"gzip\"/>");
        final List<Path> files = files(gzip);
        assertTrue(files.size() >= 4, files.toString());
        for (Path file : files.subList(0, files.size() - 1)) {
            assertTrue(file.getFileName().toString().matches(NAME + "\\.gz"), file.toString());
            final String text = read(new GZIPInputStream(Files.newInputStream(file)));
            assertTrue(text.startsWith("Application Name:") && text.contains(" record "), text);
        }
        assertTrue(files.get(files.size() - 1).getFileName().toString().matches(NAME));

        final Path zip = Files.createDirectory(dir.resolve("zip"));
        log40(zip, "<GLogSegmentationStrategy segmentation=\"2 kb\"/><GLogRolloverStrategy expiration=\"off\" compression=\"zip\"/>");
        final Path first = files(zip).get(0);
        // With zip packing, ".zip" replaces ".log" instead of being appended.
        assertTrue(first.getFileName().toString().matches("app\\.\\d{8}_\\d{6}_\\d{3}\\.zip"), first.toString());
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(first))) {
            // The archive's entry keeps the plain segment name. The first file by name is the
            // oldest, so it holds record 00.
            assertTrue(in.getNextEntry().getName().matches(NAME));
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(" record 00 "));
        }
    }

    @Test
    void parsesOldAndNewStyleConfigurations() {
        // Expected "strategy size" texts. Values are trimmed and read case-insensitively ("512
        // KB", "10 mb"), and a bare number means KB. "false" turns segmentation off even when
        // segmStrategy and segmSize are given. A lowercase segmStrategy gives OFF. A size of 0
        // becomes 100. An unreadable number, as in "many hrs", falls back to 24 hours.
        final Map<GLogSegmentationStrategy, String> expected = Map.of(
                GLogSegmentationStrategy.createStrategy("4 hrs", null, null, null), "TIME_BASED 4",
                GLogSegmentationStrategy.createStrategy(" 512 KB ", null, null, null), "SIZE_KB 512",
                GLogSegmentationStrategy.createStrategy("10 mb", null, null, null), "SIZE_MB 10",
                GLogSegmentationStrategy.createStrategy("20", null, null, null), "SIZE_KB 20",
                GLogSegmentationStrategy.createStrategy("false", "SIZE_KB", 5, null), "OFF",
                GLogSegmentationStrategy.createStrategy(null, "size_kb", 5, null), "OFF",
                GLogSegmentationStrategy.createStrategy("", "SIZE_MB", 0, null), "SIZE_MB 100",
                GLogSegmentationStrategy.createStrategy("many hrs", null, null, null), "TIME_BASED 24");
        // Reads the package-visible fields segmStrategy and segmSize directly. The size is left
        // out for OFF, whose size is not checked.
        expected.forEach((strategy, text) -> assertEquals(text, strategy.segmStrategy
                + ((strategy.segmStrategy != SegmentationStrategy.OFF) ? " " + strategy.segmSize : "")));
    }

    @Test
    void timeBasedTriggersOnceTheHoursHavePassed() {
        final GLogSegmentationStrategy strategy = GLogSegmentationStrategy.createStrategy(null, "TIME_BASED", 2, null);
        // The clock is read before initialize, so the strategy's start lies at or just after
        // start. The one-second margins absorb that gap.
        final long start = System.currentTimeMillis();
        strategy.initialize(null);
        final long hour = 3600 * 1000L;
        assertFalse(strategy.isTriggeringEvent(at(start + 2 * hour - 1000)));
        assertTrue(strategy.isTriggeringEvent(at(start + 2 * hour + 1000)));
        // One hour after the first trigger is not enough. The second trigger at 4 hours plus one
        // second shows that the two-hour period starts again after each trigger, instead of every
        // later event triggering.
        assertFalse(strategy.isTriggeringEvent(at(start + 3 * hour)));
        assertTrue(strategy.isTriggeringEvent(at(start + 4 * hour + 1000)));
    }

    /**
     * Builds an event that carries only the given time.
     */
    private static LogEvent at(long time) {
        return Log4jLogEvent.newBuilder().setTimeMillis(time).build();
    }
}
