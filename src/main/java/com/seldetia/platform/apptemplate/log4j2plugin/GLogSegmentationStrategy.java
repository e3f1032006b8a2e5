/*
 * Decides when the rolling file manager starts a new log file: once the current file reaches a
 * size in KB or MB, or once a number of hours has passed since the segment began. The factory
 * accepts either an old-style "segmentation" string, which takes precedence, or the segmStrategy
 * and segmSize attributes. It replaces a missing or non-positive limit with a default for the
 * chosen strategy. initialize must hand over the manager before isTriggeringEvent runs, because
 * the size cases read the manager's file size; the time case compares each event's time with the
 * start of the current segment.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import java.util.Locale;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * The triggering policy of the {@link GLogFileAppender}: a new log file is started when the current one
 * reaches its size or its age.
 */
@Plugin(name = "GLogSegmentationStrategy", category = "Core", printObject = true)
public class GLogSegmentationStrategy implements TriggeringPolicy {

    /**
     * OFF never triggers. SIZE_KB and SIZE_MB compare the file size with segmSize times 1024 or
     * 1024*1024 bytes, and TIME_BASED counts segmSize hours.
     */
    public enum SegmentationStrategy { OFF, TIME_BASED, SIZE_KB, SIZE_MB }

    protected static final StatusLogger LOGGER = StatusLogger.getLogger();

    protected final SegmentationStrategy segmStrategy;
    /**
     * Hours, KB or MB depending on segmStrategy; after the factory it is at least 1 for every
     * strategy but OFF.
     */
    protected final int segmSize;
    /**
     * Set by initialize and read on each event by the two size cases.
     */
    private RollingFileManager manager = null;
    /**
     * Start of the current time-based segment in epoch milliseconds. It moves to the triggering
     * event's time at each rollover.
     */
    private long segmentStart = 0;

    @PluginFactory
    public static GLogSegmentationStrategy createStrategy(
            @PluginAttribute("segmentation") String segmentation,
            @PluginAttribute("segmStrategy") String segmStrategy,
            @PluginAttribute("segmSize") Integer segmSize,
            @PluginConfiguration Configuration config) {

        SegmentationStrategy segmStrat = null;
        int size = 0;

        String scfg = null;
        // Lower-cased so that "4 HRS" or "10 MB" match the unit checks below.
        if(segmentation != null)
            scfg = segmentation.trim().toLowerCase(Locale.ENGLISH);

        // Handle old-style cfg: "4 hrs", "512 kb", "10 mb", a bare number of KB, or "false"/"off"
        if((scfg != null) && !scfg.isEmpty()) {
            if(scfg.equals("false") || scfg.equals("off")) {
                segmStrat = SegmentationStrategy.OFF;
            }
            else {
                int pos;
                // Units are found by substring, checked in the order hr, mb, kb. So "4 hrs" gives
                // TIME_BASED 4 and "10 mb" gives SIZE_MB 10, while "512 kb" and a bare "512" both
                // give SIZE_KB 512.
                if((pos = scfg.indexOf("hr")) > -1)
                    segmStrat = SegmentationStrategy.TIME_BASED;
                else if((pos = scfg.indexOf("mb")) > -1)
                    segmStrat = SegmentationStrategy.SIZE_MB;
                else {
                    segmStrat = SegmentationStrategy.SIZE_KB;
                    pos = scfg.indexOf("kb");
                }
                // Everything from the unit on is cut off, e.g. "4 hrs" becomes "4". A bare number
                // has pos -1 and is parsed whole.
                if(pos > -1)
                    scfg = scfg.substring(0, pos).trim();
                try {
                    size = Integer.parseInt(scfg);
                }
                catch(Exception e) {
                    // An unparsable number leaves the limit at 0, which the defaults below replace.
                    LOGGER.warn("Invalid segmentation parameter value '{}': {}", scfg, e);
                }
            }
        }
        else {
            // The new-style attributes apply only when "segmentation" is missing or blank; the
            // strategy name must match the enum constant exactly.
            if(segmStrategy != null) {
                try {
                    // valueOf is case-sensitive, so "size_mb" is rejected with a warning and the
                    // strategy becomes OFF.
                    segmStrat = SegmentationStrategy.valueOf(segmStrategy);
                }
                catch(IllegalArgumentException e) {
                    LOGGER.warn("Invalid segmentation strategy '{}'", segmStrategy);
                }
            }
            if(segmStrat == null)
                segmStrat = SegmentationStrategy.OFF;

            // segmSize is read only on this path; an old-style string always takes its number from
            // the string.
            if(segmSize != null)
                size = segmSize;
        }

        // The defaults are 100 MB, 10000 KB or 24 hours; OFF keeps whatever size it was given.
        if(size < 1) {
            if(segmStrat == SegmentationStrategy.SIZE_MB) {
                LOGGER.warn("No valid segmentation limit ({}). Using '100 mb'.", size);
                size = 100;
            }
            else if(segmStrat == SegmentationStrategy.SIZE_KB) {
                LOGGER.warn("No valid segmentation limit ({}). Using '10000 kb'.", size);
                size = 10000;
            }
            else if(segmStrat == SegmentationStrategy.TIME_BASED) {
                LOGGER.warn("No valid segmentation limit ({}). Using '24 hrs'.", size);
                size = 24;
            }
        }

        return new GLogSegmentationStrategy(segmStrat, size);
    }

    /**
     * Creates new instance
     */
    protected GLogSegmentationStrategy(SegmentationStrategy segmStrategy, int segmSize) {
        this.segmStrategy = segmStrategy;
        this.segmSize = segmSize;
    }

    @Override
    public void initialize(RollingFileManager manager) {
        this.manager = manager;
        // Only the time-based strategy needs a start time, and it counts from the moment the
        // policy is initialized.
        if(segmStrategy == SegmentationStrategy.TIME_BASED)
            segmentStart = System.currentTimeMillis();
    }

    @Override
    public boolean isTriggeringEvent(LogEvent event) {
        switch (segmStrategy) {
            case SIZE_KB:
                // The long multiplier keeps a large limit from overflowing int: 3000000 KB is
                // 3072000000 bytes, beyond the int range.
                return manager.getFileSize() >= segmSize * 1024L;
            case SIZE_MB:
                return manager.getFileSize() >= segmSize * 1024L * 1024L;
            // With segmSize 24 and a segment started at 0 ms, the first event at or after 86400000
            // ms triggers.
            case TIME_BASED:
                // The next segment starts at the time of the event that ends this one.
                if(event.getTimeMillis() >= segmentStart + segmSize * 60L * 60 * 1000) {
                    segmentStart = event.getTimeMillis();
                    return true;
                }
                return false;
            // OFF never triggers a new file.
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        // The size is left out for OFF, where no limit applies.
        return new StringBuilder().
                append("GLogSegmentationStrategy(segmStrategy=").
                append(segmStrategy).
                append((segmStrategy != SegmentationStrategy.OFF) ? (", segmSize=" + segmSize) : "").
                append(')').
                toString();
    }
}
