package com.seldetia.platform.apptemplate.log4j2plugin;

import java.io.Serializable;
import java.util.Map;

/**
 * The FileHeaderProvider generates the header written at the top of each new log file.
 * <p>
 *     An implementation can be named in the {@code fileHeaderProvider} attribute of {@link GLmsLayout}
 *     or registered for {@link java.util.ServiceLoader}; {@link DefaultFileHeaderProvider} is used otherwise.
 * </p>
 */
public interface FileHeaderProvider extends Serializable, Cloneable {

	/**
	 * These getters return the values passed in by setProperties.
	 */
	String getApplicationName();

	String getApplicationHost();

	String getApplicationType();

	String getApplicationId();

	String getCommandLine();

	/**
	 * Sets the path of the file the next header is written to.
	 */
	void setFileName(String fileName);

	/**
	 * Takes the application properties: ClientName, ClientHost, ClientType, ClientId and CommandLine.
	 */
	void setProperties(Map<String, String> properties);

	/**
	 * clone is redeclared public with this return type, so callers get a provider without a cast.
	 */
	FileHeaderProvider clone();

	/**
	 * Returns the text of the header, line separators included.
	 */
	String getFileHeader();
}
