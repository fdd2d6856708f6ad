/*
 * Checks DatasourceConnectionFromXmlFile against an in-memory H2 database. The connection it opens
 * has auto-commit off, the checkpoint flag follows the driver, and a missing URL, a missing driver
 * or an unknown driver class each fail with their own exception.
 */
package ch.dunes.util.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.ConfigurationException;

import org.junit.jupiter.api.Test;

class DatasourceConnectionFromXmlFileTest {

	private static final String H2 = "org.h2.Driver";

	@Test
	void connectsThroughTheDriverWithAutoCommitOff() throws Exception {
		DatasourceConnectionFromXmlFile ds = new DatasourceConnectionFromXmlFile(
				new DatasourceInformation(H2, "jdbc:h2:mem:dunes;DB_CLOSE_DELAY=-1", "sa", ""));
		Connection con = ds.connect();
		try {
			assertFalse(con.getAutoCommit());
			con.createStatement().execute("CREATE TABLE t(id INT)");
			PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?)");
			insert.setInt(1, 1);
			insert.execute();
			con.rollback();
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t");
			rs.next();
			// The row is gone after the rollback, which shows the insert was not auto-committed.
			assertEquals(0, rs.getInt(1));
			// The static last connection class must be the class of this connection.
			assertEquals(con.getClass(), DatasourceConnectionFromXmlFile.getLastConnectionClass());
		} finally {
			con.close();
		}
		assertFalse(ds.isCheckpointNeeded());
		// An HSQLDB driver needs a checkpoint, while H2 does not.
		assertTrue(new DatasourceConnectionFromXmlFile(new DatasourceInformation("org.hsqldb.jdbc.JDBCDriver",
				"jdbc:hsqldb:mem:x", "sa", "")).isCheckpointNeeded());
	}

	@Test
	void incompleteOrUnknownDriverConfigurationFails() {
		// A missing URL or driver fails as a configuration error, and an unknown driver class
		// fails when it is loaded.
		assertThrows(ConfigurationException.class,
				() -> new DatasourceConnectionFromXmlFile(new DatasourceInformation(H2, null, "sa", "")).connect());
		assertThrows(ConfigurationException.class,
				() -> new DatasourceConnectionFromXmlFile(new DatasourceInformation(null, "jdbc:h2:mem:x", "sa", "")).connect());
		assertThrows(ClassNotFoundException.class, () -> new DatasourceConnectionFromXmlFile(
				new DatasourceInformation("no.such.Driver", "jdbc:none:x", "sa", "")).connect());
	}
}
