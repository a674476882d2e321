package de.norraren.ikr.diana.core.config;

import de.norraren.ikr.base.util.ResourceHandler;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Factory class to construct configuration objects. Always return a singleton instance of config objects.
 * 
 * This factory class returns the singleton instance for a {@link DIANAConfig} object.
 */
public class DIANAConfigFactory {

	private static final Logger LOG = Logger.getLogger(DIANAConfigFactory.class.getName());

	private static DIANAConfigFactory configFactory;

	private final DIANAConfig config;
	
	//<editor-fold defaultstate="collapsed" desc="constructor">
	private DIANAConfigFactory() {
		// The path is a classpath resource. Any failure to load it surfaces from the first
		// getInstance call.
		Properties configProperties = ResourceHandler.loadProperties("/config/config.properties");
		
		//prepare config object
		config = new DIANAConfig(configProperties);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="getInstance()">
	/**
	 * Returns an instance of DIANAConfigFactory.
	 *
	 * @return instance of DIANAConfigFactory
	 */
	public static DIANAConfigFactory getInstance() {
		// The factory is created on the first call, which is also when the properties file is
		// read. Later calls return that same instance and its config.
		if (configFactory == null) {
			configFactory = new DIANAConfigFactory();
		}
		return configFactory;
	}
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="getConfig()">
	/**
	 * Returns an instance of DIANAConfig.
	 *
	 * @return instance of DIANAConfig
	 */
	public DIANAConfig getConfig() {
		return config;
	}
	//</editor-fold>
	
}
