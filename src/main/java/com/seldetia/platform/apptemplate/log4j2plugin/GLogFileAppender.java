package com.seldetia.platform.apptemplate.log4j2plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.FileManager;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.DirectFileRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.net.Advertiser;
import org.apache.logging.log4j.core.util.Booleans;
import org.apache.logging.log4j.core.util.Integers;

/**
 * The {@code GLogFileAppender} is an appender that writes to the File named in the
 * {@code fileName} parameter and rolls the file over according the
 * {@code TriggeringPolicy} and the {@code RolloverStrategy}.
 */
@Plugin(name = "GLogFile", category = "Core", elementType = "appender", printObject = true)
public final class GLogFileAppender extends AbstractOutputStreamAppender<RollingFileManager> {
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    protected static final String LOGFILE_DEF_EXT = ".log";
    /**
     * Rolled files get a millisecond timestamp and always end in ".log".
     */
    protected static final String LOGFILE_SUFFIX_TPL = ".%d{yyyyMMdd_HHmmss_SSS}.log";

    /**
     * Default logdir option name.
     * <p>
     *     The option specifies default logdir value which is applied when the {@code fileName} property is set
     *     to relative filename and no any logdir options specified for file rollover strategy.
     * </p>
     */
    public static final String DEFAULT_LOGDIR_OPT = "default-logdir";

    private final String fileName;
    private final String filePattern;
    private final Charset charset;
    private final Advertiser advertiser;
    private final Object advertisement;
    private final Configuration config;
    private final FileHeaderProvider fileHeaderProvider;


    private GLogFileAppender(final String name, final Layout<? extends Serializable> layout, final Filter filter,
                             final RollingFileManager manager, final String fileName, final String filePattern, FileHeaderProvider fileHeaderProvider,
                             final Charset charset, final boolean ignoreExceptions, final boolean immediateFlush,
                             final Advertiser advertiser, final Configuration config) {
        // No extra properties are passed to the base appender.
        super(name, layout, filter, ignoreExceptions, immediateFlush, Property.EMPTY_ARRAY, manager);
        if (advertiser != null) {
            // The advertised map is the layout's content format plus contentType and name. The
            // returned handle is kept for unadvertise in stop.
            final Map<String, String> configuration = new HashMap<>(layout.getContentFormat());
            configuration.put("contentType", layout.getContentType());
            configuration.put("name", name);
            advertisement = advertiser.advertise(configuration);
        } else {
            advertisement = null;
        }
        this.fileName = fileName;
        this.filePattern = filePattern;
        this.fileHeaderProvider = fileHeaderProvider;
        this.charset = charset;
        this.advertiser = advertiser;
        this.config = config;
    }

    /**
     * Starts the appender after purging expired log files.
     */
    @Override
    public void start() {
        final RollingFileManager manager = getManager();

        LOGGER.debug("STARTING " + getName() + " with FileManager: " + manager + " @ " + config);

        // Purge expired files from previous runs
        if (manager != null) {
            final RolloverStrategy roStrategy = manager.getRolloverStrategy();

            if (roStrategy instanceof GLogRolloverStrategy) {

                // Expired files left by earlier runs are removed before the appender starts. The
                // returned actions run here on the calling thread.
                final List<Action> acts = ((GLogRolloverStrategy)roStrategy).processExpiredFiles(manager, false /* don't wait for completion */);

                if (acts != null && !acts.isEmpty()) {
                    for (Action act : acts) {
                        act.run();
                    }
                }
            }
        }

        // The appender only becomes started after the purge, so no event is written while old
        // files are being removed.
        super.start();

        LOGGER.debug("STARTED " + getName() + " with FileManager: " + manager + " @ " + config);
    }

