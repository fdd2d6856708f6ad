/*
 * Creates, loads and saves Commons Configuration properties objects that share one setup, and
 * converts ConfigurationException to IOException.
 */
package com.vmware.o11n.controlcenter.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.InvariantReloadingStrategy;

public class StructuredProperties {
	public static Configuration loadFromFile(File f) throws IOException {
		PropertiesConfiguration cfg = new PropertiesConfiguration();
		// With delimiter parsing off, a value such as a,b stays one string; includes are not
		// followed, the file is never reloaded, and text is read as US-ASCII.
		cfg.setDelimiterParsingDisabled(true);
		cfg.setIncludesAllowed(false);
		cfg.setReloadingStrategy(new InvariantReloadingStrategy());
		cfg.setEncoding("US-ASCII");
		try {
			cfg.load(f);
		} catch (ConfigurationException e) {
			throw new IOException(e);
		}
		return cfg;
	}

	public static Configuration empty() {
		PropertiesConfiguration cfg = new PropertiesConfiguration();
		cfg.setDelimiterParsingDisabled(true);
		cfg.setIncludesAllowed(false);
		cfg.setReloadingStrategy(new InvariantReloadingStrategy());
		cfg.setEncoding("US-ASCII");
		return cfg;
	}

	public static void storeToFile(Configuration cfg, File f) throws IOException {
		// cfg must be a PropertiesConfiguration, or the cast throws ClassCastException.
		try {
			((PropertiesConfiguration)cfg).save(f);
		} catch (ConfigurationException e) {
			throw new IOException(e);
		}
	}
}
