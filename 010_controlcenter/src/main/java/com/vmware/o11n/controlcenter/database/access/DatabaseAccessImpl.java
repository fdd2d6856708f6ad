/*
 * Hands out beans from a Spring context built from a persistence XML on the classpath, with
 * database settings read from the properties file that Configuration supplies. The context is
 * built on first use and rebuilt whenever that file's modification time is newer than at the last
 * load, so edits take effect on the next call. An encoded password, if present, is decrypted into
 * database.password before the context refreshes. Transactions run through the context's
 * TransactionWrapper bean.
 */
package com.vmware.o11n.controlcenter.database.access;

import ch.dunes.util.EncryptHelper;

import com.vmware.o11n.controlcenter.config.Configuration;
import com.vmware.o11n.controlcenter.edit.PropertiesEditor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

public class DatabaseAccessImpl implements DatabaseAccess {

	private static final String CONFIG_LOCATION = "com/vmware/o11n/controlcenter/persistence.xml";
	@Autowired
	private Configuration configuration;

	/**
	 * Modification time of the properties file as read when the current context was built,
	 * compared against the file on each call.
	 */
	private long lastAccessed;
	private ApplicationContext applicationContext;

	@Override
	public <T> T getBean(Class<T> beanType) {
		try {
			// Any bean lookup may first trigger a full reload of the context, so the returned bean
			// can differ from one returned before the file changed.
			return getApplicationContext().getBean(beanType);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read DB config", e);
		}
	}

	/**
	 * Synchronized so concurrent callers cannot build two contexts at once or read the field while
	 * a reload is replacing it.
	 */
	private synchronized ApplicationContext getApplicationContext() throws IOException {
		if (needsReloading()) {
			load();
		}

		return applicationContext;
	}

	private boolean needsReloading() {
		if (applicationContext == null) {
			return true;
		} else {
			final File file = configuration.getVmoPropertiesFile();
			final long current = file.lastModified();
			if (current > lastAccessed) {
				return true;
			}
		}
		return false;
	}

	private void load() throws IOException {
		final File file = configuration.getVmoPropertiesFile();
		// The time is recorded before the file is read, so an edit landing during the load still
		// looks newer and triggers another reload.
		lastAccessed = file.lastModified();
		final org.apache.commons.configuration.Configuration props = new PropertiesEditor(file).getConfiguration();
		final String encodedPassword = props.getString("encoded.vco.db.password");
		if (encodedPassword != null) {
			props.setProperty("database.password", EncryptHelper.decrypt(encodedPassword));
		}
		closeCurrentContext();
		// Cleared so that if building the new context throws, the next call sees null and tries
		// again instead of using a closed context.
		applicationContext = null;
		// Created without refreshing so the property source below can be added before any bean
		// definition resolves its placeholders.
		final ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(new String[]{CONFIG_LOCATION}, false);
		final ConfigurableEnvironment env = ctx.getEnvironment();
		// Added last, so sources already in the environment, such as system properties and
		// environment variables, take precedence over the file's values.
		env.getPropertySources().addLast(new PropertySource<org.apache.commons.configuration.Configuration>("vco",
		                                                                                                    props) {

			@Override
			public Object getProperty(String name) {
				return getSource().getProperty(name);
			}
		});
		ctx.refresh();
		applicationContext = ctx;
	}

	private void closeCurrentContext() {
		if (applicationContext != null) {
			// Failures while closing the old context are swallowed so they cannot block loading
			// the new one.
			try {
				((ConfigurableApplicationContext) applicationContext).close();
			} catch (Throwable ignored) {
			}
		}
	}

	@Override
	public <T> T doInTransaction(Callable<T> runnable) throws Exception {
		return getBean(TransactionWrapper.class).doInTransaction(runnable);
	}
}
