/*
 * Turns each Log4j event into one text record, and gives the file header to an appender that
 * writes one. The plugin factory reads the configuration attributes once and hands the finished
 * settings to an instance that does not change them. Those settings are the zone-bound time
 * formatter, the record format, the delimiter, the parsed body formatters and the header provider.
 * toSerializable builds each record from these fields in a fixed order, and getHeader asks the
 * provider for text unless the header is off or an appender has taken over header writing through
 * setUseExtHeaderGeneration.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.pattern.PatternFormatter;
import org.apache.logging.log4j.core.util.NetUtils;
import org.apache.logging.log4j.util.LoaderUtil;

/**
 * The {@code GLmsLayout} formats each event as one LMS record: time, level, message id and the message body
 * formatted by {@code outputPattern}. Its {@link FileHeaderProvider} gives the header of each log file.
 */
@Plugin(name = "GLmsLayout", category = "Core", elementType = "layout", printObject = true)
public final class GLmsLayout extends AbstractStringLayout {

    /**
     * SHORT holds the time, the level and the id. MEDIUM adds the thread in brackets, and FULL
     * adds the host and the application and uses long level names. The three SHORT*SV formats
     * build the same fields as SHORT but put a comma, a tab or the configured delimiter between
     * them.
     */
    protected enum MessageFormat { SHORT, MEDIUM, FULL, SHORTCSV, SHORTTSV, SHORTDSV }

    /**
     * The message id of events that carry none, as {@link GMessageServerAppender} sends them.
     */
    public static final int DEFAULT_MESSAGE_ID = 9900;

    /**
     * Used when outputPattern is absent: the message followed by the line separator, so each
     * record ends its own line.
     */
    private static final String DEFAULT_OUTPUT_PATTERN = "%m%n";
    /**
     * Indexed by the numeric level, 0 to 5, from getGMSLogLevel or from a Log4j2LmsMessage. Index
     * 0 also stands for any value outside that range.
     */
    private static final String[] SHORT_LEVEL_NAMES = { "Unknown", "Dbg", "Trc", "Int", "Std", "Alr" };
    /**
     * Uses the same indexes as SHORT_LEVEL_NAMES and is read only for FULL. The two arrays must
     * keep the same length, because the range check in toSerializable tests only against the short
     * one.
     */
    private static final String[] FULL_LEVEL_NAMES = { "Unknown", "Debug", "Trace", "Interaction", "Standard", "Alarm" };

    private final String appName;
    /**
     * The configured host name, or the local host name when that is blank. It is written only in
     * FULL records and is also passed to the header provider.
     */
    private final String hostName;
    /**
     * Already bound to the chosen zone, so formatting an Instant needs no further conversion.
     */
    private final DateTimeFormatter timeFormatter;
    private final MessageFormat messageFormat;
    private final boolean useNativeLevels;
    /**
     * Follows each header field of a record, including the last one before the body; nothing
     * follows the body.
     */
    private final String delimiter;
    /**
     * Parsed once from outputPattern. Each formatter appends its part of the body to the shared
     * builder, in list order.
     */
    private final List<PatternFormatter> formatters;
    /**
     * Null when the header is configured off; getHeader and toString both treat null as off.
     */
    private final FileHeaderProvider fileHeaderProvider;
    /**
     * Volatile so that a change an appender makes after construction is seen by whichever thread
     * calls getHeader next.
     */
    private volatile boolean useExtHeaderGeneration = false;

    private GLmsLayout(final Configuration config, final Charset charset, final String appName, final String hostName,
                       final DateTimeFormatter timeFormatter, final MessageFormat messageFormat,
                       final boolean useNativeLevels, final String delimiter, final List<PatternFormatter> formatters,
                       final FileHeaderProvider fileHeaderProvider) {
        // The header and footer serializers are null; getHeader is overridden below and produces
        // the header instead.
        super(config, charset, null, null);
        this.appName = appName;
        this.hostName = hostName;
        this.timeFormatter = timeFormatter;
        this.messageFormat = messageFormat;
        this.useNativeLevels = useNativeLevels;
        this.delimiter = delimiter;
        this.formatters = formatters;
        this.fileHeaderProvider = fileHeaderProvider;
    }

