/*
 * Loads the properties file named by the injected Configuration into a new PropertiesEditor on
 * each call. Reading starts from defaults (safe mode off, queue 10000, 300 executors) and
 * overrides each with the file's value when present, so a read error returns the defaults
 * unchanged. Writing sets all three properties and saves with a backup.
 */
package com.vmware.o11n.controlcenter.server.startup;

import com.vmware.o11n.controlcenter.config.Configuration;
import com.vmware.o11n.controlcenter.edit.PropertiesEditor;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Maps StartupOptions onto three properties of the vmo properties file. IOExceptions are logged;
 * apply also throws them on, unchecked.
 */
public class StartupOptionsSerivceImpl implements StartupOptionsSerivce {

	private static final int DEFAULT_QUEUE_SIZE = 10000;

	private static final Logger log = LoggerFactory.getLogger(StartupOptionsSerivceImpl.class);

	private static final int DEFAULT_POOL_SIZE = 300;

	public static final String DUNES_SAFE_MODE = "ch.dunes.safe-mode";

	private static final String WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE_PROPERTY = "com.vmware.vco.workflow-engine.executors-max-queue-size";

	private static final String WORKFLOW_EXECUTORS_COUNT_PROPERTY = "com.vmware.vco.workflow-engine.executors-count";

	/**
	 * Injected by Spring; the properties file path comes from it, so it must be set before either
	 * public method is called.
	 */
	@Autowired
	private Configuration configuration;

	@Override
	public StartupOptions getStartupOptions() {
		StartupOptions res = defaultOptions();
		try {
			PropertiesEditor editor = editor();
			parse(res, editor.getConfiguration());
		} catch (IOException e) {
			log.error("cannot parse StartupOptions", e);
		}

		return res;
	}

	private void parse(StartupOptions res, org.apache.commons.configuration.Configuration cfg) {

		// Each getter falls back to its default when the key is absent; a file with only
		// executors-count set to 50 gives queue 10000 and 50 executors.
		res.setSafeModeEnabled(cfg.getBoolean(DUNES_SAFE_MODE, false));
		res.setQueueSize(cfg.getInt(WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE_PROPERTY, DEFAULT_QUEUE_SIZE));
		res.setWorkflowExecutorsCount(cfg.getInt(WORKFLOW_EXECUTORS_COUNT_PROPERTY, DEFAULT_POOL_SIZE));

	}

	private PropertiesEditor editor() throws IOException {
		return new PropertiesEditor(configuration.getVmoPropertiesFile());
	}

	private StartupOptions defaultOptions() {
		StartupOptions res = new StartupOptions();
		res.setQueueSize(DEFAULT_QUEUE_SIZE);
		res.setWorkflowExecutorsCount(DEFAULT_POOL_SIZE);
		return res;
	}

	@Override
	public void apply(StartupOptions options) {
		try {
			PropertiesEditor editor = editor();
			apply(options, editor.getConfiguration());
			// Properties set above reach disk only here. An IOException is logged and thrown on.
			editor.backupAndSave();

		} catch (IOException e) {
			log.error("cannot save StartupOptions", e);
			throw new UncheckedIOException(e);
		}
	}

	private void apply(StartupOptions options, org.apache.commons.configuration.Configuration cfg) {
		// All three properties are written each time, even when they equal the defaults, so the
		// file ends up holding explicit values.
		cfg.setProperty(WORKFLOW_EXECUTORS_COUNT_PROPERTY, options.getWorkflowExecutorsCount());
		cfg.setProperty(WORKFLOW_EXECUTORS_MAX_QUEUE_SIZE_PROPERTY, options.getQueueSize());

		cfg.setProperty(DUNES_SAFE_MODE, options.isSafeModeEnabled());
	}
}
