/**
 * Declares the plugin module. It exports its package and opens it to Log4j, whose modules are
 * optional at runtime, and it uses two service types.
 */
module com.seldetia.platform.apptemplate.log4j2plugin {
	requires java.base;
	requires java.management;

	requires transitive static org.apache.logging.log4j;
	requires transitive static org.apache.logging.log4j.core;

	exports com.seldetia.platform.apptemplate.log4j2plugin;

	opens com.seldetia.platform.apptemplate.log4j2plugin to org.apache.logging.log4j,
			org.apache.logging.log4j.core;

	uses com.seldetia.platform.apptemplate.log4j2plugin.FileHeaderProvider;
	uses com.seldetia.platform.apptemplate.log4j2plugin.GMessageServerDeliveryManager;
}
