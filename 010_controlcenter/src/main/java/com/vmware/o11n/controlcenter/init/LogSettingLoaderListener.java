/*
 * Extends Spring's context loader so log4j is configured before the web application context
 * starts, and so the active Spring profiles are chosen before that context refreshes.
 * java.util.logging output is routed through SLF4J.
 */
package com.vmware.o11n.controlcenter.init;

import java.io.File;
import java.security.Provider;
import java.security.Security;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

public class LogSettingLoaderListener extends ContextLoaderListener {
	private static Logger log = LoggerFactory.getLogger(LogSettingLoaderListener.class);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// Logging is set up first so that messages written while super builds the context already
		// reach the configured appenders.
		initLog4j();
		super.contextInitialized(event);
	}

	@SuppressWarnings("rawtypes")
	private static void addBouncyCastleProvider() {
		try {
			Class clazz = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			if (clazz != null) {
				Provider bouncyCastleProvider = (Provider) clazz.newInstance();
				Security.addProvider(bouncyCastleProvider);
			}
		} catch (Exception e) {
			log.error("Unable to add class 'org.bouncycastle.jce.provider.BouncyCastleProvider' as a Security provider, reason : " + e.getMessage(), e);
			e.printStackTrace();
		}
	}

	private static void initLog4j() {
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();

		boolean devMode = false;
		// Tomcat sets catalina.base. Without it the run is treated as development: the property
		// points at "target" and target/logs is created.
		if (System.getProperty("catalina.base") == null) {
			System.setProperty("catalina.base", "target");
			devMode = true;

			new File("target/logs").mkdir();
		}

		DOMConfigurator.configure(LogSettingLoaderListener.class.getClassLoader().getResource("com/vmware/o11n/controlcenter/log4j.xml"));
		if (devMode) {
			// This relies on log4j.xml defining an appender named CONSOLE. In development its
			// threshold drops to INFO.
			AppenderSkeleton appender = (AppenderSkeleton) LogManager.getRootLogger().getAppender("CONSOLE");
			appender.setThreshold(Level.INFO);
		}

	}

	@Override
	protected void configureAndRefreshWebApplicationContext(ConfigurableWebApplicationContext wac, ServletContext sc) {
		ConfigurableEnvironment env = wac.getEnvironment();

		// An explicit comma-separated list takes precedence; "win,dev" activates both profiles.
		String profiles = java.lang.System.getProperty("spring.profiles.active");

		if (profiles != null) {
			env.setActiveProfiles(profiles.split(","));
		} else {
			// otherwise try to spot what we are running in
			String os = System.getProperty("os.name").toLowerCase();
			// When neither "win" nor "linux" appears in the OS name, no profile is activated here.
			if (os.indexOf("win") >= 0) {
				env.setActiveProfiles("win");
			} else if (os.indexOf("linux") >= 0) {
				// VA
				env.setActiveProfiles("va");
			}
		}

		// The profiles must be set before super refreshes the context, because refresh reads them.
		super.configureAndRefreshWebApplicationContext(wac, sc);
	}
}
