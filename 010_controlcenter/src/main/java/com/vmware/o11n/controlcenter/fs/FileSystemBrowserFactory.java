/*
 * A Spring factory that builds one shared FileSystemBrowser after injection and registers each
 * configured browsable directory as a root under its configuration key. getObject returns null
 * until afterPropertiesSet has run.
 */
package com.vmware.o11n.controlcenter.fs;

import com.vmware.o11n.controlcenter.config.Configuration;
import com.vmware.o11n.controlcenter.init.LogSettingLoaderListener;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class FileSystemBrowserFactory implements FactoryBean<FileSystemBrowser>, InitializingBean {
	private static Logger log = LoggerFactory.getLogger(LogSettingLoaderListener.class);

	@Autowired
	private Configuration configuration;

	private FileSystemBrowser fs;

	@Override
	public FileSystemBrowser getObject() throws Exception {
		return fs;
	}

	public Class<?> getObjectType() {
		return FileSystemBrowser.class;
	}

	public boolean isSingleton() {
		return true;
	}

	public void afterPropertiesSet() throws Exception {
		this.fs = new FileSystemBrowser();
		Map<String, File> browsableDirs = configuration.getBrowsableDirs();
		for (String k : browsableDirs.keySet()) {
			File file = browsableDirs.get(k);
			// Checking here keeps a missing or non-directory entry from reaching addRoot's
			// IllegalArgumentException and aborting startup; it is logged and skipped.
			if (file.isDirectory()) {
				fs.addRoot(k, file);
			} else {
				log.info("Path does not exists or not a directory: {}", file.getAbsolutePath());
			}
		}
	}
}