    @Override
    public boolean stop(final long timeout, final TimeUnit timeUnit) {
        LOGGER.debug("STOPPING " + getName() + " with FileManager: " + getManager() + " @ " + config);

        // The lifecycle state is set here, around the call below, and the false argument keeps
        // super.stop from setting it itself.
        setStopping();

        final boolean stopped = super.stop(timeout, timeUnit, false);
        if (advertiser != null) {
            // The advertisement is withdrawn only after the manager has been stopped.
            advertiser.unadvertise(advertisement);
        }
        setStopped();
        LOGGER.debug("STOPPED " + getName() + " with FileManager: " + getManager() + " @ " + config);
        return stopped;
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Write the log entry rolling over the file when required.
     *
     * @param event The LogEvent.
     */
    @Override
    public void append(final LogEvent event) {
        final RollingFileManager manager = getManager();
        // Rollover must happen before the header check, or the header would go to the file that is
        // about to be closed.
        manager.checkRollover(event);

        // The header is written only into an empty file. The size is checked again under the
        // manager's lock, so two threads that both saw size 0 cannot both write it. checkRollover
        // runs first, so a file that has just rolled over also gets its header.
        if (fileHeaderProvider != null && manager.getFileSize() == 0) {
            final String currentFilename = manager.getFileName();
            final File currentFile = (new File(currentFilename)).getAbsoluteFile();
            fileHeaderProvider.setFileName(currentFile.getAbsolutePath());
            final String header = fileHeaderProvider.getFileHeader();
            if (header != null && !header.isEmpty()) {
                synchronized (manager) {
                    if (manager.getFileSize() == 0) {
                        final byte[] hdr = header.getBytes(charset);
                        manager.writeBytes(hdr, 0, hdr.length); // main header
                    }
                }
            }
        }

        try {
            super.append(event);
        } catch (Exception ex) {
            // If the stream can be recovered and the event is written with it, the original
            // failure is neither logged nor rethrown.
            if (tryToRecoverOutputStream(ex, event))
                return;

            if (LOGGER.isErrorEnabled()) {
                String msg = null;
                try {
                    msg = event.toString();
                } catch (Exception ex2) {
                    // toString of the event may itself throw, so the class name is the fallback
                    // text for the error message.
                    msg = event.getClass().toString();
                }
                LOGGER.error("Failed to write log event (" + getName() + " with " + manager + " @" + config + "): " + msg, ex);
            }
            if (!ignoreExceptions())
                throw ex;
        }
    }

    // Start of RollingFileManagerAccessor nested class definition
    /**
     * Internal helper class to get and set private {@code OutputStream} member
     * of the {link RollingFileManager} object.
     */
    private class RollingFileManagerAccessor {

        private final RollingFileManager destination;

        protected RollingFileManagerAccessor(RollingFileManager dest) {
            destination = dest;
        }

        /**
         * OutputStreamManager keeps its stream accessor non-public, so reflection is used. Any
         * reflective failure gives null, which makes recovery give up.
         */
        public OutputStream getOutputStream() {
            try {
                final Method method = OutputStreamManager.class.getDeclaredMethod("getOutputStream");
                if (method == null)
                    return null;

                method.setAccessible(true);
                return (OutputStream) method.invoke(destination);

            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                return null;
            }
        }

        /**
         * Returns false when the stream could not be installed, so the caller does not write to a
         * stream the manager does not hold.
         */
        public boolean setOutputStream(OutputStream stream) {
            try {
                final Method method = OutputStreamManager.class.getDeclaredMethod("setOutputStream", OutputStream.class);
                if (method == null)
                    return false;

                method.setAccessible(true);
                method.invoke(destination, stream);
                return true;

            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                return false;
            }
        }

        /**
         * Asks the FileManager to open a fresh stream on its current file name. It returns null
         * when the call cannot be made.
         */
        public OutputStream createOutputStream() {
            try {
                Method method = FileManager.class.getDeclaredMethod("createOutputStream");
                if (method == null)
                    return null;

                method.setAccessible(true);
                return (OutputStream) method.invoke(destination);

            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                return null;
            }
        }

    }
    // End of RollingFileManagerAccessor nested class definition

    private final Object syncRecoveryObject = new Object();

    /**
     * On posix and non-posix file system appender may (not) be able to recover opened output stream
     * after auto-rollover when {@code java.io.IOException: The pipe is being closed} error is raised.
     * <p>
     *     This method checks the error raised and tries to recover
     *     {@code OutputStream} in the {@code RollingFileManager} object and to log the event using
     *     the recovered stream.
     * </p>
     * @param ex exception to check
     * @param event event to log
     * @return true if event was successfully logged using recovered {@code OutputStream}, false otherwise
     */
    private boolean tryToRecoverOutputStream(Exception ex, final LogEvent event) {
        // Only failures caused by an IOException are treated as recoverable. Anything else goes
        // straight back to the caller for logging.
        if (! (ex.getCause() instanceof IOException))
            return false;

        final RollingFileManager rfm = getManager();
        if (rfm == null)
            return false;

        try {
        	RollingFileManagerAccessor accessor = new RollingFileManagerAccessor(rfm);

        	// Recovery is serialized so that only one thread at a time inspects the stream and
        	// possibly replaces it.
        	synchronized (syncRecoveryObject) {
        	    OutputStream outputStream = accessor.getOutputStream();
        	    if (outputStream == null)
        	    	return false;

                if (! (outputStream instanceof FileOutputStream))
                    return false;

                FileOutputStream fos = (FileOutputStream) outputStream;
            	// An invalid descriptor means the stream is unusable. A new stream is created
            	// through the manager and installed, and the event is then written below. If any
            	// of these steps fails, false is returned and the caller logs the original error.
            	if (! fos.getFD().valid()) {
                    // The file descriptor is invalid: reopen the stream
                    outputStream = accessor.createOutputStream();
                    if (outputStream == null)
                        return false;

                    if (! accessor.setOutputStream(outputStream))
                    	return false;
        		} else
        		    try {
                	    // The descriptor is still valid, so the event is retried once on the same
                	    // stream. A second failure is not retried again.
                	    super.append(event);
                	    return true;
                	} catch (Exception ee) {
                	    return false;
                	}
            }

            // Only reached after a new stream was installed in the manager.
            super.append(event);
            return true;

        } catch (Exception e) {
        	// Any failure during recovery, including a reflection failure, counts as not
        	// recovered.
        	return false;
        }
    }

    /**
     * Returns the file name this appender is associated with.
     *
     * @return The File name.
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Returns the file pattern in use.
     *
     * @return The file pattern
     */
    public String getFilePattern() {
        return this.filePattern;
    }

    /**
     * Returns the triggering policy.
     *
     * @return The TriggeringPolicy
     */
    @SuppressWarnings("unchecked")
    public <T extends TriggeringPolicy> T getTriggeringPolicy() {
        // Unchecked cast: the caller's type must match the policy the manager actually holds, or a
        // ClassCastException occurs at the call site.
        return (T) getManager().getTriggeringPolicy();
    }

    /**
     * Create a GLogFile Appender without a default log directory.
     *
     * @param name               The name of the Appender (required).
     * @param fileName           The name of the file that is actively written to. (required).
     * @param bufferedIO         When true - I/O will be buffered
     * @param bufferSizeStr      The buffer size, defaults to 8K.
     * @param immediateFlush     "true" if the contents should be flushed on every write, "false" otherwise. The default
     *                           is "true".
     * @param policy             The triggering policy.
     * @param strategy           The rollover strategy.
     * @param layout             The Layout to use to format the event.
     * @param filter             The Filter to associate with the Appender.
     * @param ignore             If {@code "true"} (default) exceptions will be logged and digested by this appender. If
     *                           {@code "false"} exceptions will be propagated to the caller, instead. You must set this to
     *                           {@code "false"} when wrapping this appender in a
     *                           {@link org.apache.logging.log4j.core.appender.FailoverAppender}.
     * @param advertise          "true" if the appender configuration should be advertised, "false" otherwise.
     * @param advertiseURI       The advertised URI which can be used to retrieve the contents.
     * @param charset            The charset used to write file headers.
     * @param config             The Configuration.
     * @return The GLogFileAppender.
     */
    @Deprecated
    public static GLogFileAppender createAppender(final String name,
            final String fileName,
            final String bufferedIO,
            final String bufferSizeStr,
            final String immediateFlush,
            final TriggeringPolicy policy,
            final RolloverStrategy strategy,
            final Layout<? extends Serializable> layout,
            final Filter filter,
            final String ignore,
            final String advertise,
            final String advertiseURI,
            final Charset charset,
            final Configuration config) {
        // With no defaultLogdir, a relative fileName can only be moved by the default-logdir
        // system property.
        return createAppender(name, fileName, null, bufferedIO, bufferSizeStr, immediateFlush, policy, strategy, layout,
                filter, ignore, advertise, advertiseURI, charset, config);
    }

    /**
     * Create a GLogFile Appender.
     *
     * @param fileName           The name of the file that is actively written to. (required).
     * @param defaultLogdir      The default location for log files when the {@code fileName} attribute is relative.
     * @param bufferedIO         When true - I/O will be buffered
     * @param name               The name of the Appender (required).
     * @param ignore             If {@code "true"} (default) exceptions will be logged and digested by this appender. If
     *                           {@code "false"} exceptions will be propagated to the caller, instead. You must set this to
     *                           {@code "false"} when wrapping this appender in a
     *                           {@link org.apache.logging.log4j.core.appender.FailoverAppender}.
     * @param bufferSizeStr  The buffer size, defaults to 8K.
     * @param immediateFlush "true" if the contents should be flushed on every write, "false" otherwise. The default
     *                           is "true".
     * @param advertise          "true" if the appender configuration should be advertised, "false" otherwise.
     * @param advertiseURI       The advertised URI which can be used to retrieve the contents.
     * @param strategy           The rollover strategy.
     * @param layout             The Layout to use to format the event.
     * @param filter             The Filter to associate with the Appender.
     * @param config             The Configuration.
     * @return The GLogFileAppender.
     */
    @PluginFactory
    public static GLogFileAppender createAppender(@PluginAttribute("name") final String name,
                                                  @PluginAttribute("fileName") final String fileName,
                                                  @PluginAttribute("defaultLogdir") final String defaultLogdir,
                                                  @PluginAttribute("bufferedIO") final String bufferedIO,
                                                  @PluginAttribute("bufferSize") final String bufferSizeStr,
                                                  @PluginAttribute("immediateFlush") final String immediateFlush,
                                                  @PluginElement("Policy") final TriggeringPolicy policy,
                                                  @PluginElement("Strategy") final RolloverStrategy strategy,
                                                  @PluginElement("Layout") final Layout<? extends Serializable> layout,
                                                  @PluginElement("Filter") final Filter filter,
                                                  @PluginAttribute("ignoreExceptions") final String ignore,
                                                  @PluginAttribute("advertise") final String advertise,
                                                  @PluginAttribute("advertiseURI") final String advertiseURI,
                                                  @PluginAttribute(value = "charset", defaultString = "UTF-8") final Charset charset,
                                                  @PluginConfiguration final Configuration config) {

        // Defaults: exceptions are ignored, I/O is buffered and each write is flushed. Advertising
        // is off unless the value is "true". The buffer size defaults to 8192.
        final boolean ignoreExceptions = Booleans.parseBoolean(ignore, true);
        final boolean isBuffered = Booleans.parseBoolean(bufferedIO, true);
        final boolean isFlush = Booleans.parseBoolean(immediateFlush, true);
        final boolean isAdvertise = Boolean.parseBoolean(advertise);
        final int bufferSize = Integers.parseInt(bufferSizeStr, DEFAULT_BUFFER_SIZE);
        // Only a warning is given. The buffer size is still passed to the manager.
        if (!isBuffered && bufferSize > 0) {
            LOGGER.warn("The bufferSize is set to {} but bufferedIO is not true: {}", bufferSize, bufferedIO);
        }
        // Returning null reports a failed appender creation without throwing.
        if (name == null || name.isEmpty()) {
            LOGGER.error("No 'name' provided for GLogFile appender");
            return null;
        }
        if (fileName == null) {
            LOGGER.error("No 'fileName' attribute for GLogFile('{}') appender", name);
            return null;
        }
        final TriggeringPolicy thePolicy;
        if (policy != null) {
            thePolicy = policy;
        } else {
            // The default trigger is SIZE_MB with 100.
            thePolicy = GLogSegmentationStrategy.createStrategy(null,
                    "SIZE_MB", 100,
                    config);
            LOGGER.info("GLogFile('{}') TriggeringPolicy is not specified. Using default: {}", name, thePolicy);
        }
        final RolloverStrategy theStrategy;
        if (strategy != null) {
            theStrategy = strategy;
        } else {
            // The default strategy is NUMBER_OF_FILES with 10.
            theStrategy =
                GLogRolloverStrategy.createStrategy(
                    null, "NUMBER_OF_FILES", 10,
                    null, null, config);
            LOGGER.info("GLogFile('{}') RolloverStrategy is not specified. Using default: {}", name, theStrategy);
        }
        final Layout<? extends Serializable> theLayout;
        if (layout != null) {
            theLayout = layout;
        } else {
            theLayout = GLmsLayout.createLayout("Application", null, null, 0, null, "time", "medium", false, null, null, null, null, charset, false, false, config);
            LOGGER.info("GLogFile('{}') Layout is not specified. Using default: {}", name, theLayout);
        }

        // Log rollover format form: filename_label.yyyyMMdd_HHmmss_SSS.log

        final String filenameBase;
        // Only a trailing ".log" is stripped. For example, "app.log" gives
        // "app.%d{yyyyMMdd_HHmmss_SSS}.log", and "app.txt" gives
        // "app.txt.%d{yyyyMMdd_HHmmss_SSS}.log".
        if (fileName.endsWith(LOGFILE_DEF_EXT))
            filenameBase = fileName.substring(0, fileName.length() - LOGFILE_DEF_EXT.length());
        else
            filenameBase = fileName;

        final String filePattern = filenameBase + LOGFILE_SUFFIX_TPL;

        File pattFl = new File(filePattern);
        // Paths starting with "/", "./" or "../" are not moved to the default log directory
        if (!pattFl.isAbsolute() && !filePattern.matches("^\\.?\\.?[\\/].*")) {
            String logdir = null;
            try {
                // The system property takes precedence over the defaultLogdir attribute. If
                // reading it throws, the attribute is used instead.
                logdir = System.getProperty(DEFAULT_LOGDIR_OPT);
            } catch (Exception ex) {
                logdir = null;
            }
            if (logdir == null)
                logdir = defaultLogdir;

            if (logdir != null) {
                logdir = logdir.trim();
                // A blank log directory is treated as unset, so the pattern stays relative to the
                // working directory.
                if (!logdir.isEmpty()) {
                    if (!logdir.endsWith("\\") && !logdir.endsWith("//")) {
                        logdir = logdir + File.separatorChar;
                    }

                    pattFl = new File(logdir + filePattern);
                } else
                    logdir = null;
            }
        }

        String fullPattern;
        try {
            // When the canonical path cannot be obtained, the absolute path is used, so a full
            // path is always passed to the manager.
            fullPattern = pattFl.getCanonicalPath();
        } catch (Exception ex) {
            fullPattern = pattFl.getAbsolutePath();
        }

        FileHeaderProvider fileHeaderProvider = null;
        if (theLayout instanceof GLmsLayout) {
            // prepare layout
            final GLmsLayout lmsLayout = (GLmsLayout)theLayout;
            fileHeaderProvider = lmsLayout.getFileHeaderProvider();
            // The strategy and the appender share one header provider. The layout is switched to
            // external header generation only when the strategy actually receives that provider.
            if (fileHeaderProvider != null && theStrategy instanceof GLogRolloverStrategy) {
                ((GLogRolloverStrategy)theStrategy).setFileHeaderProvider(fileHeaderProvider);
                lmsLayout.setUseExtHeaderGeneration(true);
            }
        }

        // With a DirectFileRolloverStrategy no fixed file name is passed, because the active file
        // name is taken from the pattern.
        final RollingFileManager manager = RollingFileManager.getFileManager(
                 (theStrategy instanceof DirectFileRolloverStrategy) ?
                      null
                    : fileName,
                 fullPattern, true, isBuffered, thePolicy, theStrategy, advertiseURI, theLayout, bufferSize, isFlush,
                false, null, null, null, config);

        if (manager == null) {
            return null;
        }

        // The directory of the current file is created, and the provider is told that file's path
        // before the manager is initialized.
        if (fileHeaderProvider != null && theStrategy instanceof DirectFileRolloverStrategy) {
            final String currentFilename = ((DirectFileRolloverStrategy)theStrategy).getCurrentFileName(manager);
            final File currentFile = (new File(currentFilename)).getAbsoluteFile();
            currentFile.getParentFile().mkdirs();
            fileHeaderProvider.setFileName(currentFile.getAbsolutePath());
        }

        // Initialization happens after the header provider is set up, so it already has the
        // current file name.
        manager.initialize();

        return new GLogFileAppender(name, theLayout, filter, manager, fileName, filePattern, fileHeaderProvider, charset,
                ignoreExceptions, isFlush, isAdvertise ? config.getAdvertiser() : null, config);
    }
}
