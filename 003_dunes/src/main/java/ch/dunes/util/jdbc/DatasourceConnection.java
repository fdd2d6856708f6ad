package ch.dunes.util.jdbc;

import java.sql.Connection;

/**
 * A way to open a JDBC connection; remembers the connection's own auto-commit setting.
 */
public abstract class DatasourceConnection
{
	private boolean autoCommit;

	public abstract Connection connect() throws Exception;

	/**
	 * True when the database must be told to write a checkpoint (embedded databases).
	 */
	protected abstract boolean isCheckpointNeeded();

	protected void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit = autoCommit;
	}
}
