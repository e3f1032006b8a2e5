/*
 * Implements a Log4j2 rollover strategy plugin that names the active log file, compresses the file
 * just rolled over, and deletes older rolled-over copies once they exceed a file count or an age
 * in days. The factory reads either a single free-text "expiration" setting or the separate
 * expStrategy/expLimit attributes, fixes missing limits, and hands the result to the constructor,
 * which clamps them again. The active name is cached in currentFileName; rollover first gathers
 * expired files, then clears the cache, formats the new name, and builds compression of the
 * previous name. Expired files are found by scanning the active file's directory for names
 * carrying a digit suffix of the form ".dddddddd_dddddd_ddd".
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.core.appender.rolling.DirectFileRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.action.AbstractAction;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.CompositeAction;
import org.apache.logging.log4j.core.appender.rolling.action.GzCompressAction;
import org.apache.logging.log4j.core.appender.rolling.action.ZipCompressAction;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

@Plugin(name = "GLogRolloverStrategy", category = "Core", printObject = true)
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class GLogRolloverStrategy implements RolloverStrategy, DirectFileRolloverStrategy {

    // ZIP0 to ZIP9 pass zip levels 0 to 9 to ZipCompressAction, while plain ZIP and GZIP pass -1.
    protected enum CompressionMethod { NONE, GZIP, ZIP, ZIP0, ZIP1, ZIP2, ZIP3, ZIP4, ZIP5, ZIP6, ZIP7, ZIP8, ZIP9 };
    public static final String GZ_EXT = ".gz";
    public static final String ZIP_EXT = ".zip";
    public enum ExpirationStrategy { OFF, NUMBER_OF_FILES, TIME_BASED }
    protected final Configuration config;
    protected final ExpirationStrategy expStrategy;
    // Counts files for NUMBER_OF_FILES and days for TIME_BASED; it is -1 only when the constructor
    // receives a null strategy.
    protected final int expLimit;
    protected final String logfilesExt;
    protected final CompressionMethod compression;
    // Cached active file name; null means the next getCurrentFileName call formats it again and
    // notifies the header provider.
    private String currentFileName = null;
    private FileHeaderProvider fileHeaderProvider = null;

    protected static final StatusLogger LOGGER = StatusLogger.getLogger();

    // When "expiration" is non-blank it wins and expStrategy/expLimit are ignored; a null or
    // unknown compression value ends up as NONE in the constructor.
    @PluginFactory
    public static GLogRolloverStrategy createStrategy(
            @PluginAttribute("expiration") String expiration,
            @PluginAttribute("expStrategy") String expStrategy,
            @PluginAttribute("expLimit") Integer expLimit,
            @PluginAttribute("logfilesExt") String logfilesExt,
            @PluginAttribute("compression") String compression,
			@PluginConfiguration Configuration config) {

        ExpirationStrategy expStrat = null;
        int expLim = 0;

        // Trimmed and lowercased so "OFF", " Off " and "7 Days" are all matched by the lowercase
        // checks below.
        String ecfg = null;
        if(expiration != null)
            ecfg = expiration.trim().toLowerCase(Locale.ENGLISH);

        // Handle old-style cfg for rollover strategy
        if((ecfg != null) && !ecfg.isEmpty()) {
            // Any text equal to "off" or containing "false" turns expiration off; otherwise text
            // with "day" means days and anything else means files, e.g. "7 days" gives TIME_BASED
            // with "7", "5 files" or "5" gives NUMBER_OF_FILES with 5.
            if(!ecfg.equals("off") && (ecfg.indexOf("false") < 0)) {
                int pos = ecfg.indexOf("day");
                if(pos > -1) {
                    expStrat = ExpirationStrategy.TIME_BASED;
                    ecfg = ecfg.substring(0, pos).trim();
                }
                else {
                    expStrat = ExpirationStrategy.NUMBER_OF_FILES;
                    pos = ecfg.indexOf("file");
                    if(pos > -1)
                        ecfg = ecfg.substring(0, pos).trim();
                }
                try {
                    expLim = Integer.parseInt(ecfg);
                }
                catch(Exception e) {
                    // On a parse failure expLim stays 0, so the check below replaces it with 10;
                    // "daily" leaves an empty string and ends as 10 days.
                    LOGGER.warn("Invalid rollover parameter value '{}': {}", ecfg, e);
                }
            }
            else {
                expStrat = ExpirationStrategy.OFF;
            }
        }
        else {

			if(expStrategy != null) {
				try {
					// valueOf is case-sensitive, so only the exact constant names such as
					// "TIME_BASED" are accepted here.
					expStrat = ExpirationStrategy.valueOf(expStrategy);
				}
				catch(IllegalArgumentException e) {
					// unknown value, reported below
				}
			}
			
            if(expStrat == null) {
                if(expStrategy != null)
                    LOGGER.warn("Invalid expiration strategy '{}'", expStrategy);
                // An absent or unrecognized strategy disables expiration rather than failing
                // plugin creation.
                expStrat = ExpirationStrategy.OFF;
            }

			if(expLimit != null)
				expLim = expLimit;
        }

        // Zero or negative limits for an active strategy become 10; OFF keeps whatever limit was
        // given.
        if (expStrat == ExpirationStrategy.TIME_BASED) {
            if(expLim < 1) { // number of days
                LOGGER.warn("No valid rollover limit ({}). Using default value of '10 days'.", expLim);
                expLim = 10;
            }
        }
        else if (expStrat == ExpirationStrategy.NUMBER_OF_FILES) {
            if(expLim < 1) { // number of files
                LOGGER.warn("No valid rollover limit ({}). Using '10 files'.", expLim);
                expLim = 10;
            }
        }

        CompressionMethod compr = null;
        if((compression != null) && !compression.isEmpty()) {
            try {
                // The value is uppercased before lookup, so "gzip" gives GZIP and "zip5" gives
                // ZIP5; "none" selects NONE explicitly.
                compr = Enum.valueOf(CompressionMethod.class, compression.toUpperCase(Locale.ENGLISH));
            }
            catch(Exception ex) {
                LOGGER.warn("Failed to recognize logs compression method: " + compression +
                        " (supported values are 'gzip' and 'zip[\\d]?')", ex);
            }
        }

        return new GLogRolloverStrategy(expStrat, expLim, logfilesExt, compr, config);
    }

    // Keeps the older five-argument signature; passing null compression results in NONE.
    @Deprecated
    public static GLogRolloverStrategy createStrategy(String expiration, String expStrategy, Integer expLimit,
                                                      String logfilesExt, Configuration config) {
        return createStrategy(expiration, expStrategy, expLimit, logfilesExt, null, config);
    }

    /**
     * Creates new instance
     */
    protected GLogRolloverStrategy(ExpirationStrategy expStrategy, int expLimit,
                                   String logfilesExt, CompressionMethod compression, Configuration config) {
        this.config = config;
        // Adds a leading dot when missing, so "txt" becomes ".txt", and an empty value falls back
        // to ".log".
        if((logfilesExt == null) || logfilesExt.isEmpty())
            this.logfilesExt = ".log";
        else
            this.logfilesExt = logfilesExt.startsWith(".") ? logfilesExt : "." + logfilesExt;

        if(expStrategy != null) {
            this.expStrategy = expStrategy;
            if(expStrategy != ExpirationStrategy.OFF) {
                // Any active strategy keeps a limit of at least 1 even when the constructor is
                // called directly.
                if(expLimit < 1)
                    this.expLimit = 1;
                else
                    this.expLimit = expLimit;
            }
            else
                this.expLimit = expLimit;
        }
        else {
            this.expStrategy = ExpirationStrategy.OFF;
            this.expLimit = -1;
        }

        if(compression != null) {
            if(compression != CompressionMethod.NONE) {
                // With one kept file there is no history worth compressing, so compression is
                // switched off for NUMBER_OF_FILES limits below 2.
                if((expStrategy == ExpirationStrategy.NUMBER_OF_FILES) && (this.expLimit < 2)) {
                    LOGGER.warn("Expiration strategy of " + this.expLimit + " file(s) does not suppose compression");
                    this.compression = CompressionMethod.NONE;
                }
                else
                    this.compression = compression;
            }
            else
                this.compression = compression;
        }
        else
            this.compression = CompressionMethod.NONE;
    }


    // The provider is only told the path when the name is next recomputed, so it should be set
    // before the first getCurrentFileName call.
    void setFileHeaderProvider(FileHeaderProvider fileHeaderProvider){
        this.fileHeaderProvider = fileHeaderProvider;
    }

    @Override
    public String getCurrentFileName(RollingFileManager manager) {
        if(currentFileName == null) {
            StringBuilder buf = new StringBuilder(255);
            // Formats the manager's file pattern with the configuration's substitutor, using the
            // current time and index 0.
            manager.getPatternProcessor().formatFileName(config.getStrSubstitutor(), buf, true, 0);
            currentFileName = buf.toString();

            if (fileHeaderProvider != null) {
                fileHeaderProvider.setFileName(new File(currentFileName).getAbsolutePath());
            }
        }

        return currentFileName;
    }

    // Forces the next getCurrentFileName call to format a fresh name.
    public void clearCurrentFileName() {
        currentFileName = null;
    }


    public RolloverDescription rollover(RollingFileManager manager)
            throws SecurityException {

        // Runs before the cached name is cleared; with isRollover true, file-count deletions come
        // back as deferred actions instead of running now.
        List<Action> acts = processExpiredFiles(manager, true);

        // The previous name must be read before it is cleared, since it is the file to compress;
        // if no name was cached yet it is null and nothing is compressed.
        String prevName = currentFileName;
        currentFileName = null;
        String newFilename = getCurrentFileName(manager);

        Action compressAct = getCompressionAction(prevName);

        // Compression is appended after the deletions so one CompositeAction runs both; when there
        // are no deletions the compression action, possibly null, is used alone.
        if((acts != null) && (compressAct != null))
            acts.add(compressAct);

        // The composite is built with stopOnError false, so a failed delete does not skip the
        // later steps, and no synchronous action is supplied.
        return new RolloverDescriptionImpl(
                newFilename, manager.isAppend(), null,
                (acts != null) ?
                        ((!acts.isEmpty()) ? new CompositeAction(acts, false) : compressAct) :
                        compressAct);
    }

    // Returns null when compression is off, the name is empty, or the path is not a regular file,
    // e.g. already moved or never created.
    protected Action getCompressionAction(String fname) {
        if((fname != null) && !fname.isEmpty() && (compression != null) && (compression != CompressionMethod.NONE)) {
            final File file = new File(fname);
            if (!file.isFile()) {
                LOGGER.debug("Log file is not a normal file for compression: " + fname);
                return null;
            }
            switch (compression) {
                case GZIP:
                    // Gzip keeps the full name, so "app.log" becomes "app.log.gz"; the true flag
                    // deletes the source after compressing.
                    return new GzCompressAction(file, new File(fname + GZ_EXT), true, -1);
                case ZIP:
                    return new ZipCompressAction(file, getZipFile(fname), true, -1);
                case ZIP0:
                    return new ZipCompressAction(file, getZipFile(fname), true, 0);
                case ZIP1:
                    return new ZipCompressAction(file, getZipFile(fname), true, 1);
                case ZIP2:
                    return new ZipCompressAction(file, getZipFile(fname), true, 2);
                case ZIP3:
                    return new ZipCompressAction(file, getZipFile(fname), true, 3);
                case ZIP4:
                    return new ZipCompressAction(file, getZipFile(fname), true, 4);
                case ZIP5:
                    return new ZipCompressAction(file, getZipFile(fname), true, 5);
                case ZIP6:
                    return new ZipCompressAction(file, getZipFile(fname), true, 6);
                case ZIP7:
                    return new ZipCompressAction(file, getZipFile(fname), true, 7);
                case ZIP8:
                    return new ZipCompressAction(file, getZipFile(fname), true, 8);
                case ZIP9:
                    return new ZipCompressAction(file, getZipFile(fname), true, 9);
                default:
                    LOGGER.warn("Unsupported compression method: '" + compression + "' for " + fname);
            }
        }
        return null;
    }

    // Replaces the configured extension with ".zip", so "app.log" gives "app.zip" but "app.txt"
    // with ".log" configured gives "app.txt.zip".
    protected File getZipFile(String fname) {
        String name = fname;
        if(name.endsWith(logfilesExt)) {
            name = name.substring(0, name.length() - logfilesExt.length());
        }
        return new File(name + ZIP_EXT);
    }

    @Override
    public String toString() {
        // Compression is not included; expLimit is printed only for an active strategy.
        return new StringBuilder().
                append("GLogRolloverStrategy(expStrategy=").
                append(expStrategy).
                append((expStrategy != ExpirationStrategy.OFF) ? (", expLimit=" + expLimit) : "").
                append(", logfilesExt=\"").
                append(logfilesExt).
                append('"').
                append(')').
                toString();
    }

    /**
     * NB: returns files sorted by last modification time
     */
    private List<File> getLogfilesHist(File directory, String logfile) {
        // Strips ".gz"/".zip", then the log extension, then a 20-character digit suffix, e.g.
        // "/logs/App.12345678_123456_123.log" reduces to "/logs/App" before lowercasing.
        String baseName = logfile;
        if(logfile.endsWith(GZ_EXT))
            baseName = logfile.substring(0, logfile.length() - GZ_EXT.length());
        else if(logfile.endsWith(ZIP_EXT))
            baseName = logfile.substring(0, logfile.length() - ZIP_EXT.length());
        if(baseName.endsWith(logfilesExt))
            baseName = baseName.substring(0, baseName.length() - logfilesExt.length());
        // Twenty is the length of the dot, eight digits, underscore, six digits, underscore and
        // three digits.
        if(baseName.matches(".*\\.\\d{8}_\\d{6}_\\d{3}$"))
            baseName = baseName.substring(0, baseName.length() - 20);
        baseName = baseName.toLowerCase(Locale.ENGLISH);
        if((directory != null)  && directory.exists() && directory.isDirectory()) {
            String dirname = directory.getAbsolutePath().toLowerCase(Locale.ENGLISH);
            // Both sides are lowercased, so the directory prefix and its separator are cut off
            // case-insensitively, leaving "app".
            if(baseName.startsWith(dirname))
                baseName = baseName.substring(dirname.length() + 1);
            String[] allFiles = directory.list();
            if((allFiles != null) && (allFiles.length > 0)) {
                File[] files = new File[allFiles.length];
                int cnt = 0;
                for (int i = 0; i < allFiles.length; ++i) {
                    // Directory entries are matched in lowercase, but the File is built from the
                    // original entry name.
                    String fname = allFiles[i].toLowerCase(Locale.ENGLISH);

                    if(!(fname.startsWith(baseName)))
                        continue;
                    // What remains after the base name must reduce to exactly the digit suffix, so
                    // the unsuffixed active file and names with extra text are skipped.
                    fname = fname.substring(baseName.length());

                    // Remove compression extension if has one
                    if(fname.endsWith(GZ_EXT))
                        fname = fname.substring(0, fname.length() - GZ_EXT.length());

                    else if(fname.endsWith(ZIP_EXT))
                        fname = fname.substring(0, fname.length() - ZIP_EXT.length()) + logfilesExt;

                    if(fname.endsWith(logfilesExt)) {
                        fname = fname.substring(0, fname.length() - logfilesExt.length());
                        if(fname.matches("^\\.\\d{8}_\\d{6}_\\d{3}$"))
                            files[cnt++] = new File(directory, allFiles[i]);
                    }
                }
                if(cnt > 0) {
                    // Oldest first by last-modified time; Arrays.sort on objects is stable, so
                    // equal times keep directory-listing order.
                    Arrays.sort(files, 0, cnt, new Comparator<File>() {
                        @Override
                        public int compare(File fl1, File fl2) {
                            long t1 = fl1.lastModified();
                            long t2 = fl2.lastModified();
                            return (t1 < t2) ? -1 : ((t1 > t2) ? 1 : 0);
                        }
                    });
                    List<File> ret = new ArrayList<>(cnt);
                    for(int i = 0; i < cnt; ++i)
                        ret.add(files[i]);
                    return ret;
                }
            }
        }
        // Null covers a missing directory, an empty listing, and no matching history files.
        return null;
    }

    // Only NUMBER_OF_FILES returns actions; TIME_BASED deletes immediately and returns null, and
    // any exception is logged and also yields null.
    List<Action> processExpiredFiles(final RollingFileManager manager, boolean isRollover) {

        if(expStrategy == ExpirationStrategy.OFF)
            return null;

        try {
            // The directory is taken from the absolute path so a relative file name still has a
            // parent to scan.
            File file = new File(manager.getFileName()).getAbsoluteFile();
            File directory = file.getParentFile();

            List<File> logfiles = getLogfilesHist(directory, file.getAbsolutePath());
            if((logfiles == null) || logfiles.isEmpty())
                return null;

            if(expStrategy == ExpirationStrategy.NUMBER_OF_FILES)
                return processExpiredFilesByFilesNumber(directory, logfiles, isRollover);
            else if(expStrategy == ExpirationStrategy.TIME_BASED)
                processExpiredFilesByFileAge(directory, logfiles);
            else
                LOGGER.warn("Unsupported log files expiration strategy: '{}'", expStrategy);
        }
        catch(Exception ex) {
            LOGGER.error("Error processing expired files for [{}]: {}", manager.getFileName(), ex);
        }

        return null;
    }

    private List<Action> processExpiredFilesByFilesNumber(File directory, List<File> filesToProcess, boolean isRollover) {
        // One extra slot is freed during rollover for the file about to join the history, e.g. 12
        // files, limit 10: 3 oldest deleted on rollover, 2 otherwise.
        int expiredCount = filesToProcess.size() - expLimit +
                ((isRollover) ? 1 : 0);
        if(expiredCount > 0) {
            List<Action> res = new ArrayList<>();
            for(int i = 0; i < expiredCount; ++i) {
                final File file = filesToProcess.get(i);
                if (file != null) {
                    // Wraps deletion of one file; its result is false on refusal or on an
                    // exception, which is logged and not rethrown.
                    AbstractAction da = new AbstractAction() {
                        @Override
                        public boolean execute() {
                            LOGGER.debug("Deleting file [{}] due to expiration policy", file.getName());
                            try {
                                boolean delResult = file.delete();
                                if (!delResult) {
                                    LOGGER.error("Could not delete file {}", file.getName());
                                } else {
                                    LOGGER.debug("Successfully deleted file {}", file.getName());
                                }
                                return delResult;
                            } catch (Exception ex) {
                                LOGGER.error("Error deleting file [{}]. Error: {}", file.getName(), ex, ex);
                            }
                            return false;
                        }
                    };

                    // During rollover deletions are deferred to the returned actions; otherwise
                    // they run now and only failed ones are returned.
                    if(isRollover)
                        res.add(da);
                    else {
                        try {
                            if (!da.execute()) {
                                res.add(da);
                            }
                        }
                        catch(IOException e) {
                            res.add(da);
                        }
                    }
                }
            }
            return !res.isEmpty() ? res : null;
        }
        return null;
    }

    private void processExpiredFilesByFileAge(File directory, List<File> filesToProcess) {
        // The cast to long avoids int overflow, e.g. 10 days gives 864,000,000 ms while 25 days
        // would already exceed the int range.
        long timeSpan = ((long)expLimit) * 24 * 60 * 60 * 1000; // Days -> milliseconds
        final long expirationTime = System.currentTimeMillis() - timeSpan;

        for(final File file : filesToProcess) {
            // Files modified at or before the cutoff are deleted right away; a false result from
            // delete is not logged.
            if (file != null && file.isFile() && file.lastModified() <= expirationTime) {
                LOGGER.debug("Deleting file [{}] due to expiration policy: Last write time (UTC) = [{}]",
                        file.getName(), new Date(file.lastModified()));
                try {
                    file.delete();
                } catch (Exception ex) {
                    LOGGER.error("Error deleting file [{}]. Error: {}", file.getName(), ex, ex);
                }
            }
        }
    }

}
