/*
 * Wizard action for the database settings in the vmo properties file. afterPropertiesSet opens the
 * file through a PropertiesEditor and parses it into initial, which client edits never replace. It
 * makes updated a clone of initial, and update swaps in a new updated object. commit writes the
 * driver, user name, encrypted password, URL and dialect from updated into the editor's
 * configuration, then saves the file with a backup.
 */
package com.vmware.o11n.controlcenter.database;

import ch.dunes.util.EncryptHelper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.o11n.controlcenter.actions.AbstractAction;
import com.vmware.o11n.controlcenter.edit.PropertiesEditor;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.springframework.beans.factory.InitializingBean;

public class ConfigureDatabase extends AbstractAction implements InitializingBean{

	
	/**
	 * Snapshot parsed from the file; update replaces only updated, so this stays what was read.
	 */
	private DatabaseConfig initial;
	private DatabaseConfig updated;
	private DatabaseConfig.Provider[] supportedDatabases = DatabaseConfig.Provider.values();

	@JsonIgnore
	private PropertiesEditor editor;

	public DatabaseConfig getInitial() {
		return initial;
	}

	public void update(DatabaseConfig updated) {
		this.updated = updated;
		test();
	}

	public DatabaseConfig.Provider[] getSupportedDatabases() {
		return supportedDatabases;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		editor = new PropertiesEditor(getConfiguration().getVmoPropertiesFile());
		initial = parse(editor.getConfiguration());
		updated = initial.clone();
	}
	
	private DatabaseConfig parse(Configuration conf) {
		DatabaseConfig res = new DatabaseConfig();

		res.setUsername(conf.getString("database.username"));
		// The file stores the password encrypted; it is decrypted here and encrypted again in
		// modify on commit.
		res.setPassword(EncryptHelper.decrypt(conf.getString("encoded.vco.db.password")));
		// setJdbcUrl also fills host, port, database name and provider from the URL, so the driver
		// and dialect are derived rather than read from the file.
		res.setJdbcUrl(conf.getString("database.url"));

		
		return res;
	}

	@Override
	public void commit() throws IOException {
		// Changes go into the editor's in-memory configuration first; backupAndSave then writes
		// them to disk.
		modify(editor.getConfiguration());
		editor.backupAndSave();
	}

	private void modify(Configuration configuration) {
		configuration.setProperty("database.driverClassName", updated.getDriver());
		configuration.setProperty("database.username", updated.getUsername());
		configuration.setProperty("encoded.vco.db.password", EncryptHelper.encrypt(updated.getPassword()));
		configuration.setProperty("database.url", updated.getJdbcUrl());
		configuration.setProperty("database.hibernate.dialect", updated.getDialect());
	}

	public void test() {
		/* we assume all is ok */
		clearError();
	}

	public DatabaseConfig getUpdated() {
		return updated;
	}
	
}
