/*
 * Builds a multi-line text header for a log file covering the application, the clock and timezone,
 * process start and running time, heap use, the Java runtime and VM, this library's package
 * metadata and the OS/JVM environment. Callers set the application fields through setProperties
 * and the file name through setFileName. getFileHeader then has formatHeader append one
 * label-value line per item, with the write helpers adding their own sections. The two static date
 * formatters are shared by every instance, so each use synchronizes on the formatter it uses.
 */
package com.seldetia.platform.apptemplate.log4j2plugin;

import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.util.PropertiesUtil;

/**
 * The DefaultFileHeaderProvider generates the header of a log file from application and JVM information.
 */
public class DefaultFileHeaderProvider implements FileHeaderProvider {

	private static final long serialVersionUID = -2293976791282396116L;


	/**
	 * Line separator taken from the Log4j properties.
	 */
	protected static final String LINE_SEPARATOR = PropertiesUtil.getProperties().getStringProperty("line.separator", "\n");

	/**
	 * Environment information: OS name, version and architecture, Java and VM versions, default charset.
	 */
	protected static final String ENV_INFO = System.getProperty("os.name") + "/" + System.getProperty("os.version") + "/" 
											+ System.getProperty("os.arch") + "/" + System.getProperty("java.version") + "/" 
											+ System.getProperty("java.vm.version") + "/" + Charset.defaultCharset();	

