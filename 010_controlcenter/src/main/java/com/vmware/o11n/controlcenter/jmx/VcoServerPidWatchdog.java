/*
 * Polls the configured pid file on one thread, 2 seconds after startup and then every 10 seconds.
 * Whenever the file's modification time moves past the last one seen, its contents go to the JMX
 * provider. lastChangeTimestamp starts at 0, so the first existing file is read on the first
 * check.
 */
package com.vmware.o11n.controlcenter.jmx;

import com.vmware.o11n.controlcenter.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class VcoServerPidWatchdog implements InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(VcoServerPidWatchdog.class);

	@Autowired
	private JmxConnectionProvider provider;

	@Autowired
	private Configuration configuration;

	private long lastChangeTimestamp;

	private ScheduledExecutorService pool;

	private void changeDetected() {
		File pidFile = configuration.getServerPidFile();
		if (pidFile != null) {
			// A missing file reports 0 and is skipped. The timestamp is stored before parsing, so
			// bad contents are not retried until the file changes again.
			if (pidFile.lastModified() > lastChangeTimestamp) {
				this.lastChangeTimestamp = pidFile.lastModified();

				try {
					// chomp removes a trailing line break, so "1234\n" parses as 1234.
					provider.setVcoServerPid(Integer.parseInt(StringUtils.chomp(IOUtils.toString(pidFile.toURI()))));
				} catch (NumberFormatException e) {
					log.error("error reading server pid file", e);
				} catch (IOException e) {
					log.error("error reading server pid file", e);
				}
			}
		} else {
			log.info("no pid file configured?");
		}
	}

	public void afterPropertiesSet() throws Exception {
		pool = Executors.newScheduledThreadPool(1);

		pool.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				changeDetected();
			}
		}, 2, 10, TimeUnit.SECONDS);
	}

	public void destroy() throws Exception {
		// shutdown stops further scheduled checks.
		pool.shutdown();
	}

}
