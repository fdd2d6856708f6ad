/*
 * Opens a JDBC connection from the driver class, URL, user and password held in a
 * DatasourceInformation. connect() gets the connection from newConnectionFromDriver, records its
 * original auto-commit flag through setAutoCommit, then turns auto-commit off. It also stores the
 * connection's class in a static field shared by all instances.
 */
package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.naming.ConfigurationException;

public class DatasourceConnectionFromXmlFile extends DatasourceConnection
{
	private final DatasourceInformation dsInfo;

	/**
	 * Volatile so a class stored by one thread's connect() is seen by other threads; stays null
	 * until a connection succeeds.
	 */
	private static volatile Class<?> lastConnectionClass;

	public DatasourceConnectionFromXmlFile(DatasourceInformation dsInfo)
	{
		this.dsInfo = dsInfo;
	}

	/******************************************************************************************************************************
	 *  Methods
	 ******************************************************************************************************************************/

	@Override
	public Connection connect() throws Exception 
	{
		Connection con = newConnectionFromDriver();
		if( con != null )
		{
			// The driver's flag must be read here, before the next line forces it to false.
			setAutoCommit(con.getAutoCommit());
			con.setAutoCommit(false);
			
			lastConnectionClass = con.getClass();
		}
		return con;
	}

	private Connection newConnectionFromDriver() throws Exception 
	{
		// Only driver and URL are required; user and password are passed on even when null.
		if( dsInfo.getDriver() == null || dsInfo.getUrl() == null )
			throw new ConfigurationException("Missing/incomplete datasource configuration.");

		// Load the driver and get a database connection
		try 
		{
			// Loading the driver class runs its static initializer, the usual way a JDBC driver
			// registers itself with DriverManager before getConnection.
			Class.forName(dsInfo.getDriver()).newInstance();
			return DriverManager.getConnection(dsInfo.getUrl(), dsInfo.getUser(), dsInfo.getPassword());
		}
		catch( ClassNotFoundException ex ) // pass on
		{
			throw ex;
		}
		catch( Exception ex ) 
		{
			throw ex;
		}
	}

	public static Class<?> getLastConnectionClass() 
	{
		return lastConnectionClass;
	}

	@Override
	protected boolean isCheckpointNeeded() 
	{
		return DatasourceConnectionUtil.isCheckpointForDatabaseNeeded(dsInfo.getDriver());
	}
}