	/**
	 * Created with the JVM default timezone in effect when the class loads, so it renders local
	 * time.
	 */
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
	private static final SimpleDateFormat isoDateFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
	static {
		// Same pattern as the local formatter, but set to GMT so it renders UTC.
		isoDateFormatUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	private String applicationName;
	private String applicationHost;
	private String applicationType;
	private String applicationId;
	private String commandLine;
	private String fileName;

	@Override
	public String getApplicationName() {
		return applicationName;
	}

	protected void setApplicationName(String name) {
		applicationName = name;
	}

	@Override
	public String getApplicationHost() {
		return applicationHost;
	}

	protected void setApplicationHost(String name) {
		applicationHost = name;		
	}

	@Override
	public String getApplicationType() {
		return applicationType;
	}

	protected void setApplicationType(String type) {
		applicationType = type;		
	}

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	protected void setApplicationId(String id) {
		applicationId = id;
	}

	@Override
	public String getCommandLine() {
		return commandLine;
	}

	protected void setCommandLine(String cmdLine) {
		commandLine = cmdLine;
	}
	
	public String getFileName() {
		return fileName;
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * A field is overwritten only by a non-null, non-empty value. A missing key or an empty value
	 * keeps the earlier value, and a null map changes nothing.
	 */
	@Override
	public void setProperties(Map<String, String> properties) {
		if (properties != null) {
			String name = properties.get("ClientName");
			if (name != null && !name.isEmpty()) {
				setApplicationName(name);
			}

			String host = properties.get("ClientHost");
			if (host != null && !host.isEmpty()) {
				setApplicationHost(host);
			}

			String type = properties.get("ClientType");
			if (type != null && !type.isEmpty()) {
				setApplicationType(type);
			}

			String id = properties.get("ClientId");
			if (id != null && !id.isEmpty()) {
				setApplicationId(id);
			}

			String cmdl = properties.get("CommandLine");
			if (cmdl != null && !cmdl.isEmpty()) {
				setCommandLine(cmdl);
			}
		}
	}
	
	@Override
	public DefaultFileHeaderProvider clone() {
		// Object.clone gives a field-by-field copy that shares the same String values. The checked
		// exception is rethrown unchecked so callers need no try block.
		try {
			return (DefaultFileHeaderProvider)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getFileHeader() {
		StringBuilder sb = new StringBuilder();
		
		formatHeader(sb, fileName);
		
		// The extra separator after formatHeader's last line leaves a blank line that closes the
		// header.
		return sb.append(LINE_SEPARATOR)
				.toString();
	}

	
	protected void formatHeader(StringBuilder	targetBuilder, String fName) {
	    // Each line is the label left-justified in 35 columns, a space, then the value. A null
	    // value is printed as "null" by String.format.
	    String msgFormat = "%-35s %s";
	    
		targetBuilder.append(String.format(msgFormat, "Application Name: ", applicationName))
		.append(LINE_SEPARATOR);
		targetBuilder.append(String.format(msgFormat, "Application Type: ", applicationType))
		.append(LINE_SEPARATOR);
		targetBuilder.append(String.format(msgFormat, "Application Host (config spec): ", applicationHost))
		.append(LINE_SEPARATOR);
		targetBuilder.append(String.format(msgFormat, "Application Id: ", applicationId))
		.append(LINE_SEPARATOR);
		// Unlike the four fields above, which print "null" when unset, the command-line line is
		// left out entirely when the value is unset.
		if (commandLine != null) {
			targetBuilder.append(String.format(msgFormat, "Command Line: ", commandLine))
			.append(LINE_SEPARATOR);
		}
		//TimeZone information
		TimeZone localzone = TimeZone.getDefault();
		targetBuilder.append(String.format(msgFormat, "Timezone Name:", localzone.getID()))
		.append(LINE_SEPARATOR);
		targetBuilder.append(String.format(msgFormat, "Timezone Display Name:", localzone.getDisplayName()))
		.append(LINE_SEPARATOR);
		Date currentTime = new Date();
		// The offset is taken at the same instant as the times below. For example, -18000000 ms is
		// printed as "05:00:00", because formatElapsedTime2 drops the sign.
		String utcOffset = formatElapsedTime2(localzone.getOffset(currentTime.getTime())); 
		targetBuilder.append(String.format(msgFormat, "Timezone UTC offset:", utcOffset))
		.append(LINE_SEPARATOR);
		
		// Times
		// The formatters are shared by all providers and SimpleDateFormat is not thread-safe.
		synchronized (isoDateFormatUtc) {
			targetBuilder.append(String.format(msgFormat, "UTC Time: ", isoDateFormatUtc.format(currentTime)))
			.append(LINE_SEPARATOR);
		}
		synchronized (isoDateFormat) {
			targetBuilder.append(String.format(msgFormat, "Local Time:", isoDateFormat.format(currentTime)))
			.append(LINE_SEPARATOR);
		}
		// These sections append in a fixed order: start and running time, memory, host and Java
		// lines, package info, environment, and finally the file name.
		writeProcessTimeSection(targetBuilder, msgFormat);
		writeMemorySection(targetBuilder, msgFormat);
		targetBuilder.append(String.format(msgFormat, "Host Info:", getSystemPropery("os.name")))
			.append( LINE_SEPARATOR);
		targetBuilder.append(String.format(msgFormat, "Java Version: ", getSystemPropery("java.version")))
			.append(LINE_SEPARATOR);
		targetBuilder.append(String.format(msgFormat, "Java Runtime: ", 
				getSystemPropery("java.runtime.name") + "/" + getSystemPropery("java.runtime.version")))
			.append(LINE_SEPARATOR);
		targetBuilder.append(String.format(msgFormat, "Java VM: ", 
				getSystemPropery("java.vm.vendor") + "/" + getSystemPropery("java.vm.name") + "/" 
						+ getSystemPropery("java.vm.version") + "/" + getSystemPropery("java.vm.info")))
			.append(LINE_SEPARATOR);
		writeAssemblyUseInfo(targetBuilder, msgFormat);
		
		writeEnvInfo(targetBuilder, msgFormat);
		
		// The file line is written only for a non-empty name.
		if (fName != null && !fName.isEmpty()){
			targetBuilder.append(String.format(msgFormat, "File: ", fName))
			.append(LINE_SEPARATOR);
		} 
	}
	
	/**
	 * Writes the implementation title, version and vendor of this library's package.
	 * 
	 * @param targetBuilder - target StringBuilder
     * @param lineFormat - format line like "%-35s %s"
	 */	
	protected void writeAssemblyUseInfo(StringBuilder targetBuilder, String lineFormat) {

		// vInfo stays null when the class has no Package object, and then no line is written.
		String vInfo = null;
		try {
			Package oPkg = DefaultFileHeaderProvider.class.getPackage();	
			if (oPkg != null) {
				String vers = oPkg.getImplementationVersion();
				String title = oPkg.getImplementationTitle();
				String vendor = oPkg.getImplementationVendor();
				// The values come from the package's manifest attributes. For example, with no
				// title, version "1.2" and no vendor, the value is "undefined,1.2,".
				if (vers == null && title == null && vendor == null)
					vInfo = "unknown";
				else
					vInfo = (title != null?title:"undefined") + "," +
						 (vers != null?vers:"undefined") + "," +
						 (vendor!=null?vendor:"");
			}
		} catch(Throwable th) {
			// Any failure while reading the package silently leaves out the line.
			return;
		}
		
		if (vInfo != null) {
			targetBuilder.append(String.format(lineFormat, "Lib apptemplate-log4j2.jar: ", vInfo));
			targetBuilder.append(LINE_SEPARATOR);
		}
	}

	private static void writeEnvInfo(StringBuilder targetBuilder, String lineFormat) {
		targetBuilder.append(String.format(lineFormat, "Environment information:", ENV_INFO));
		targetBuilder.append(LINE_SEPARATOR);
	}
	
	protected void writeProcessTimeSection(StringBuilder targetBuilder, String lineFormat) {
		// now is read before the start time, and runtime is now minus start, in milliseconds.
		long now = new Date().getTime();
		long startTime;
		Date utcStartTime;
		try {
			startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
			utcStartTime = new Date(startTime);
		} catch (Exception e) {
			// On failure the message goes to standard output, and both the start-time line and the
			// running-time line are left out.
			System.out.println("Error getting process start time: " + e);
			return;
		}

		synchronized (isoDateFormatUtc) {
			targetBuilder.append(String.format(lineFormat, "UTC Start Time: ", isoDateFormatUtc.format(utcStartTime)))
				.append(LINE_SEPARATOR);
		}
		long runtime = now - startTime;
		String elapsedTime = formatElapsedTime(runtime);
		targetBuilder.append(String.format(lineFormat, "Running Time (DDD:HH:MM:SS): ", elapsedTime))
			.append(LINE_SEPARATOR);		
	}
	
	protected void writeMemorySection(StringBuilder targetBuilder, String lineFormat) {
		long memoryInUse;
		try {
			Runtime runtime = Runtime.getRuntime();
			// Heap currently in use: the heap the JVM has reserved minus its free part.
			memoryInUse = runtime.totalMemory() - runtime.freeMemory();
		} catch (Exception e) {
			return;
		}
		
		targetBuilder.append(String.format(lineFormat, "Memory Usage (bytes): ", memoryInUse))
		.append(LINE_SEPARATOR);
	}
	
	/**
	 * <p>
	 * Reads a system property, returning null if it cannot be read.
	 * </p>
	 */
	protected String getSystemPropery(String propertyName) {
		try {
			return System.getProperty(propertyName);
		} catch (Exception e) {
			return null;
		} 
	}

	protected String formatElapsedTime(long milliSeconds) { 
		// Each unit is the total minus the larger unit's whole part. For example, 93784000 ms
		// gives 93784 s, 1563 min, 26 h and 1 day, then 2 h, 3 min and 4 s, which prints as
		// "001:02:03:04".
		int timeInSeconds = (int)(milliSeconds / 1000);
		int timeInMinutes = timeInSeconds / 60;
		int timeInHours = timeInMinutes / 60;
		int days = timeInHours / 24;
		
		int hours = timeInHours - days * 24;
		int minutes = timeInMinutes - timeInHours * 60;
		int seconds = timeInSeconds - timeInMinutes * 60;
		
		return String.format("%03d:%02d:%02d:%02d", days, hours, minutes, seconds);
	}

	protected String formatElapsedTime2(long milliSeconds) { 
		long millis = milliSeconds;
		// The sign is dropped, and days are not printed, so only hours, minutes and seconds
		// appear.
		if (millis < 0)
			millis *= -1;
		int timeInSeconds = (int)(millis / 1000);
		int timeInMinutes = timeInSeconds / 60;
		int timeInHours = timeInMinutes / 60;
		int days = timeInHours / 24;
		
		int hours = timeInHours - days * 24;
		int minutes = timeInMinutes - timeInHours * 60;
		int seconds = timeInSeconds - timeInMinutes * 60;
		
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
}
