/*
 * Holds one database connection setting and converts it to and from a JDBC URL. The provider
 * selects the JDBC driver and Hibernate dialect through two static tables. setJdbcUrl parses a URL
 * into host, port, database name and provider, and getJdbcUrl builds a URL back from those fields.
 */
package com.vmware.o11n.controlcenter.database;

import com.vmware.o11n.controlcenter.util.Cloner;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class DatabaseConfig implements Cloneable {
	public static enum Provider {ORACLE, SQL_SERVER, POSTGRES, EMBEDDED};
	/**
	 * Both tables are filled once in the static block and only read afterwards, by setProvider and
	 * getDialect.
	 */
	private static Map<Provider, String> driverMapping = new HashMap<Provider, String>();
	private static Map<Provider, String> dialectMapping = new HashMap<Provider, String>();
	static {
		driverMapping.put(Provider.ORACLE, "oracle.jdbc.driver.OracleDriver");
		driverMapping.put(Provider.SQL_SERVER, "net.sourceforge.jtds.jdbc.Driver");
		driverMapping.put(Provider.POSTGRES, "org.postgresql.Driver");
		driverMapping.put(Provider.EMBEDDED, "org.hsqldb.jdbcDriver");
		
		dialectMapping.put(Provider.ORACLE, "org.hibernate.dialect.Oracle10gDialect");
		dialectMapping.put(Provider.SQL_SERVER, "org.hibernate.dialect.SQLServerDialect");
		dialectMapping.put(Provider.POSTGRES, "org.hibernate.dialect.PostgreSQLDialect");
		dialectMapping.put(Provider.EMBEDDED, "org.hibernate.dialect.HSQLDialect");
		
	}

	private Provider provider;
	private String username;
	private String password;
	private String host;
	/**
	 * Set only through setProvider, so it always follows the provider and has no setter of its
	 * own.
	 */
	private String driver;
	private String databaseName;
	private int port;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String passwird) {
		this.password = passwird;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String dbHost) {
		this.host = dbHost;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int dbPort) {
		this.port = dbPort;
	}
	
	@Override
	public DatabaseConfig clone() {
		return Cloner.clone(this);
	}
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	
	public String getJdbcUrl() {
		switch (provider) {
		case POSTGRES:
			return "jdbc:postgresql://"+host+":"+port+"/"+databaseName;
		case ORACLE:
			return "jdbc:oracle:thin:@//"+host+":"+port+"/"+databaseName;
		case EMBEDDED:
			// The embedded URL is fixed and ignores host, port and database name.
			return "jdbc:hsqldb:file:../../app-server/data/internal.hsqldb;shutdown=false;hsqldb.lock_file=false;hsqldb.write_delay=false;shutdown=true;hsqldb.applog=1";
		case SQL_SERVER:
			return "jdbc:jtds:sqlserver://"+host+":"+port+"/"+databaseName;
		default:
			return "???";
		}
	}
	public String getDialect() {
		return dialectMapping.get(provider);
	}
	
	public Provider getProvider() {
		return provider;
	}
	public void setProvider(Provider provider) {
		this.provider = provider;
		this.driver = driverMapping.get(provider);
	}
	
	public void setJdbcUrl(String url) {
		if (url == null) {
			return;
		}
		// Any URL containing "oracle:" only sets the provider; host, port and database name keep
		// their earlier values.
		if (url.indexOf("oracle:") >= 0) {
			setProvider(Provider.ORACLE);
			return;
		}
		if (url.length() < 5) {
			return;
		}
		// strip the leading "jdbc:"
		url = url.substring(5);
		int idx = url.indexOf("//");
		// When "//" is absent or at the very start, the whole remainder is parsed as a URI, and
		// its own scheme becomes the protocol.
		URI uri = URI.create(idx > 0 ? url.substring(idx) : url);
		this.host = uri.getHost();
		// URI reports -1 when the URL gives no port.
		this.port = uri.getPort();
		this.databaseName = uri.getPath();
		if (this.databaseName != null && this.databaseName.startsWith("/")) {
			this.databaseName = this.databaseName.substring(1);
		}
		String proto = idx > 0 ? url.substring(0, idx) : uri.getScheme();
		if (proto.contains("postgres")) {
			setProvider(Provider.POSTGRES);
		} else if (proto.contains("oracle")) {
			setProvider(Provider.ORACLE);
		} else if (proto.contains("jtds")) {
			setProvider(Provider.SQL_SERVER);
		} else if (proto.contains("hsqldb")) {
			setProvider(Provider.EMBEDDED);
		}
	}
	
	public String getDriver() {
		return driver;
	}
	
}
