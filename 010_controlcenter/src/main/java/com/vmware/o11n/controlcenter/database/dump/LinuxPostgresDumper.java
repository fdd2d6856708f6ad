/*
 * Exports and imports a PostgreSQL database by running the pg_dump and psql command-line tools as
 * child processes. Connection settings come from the setters; an empty host falls back to
 * localhost and a port of zero or less to 5432. Export streams pg_dump's SQL output through gzip
 * into the caller's stream, leaving out token and log event tables unless the options ask for
 * them. Import gunzips the caller's stream into psql's standard input, and a non-zero exit code
 * from either tool becomes an IOException.
 */
package com.vmware.o11n.controlcenter.database.dump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class LinuxPostgresDumper implements DatabaseDumper {

	private String host;
	private int port;
	private String username;
	private String password;
	private String dbName;
	/**
	 * Used when exportDatabase receives null options; configure replaces it but ignores null.
	 */
	private ExportOptions defaultExportOptions = new ExportOptions();

	@Override
	public void exportDatabase(ExportOptions options, OutputStream out) throws IOException {
		if (options == null) {
			options = defaultExportOptions;
		}
		final ProcessBuilder dumper = new ProcessBuilder();
		// The password reaches the tools only through the PGPASSWORD environment variable, and -w
		// stops them from prompting, so missing credentials end the process instead of waiting for
		// input.
		dumper.environment().put("PGPASSWORD", password);
		dumper.redirectError(ProcessBuilder.Redirect.INHERIT);
		final List<String> args = new ArrayList<>(Arrays.asList("pg_dump",
		                                                              "-U", username,
		                                                              "-w",
		                                                              "-h", normalizeHost(),
		                                                              "-p", "" + normalizePort(),
		                                                              "-E", "UTF-8",
		                                                              "-v",
		                                                              "-b",
		                                                              dbName));
		// Each skipped table appends a -T pair after the database name; with both flags false,
		// nine pairs are added, one for log events and eight for token-related tables.
		if (!options.isExportLogEvents()) {
			ignoreTable(args, "vmo_logevent");
		}
		if (!options.isExportTokens()) {
			ignoreTable(args, "vmo_workflowtoken");
			ignoreTable(args, "vmo_workflowtokencontent");
			ignoreTable(args, "vmo_subworkflowtoken");
			ignoreTable(args, "vmo_subworkflowtokencontent");
			ignoreTable(args, "vmo_workflowinput");
			ignoreTable(args, "vmo_workflowinputcontent");
			ignoreTable(args, "vmo_sessiontoken");
			ignoreTable(args, "vmo_authtoken");
		}
		dumper.command(args);
		final Process process = dumper.start();
		final GZIPOutputStream gzip = new GZIPOutputStream(out);
		// Standard output is read to its end before waiting for the exit code, so pg_dump never
		// blocks on a full pipe.
		IOUtils.copy(process.getInputStream(), gzip);
		// Closing the gzip stream writes its trailer and also closes the caller's stream.
		gzip.close();
		try {
			final int code = process.waitFor();
			if (code != 0) {
				throw new IOException("Database export failed");
			}
		} catch (InterruptedException e) {
			throw new IOException("Database export was interrupted");
		}
	}

	private void ignoreTable(List<String> args, String table) {
		args.add("-T");
		args.add(table);
	}

	private String normalizeHost() {
		if (StringUtils.isEmpty(host)) {
			return "localhost";
		}
		return host;
	}

	private int normalizePort() {
		if (port <= 0) {
			// A port that was never set stays 0 and so maps to this default.
			return 5432; //default postgres port
		}
		return port;
	}

	@Override
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public void setDatabaseName(String dbName) {
		this.dbName = dbName;
	}

	@Override
	public String generateDumpFileName() {
		// Uses the raw host field rather than normalizeHost; with dbName vco and host db1 the
		// result is vco-db-dump-vco@db1.
		return "vco-db-dump-" + dbName + "@" + host;
	}

	@Override
	public void importDatabase(InputStream in) throws IOException {
		final GZIPInputStream gzip = new GZIPInputStream(in);
		final ProcessBuilder psql = new ProcessBuilder();
		psql.environment().put("PGPASSWORD", password);
		// Standard output is discarded because only the exit code decides success.
		psql.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		psql.redirectError(ProcessBuilder.Redirect.INHERIT);
		psql.command("psql",
		             "-U", username,
		             "-w",
		             "-h", normalizeHost(),
		             "-p", "" + normalizePort(),
		             dbName);
		final Process process = psql.start();
		IOUtils.copy(gzip, process.getOutputStream());
		// Closing psql's input marks the end of the script, which lets psql finish and exit.
		process.getOutputStream().close();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		IOUtils.copy(process.getErrorStream(), bytes);
		try {
			final int code = process.waitFor();
			if (code != 0) {
				throw new IOException(new String(bytes.toByteArray()));
			}
		} catch (InterruptedException e) {
			throw new IOException("Database import was interrupted");
		}
	}

	@Override
	public void configure(ExportOptions opts) {
		if (opts != null) {
			this.defaultExportOptions = opts;
		}
	}
}
