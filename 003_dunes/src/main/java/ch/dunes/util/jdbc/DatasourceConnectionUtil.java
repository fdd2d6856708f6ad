package ch.dunes.util.jdbc;

public class DatasourceConnectionUtil
{
	/**
	 * HSQLDB keeps its data in memory and files and needs an explicit CHECKPOINT; server databases
	 * do not.
	 */
	public static boolean isCheckpointForDatabaseNeeded(String driver)
	{
		return driver != null && driver.startsWith("org.hsqldb.");
	}
}