    /**
     * Called by Log4j with the element's attributes. An unset int or boolean attribute arrives as
     * 0 or false, so an appId of 0 means no id.
     */
    @PluginFactory
    public static GLmsLayout createLayout(
            @PluginAttribute(value = "appName", defaultString = "Application") final String appName,
            @PluginAttribute("hostName") final String hostName,
            @PluginAttribute("appType") final String appType,
            @PluginAttribute("appId") final int appId,
            @PluginAttribute("timeConversion") final String timeConversion,
            @PluginAttribute("timeFormat") final String timeFormat,
            @PluginAttribute("messageFormat") final String messageFormat,
            @PluginAttribute("useNativeLevels") final boolean useNativeLevels,
            @PluginAttribute("messageHeaderDelimiter") final String messageHeaderDelimiter,
            @PluginAttribute("outputPattern") final String outputPattern,
            @PluginAttribute("commandLine") final String commandLine,
            @PluginAttribute("fileHeaderProvider") final String fileHeaderProvider,
            @PluginAttribute(value = "charset", defaultString = "UTF-8") final Charset charset,
            @PluginAttribute(value = "alwaysWriteExceptions", defaultBoolean = true) final boolean alwaysWriteExceptions,
            @PluginAttribute("noConsoleNoAnsi") final boolean noConsoleNoAnsi,
            @PluginConfiguration final Configuration config) {

        // Guards direct calls that pass a null appName, since those bypass the attribute default.
        final String theAppName = (appName != null) ? appName : "Application";
        // An empty host name also falls back to the local host name.
        final String theHostName = (hostName != null && !hostName.isEmpty()) ? hostName : NetUtils.getLocalHostname();

        // Only "local" (also used when unset) and "utc" are accepted, in any case. Any other value
        // logs a warning and keeps the system zone.
        ZoneId zone = ZoneId.systemDefault();
        if (timeConversion != null && !timeConversion.equalsIgnoreCase("local")) {
            if (timeConversion.equalsIgnoreCase("utc")) {
                zone = ZoneOffset.UTC;
            } else {
                LOGGER.warn("Invalid time conversion '{}'. Using 'local'.", timeConversion);
            }
        }

        // "time" gives only the time of day, e.g. 08:09:10.123. "iso8601" adds the date with a T
        // separator, and "locale" uses the default locale's medium date-time style. Unknown values
        // warn and keep "time".
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
        if (timeFormat != null && !timeFormat.equalsIgnoreCase("time")) {
            if (timeFormat.equalsIgnoreCase("iso8601")) {
                formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
            } else if (timeFormat.equalsIgnoreCase("locale")) {
                formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.getDefault());
            } else {
                LOGGER.warn("Invalid time format '{}'. Using 'time'.", timeFormat);
            }
        }

        // The name is trimmed and upper-cased, so " short " matches SHORT. An unknown name such as
        // "bogus" warns and keeps MEDIUM.
        MessageFormat msgFormat = MessageFormat.MEDIUM;
        if (messageFormat != null) {
            try {
                msgFormat = MessageFormat.valueOf(messageFormat.trim().toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid message format '{}'. Using 'medium'.", messageFormat);
            }
        }
        // CSV and TSV fix their own delimiter, and DSV uses messageHeaderDelimiter or a space when
        // that is unset. Every other format uses a space and ignores messageHeaderDelimiter.
        final String delimiter;
        if (msgFormat == MessageFormat.SHORTCSV) {
            delimiter = ",";
        } else if (msgFormat == MessageFormat.SHORTTSV) {
            delimiter = "\t";
        } else if (msgFormat == MessageFormat.SHORTDSV && messageHeaderDelimiter != null) {
            delimiter = messageHeaderDelimiter;
        } else {
            delimiter = " ";
        }

        // The body is formatted by Log4j's own pattern parser, as PatternLayout does.
        final List<PatternFormatter> formatters = PatternLayout.createPatternParser(config).parse(
                (outputPattern != null) ? outputPattern : DEFAULT_OUTPUT_PATTERN,
                alwaysWriteExceptions, false, noConsoleNoAnsi);

        // The properties are given to the provider only here; a null provider means the header is
        // off. An unset appType or commandLine, and an appId of 0, go into the map as null values.
        final FileHeaderProvider provider = createFileHeaderProvider(fileHeaderProvider);
        if (provider != null) {
            final Map<String, String> props = new HashMap<>();
            props.put("ClientName", theAppName);
            props.put("ClientHost", theHostName);
            props.put("ClientType", appType);
            props.put("ClientId", (appId != 0) ? String.valueOf(appId) : null);
            props.put("CommandLine", commandLine);
            provider.setProperties(props);
        }

        // The zone is bound to the formatter here, so one formatter serves every event.
        return new GLmsLayout(config, charset, theAppName, theHostName, formatter.withZone(zone), msgFormat,
                useNativeLevels, delimiter, formatters, provider);
    }

