/*
 * Holds the driver class name, JDBC URL, user and password of one datasource; all four are final
 * and set once by the constructor without any checks, so any of them may be null.
 */
package ch.dunes.util.jdbc;

/**
 * JDBC driver class, URL and credentials of a datasource.
 */
public class DatasourceInformation
{
	private final String driver;
	private final String url;
	private final String user;
	private final String password;

	public DatasourceInformation(String driver, String url, String user, String password)
	{
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDriver()
	{
		return driver;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}
}
