/*
 * Checks Environment against the web app that TestApp starts once per JVM: connections to the
 * na.bill DataSource, SQL read from files under the resource root, properties reloaded after
 * application.properties changes, the 24-digit key, request dumps and menu paths. Requests are
 * dynamic proxies, so no container request object is needed.
 */
package draledex.frame.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import draledex.frame.na.db.QueryExecutor;

public class EnvironmentTest {

	/**
	 * Must run first, because InitialServlet sets application.resource.root, which getSQL and the
	 * SQL test both read.
	 */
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
		// Closing twice and closing null both return without throwing, so callers can close in
		// finally blocks without checks.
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

	/** A request with the given URI whose parameters and headers are both the given values. */
	private static HttpServletRequest request(String uri, Map<String, String> values) {
		return (HttpServletRequest) Proxy.newProxyInstance(EnvironmentTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getRequestURI": return uri;
						case "getParameterNames":
						case "getHeaderNames": return Collections.enumeration(values.keySet());
						// Any other method is answered as a one-argument lookup, so
						// getParameter("a") and getHeader("a") both return "1".
						default: return values.get(args[0]);
					}
				});
	}

	@Test
	public void getSqlReadsDottedIdFromSqlFolder() throws Exception {
		// The id envtest.query maps to sql/envtest/query.sql: dots become folder separators.
		File dir = new File(System.getProperty("application.resource.root"), "sql/envtest");
		dir.mkdirs();
		File file = new File(dir, "query.sql");
		try {
			Files.write(file.toPath(), "SELECT 1\nFROM DUAL\n".getBytes());
			// Written with LF endings and read back with CRLF; a trailing .sql in the id is also
			// accepted, and a missing file gives an empty string instead of an exception.
			assertEquals("SELECT 1\r\nFROM DUAL\r\n", Environment.getSQL("envtest.query"));
			assertEquals("SELECT 1\r\nFROM DUAL\r\n", Environment.getSQL("envtest.query.sql"));
			assertEquals("", Environment.getSQL("envtest.missing"));
		} finally {
			file.delete();
			dir.delete();
		}
	}

	@Test
	public void getPropertyPicksUpChangedFile() throws Exception {
		assertEquals(null, Environment.getProperty("envtest.added"));
		try {
			// editProperties moves the modification time forward a second, which is how
			// Environment notices the change; the finally restores the file for other tests.
			TestApp.editProperties("log.level=ERROR\n", "log.level=ERROR\nenvtest.added=yes\n");
			assertEquals("yes", Environment.getProperty("envtest.added"));
		} finally {
			TestApp.editProperties("log.level=ERROR\nenvtest.added=yes\n", "log.level=ERROR\n");
		}
	}

	@Test
	public void milliDateRandomKeyIsTodayAndSevenRandomDigits() {
		String key = Environment.milliDateRandomKey();
		assertTrue(key, key.matches("\\d{24}"));
		assertTrue(key, key.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));
	}

	@Test
	public void requestValuesAreListedBetweenUriLines() {
		// A TreeMap keeps the names in the order a, b, so the dump lines have a fixed order.
		Map<String, String> values = new TreeMap<>();
		values.put("a", "1");
		values.put("b", "2");
		// Each dump opens with a line holding the URI, has one "name : value" line per entry, and
		// closes with an end line naming the URI again.
		assertEquals("__params /ebill/x __\r\na : 1\r\nb : 2\r\n__end of /ebill/x params__\r\n",
				Environment.getStringParametersValues(request("/ebill/x", values)));
		assertEquals("__headers /ebill/x __\r\na : 1\r\nb : 2\r\n__end of /ebill/x headers__\r\n",
				Environment.getStringHeaderValues(request("/ebill/x", values)));
	}

	@Test
	public void getMenuPathJoinsHeadfixAndConfiguredUri() {
		// A URI with a configured menu entry gives its path; an unknown URI gives an empty string.
		assertEquals("[Home]Service Router", Environment.getMenuPath(request("/ebill/servlet/ServiceRouter", new TreeMap<>())));
		assertEquals("", Environment.getMenuPath(request("/ebill/unknown", new TreeMap<>())));
	}
}
