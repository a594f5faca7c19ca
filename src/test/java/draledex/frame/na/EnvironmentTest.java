package draledex.frame.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import draledex.frame.na.db.QueryExecutor;

public class EnvironmentTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void getConnectionFindsDataSourceAndCloseConnectionClosesIt() throws Exception {
		Connection connection = Environment.getConnection("na.bill");
		assertEquals("1", QueryExecutor.executeQuery("SELECT 1 AS ONE", new String[0], connection).getRow(0).getColumnValue("ONE"));
		Environment.closeConnection(connection);
		assertTrue(connection.isClosed());
		Environment.closeConnection(connection);
		Environment.closeConnection(null);
	}

	@Test
	public void getConnectionFailsForUnknownDataSource() {
		try {
			Environment.getConnection("no.such");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("no.such"));
		}
	}
}
