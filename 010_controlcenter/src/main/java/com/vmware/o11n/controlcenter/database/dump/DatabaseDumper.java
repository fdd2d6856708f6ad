/*
 * Contract for exporting a database as a gzip stream and importing one back, with connection
 * settings given through setters before either call and default export options set by configure.
 */
package com.vmware.o11n.controlcenter.database.dump;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DatabaseDumper {
	/**
	 * Dump the database, gzipped, to the given stream
	 */
	void exportDatabase(ExportOptions options, OutputStream out) throws IOException;

	void importDatabase(InputStream in) throws IOException;

	void setHost(String host);

	void setPort(int port);

	void setUsername(String username);

	void setPassword(String password);

	void setDatabaseName(String dbName);

	String generateDumpFileName();

	void configure(ExportOptions exportOptions);
}