    /**
     * Creates the named provider; "off" or "false" gives none, and no name gives the first one
     * {@link ServiceLoader} finds, else {@link DefaultFileHeaderProvider}.
     */
    private static FileHeaderProvider createFileHeaderProvider(final String className) {
        // A null or blank name asks ServiceLoader first. DefaultFileHeaderProvider is built only
        // when no provider is registered.
        if (className == null || className.trim().isEmpty()) {
            return ServiceLoader.load(FileHeaderProvider.class).findFirst().orElseGet(DefaultFileHeaderProvider::new);
        }
        final String name = className.trim();
        // "off" and "false" match in any case and turn the header off.
        if (name.equalsIgnoreCase("off") || name.equalsIgnoreCase("false")) {
            return null;
        }
        // LinkageError is caught too, which covers a class that is found but cannot be linked or
        // initialized. Either way the default provider is used, so an unloadable name still yields
        // a header.
        try {
            return LoaderUtil.newCheckedInstanceOf(name, FileHeaderProvider.class);
        } catch (Exception | LinkageError ex) {
            LOGGER.error("Failed to create FileHeaderProvider '{}'. Using {}", name,
                    DefaultFileHeaderProvider.class.getName(), ex);
            return new DefaultFileHeaderProvider();
        }
    }

    /**
     * Returns the provider of the file header, or null when the header is off.
     */
    public FileHeaderProvider getFileHeaderProvider() {
        return fileHeaderProvider;
    }

    /**
     * With {@code true} the header is written by the appender, e.g. {@link GLogFileAppender}, and
     * {@link #getHeader()} returns null.
     */
    public void setUseExtHeaderGeneration(final boolean useExtHeaderGeneration) {
        this.useExtHeaderGeneration = useExtHeaderGeneration;
    }

    @Override
    public byte[] getHeader() {
        // Returning null writes no header, both when the header is off and when the appender
        // writes it itself.
        if (fileHeaderProvider == null || useExtHeaderGeneration) {
            return null;
        }
        // A null header from the provider also means no header; any other text is encoded in the
        // layout's charset.
        final String header = fileHeaderProvider.getFileHeader();
        return (header != null) ? header.getBytes(getCharset()) : null;
    }

    @Override
    public String toSerializable(final LogEvent event) {
        // The Log4j level gives the default numeric level. An LMS message replaces both the level
        // and the id with its own values.
        int level = GMessageServerAppender.getGMSLogLevel(event.getLevel());
        int id = DEFAULT_MESSAGE_ID;
        if (event.getMessage() instanceof Log4j2LmsMessage) {
            final Log4j2LmsMessage lmsMessage = (Log4j2LmsMessage) event.getMessage();
            level = lmsMessage.getLevel();
            id = lmsMessage.getMessageId();
        }
        // A level outside 0 to 5, e.g. 7 from an LMS message, is shown as index 0 (Unknown) rather
        // than failing the array lookup.
        if (level < 0 || level >= SHORT_LEVEL_NAMES.length) {
            level = 0;
        }
        // Native levels print the Log4j name, e.g. INFO, in any format. Otherwise FULL uses the
        // long names and every other format the short ones, so level 5 gives Alarm or Alr.
        final String levelName = useNativeLevels ? event.getLevel().name()
                : ((messageFormat == MessageFormat.FULL) ? FULL_LEVEL_NAMES[level] : SHORT_LEVEL_NAMES[level]);

        // The base layout hands out a reusable builder, so the record is copied out with toString
        // before it is returned.
        final StringBuilder sb = getStringBuilder();
        // The fields come in a fixed order, each followed by the delimiter: time, level, host and
        // app for FULL only, id, then the bracketed thread for MEDIUM only.
        sb.append(timeFormatter.format(Instant.ofEpochMilli(event.getTimeMillis()))).append(delimiter);
        sb.append(levelName).append(delimiter);
        if (messageFormat == MessageFormat.FULL) {
            sb.append(hostName).append(delimiter).append(appName).append(delimiter);
        }
        // Zero-padded to five digits, so 4711 becomes 04711; an id with more digits prints in
        // full.
        sb.append(String.format("%05d", id)).append(delimiter);
        if (messageFormat == MessageFormat.MEDIUM) {
            sb.append('[').append(event.getThreadName()).append(']').append(delimiter);
        }
        // The body formatters append whatever the pattern asks for. With the default pattern that
        // is the message and a line separator, plus the stack trace when alwaysWriteExceptions is
        // set.
        for (final PatternFormatter formatter : formatters) {
            formatter.format(event, sb);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Shows "off" when there is no provider, otherwise the provider's class name.
        return "GLmsLayout(messageFormat=" + messageFormat + ", appName=\"" + appName + "\", fileHeaderProvider="
                + ((fileHeaderProvider != null) ? fileHeaderProvider.getClass().getName() : "off") + ')';
    }
}
