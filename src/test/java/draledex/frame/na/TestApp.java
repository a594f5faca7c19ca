package draledex.frame.na;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import draledex.frame.na.db.QueryExecutor;

/**
 * Runs the web app from src/main/webapp (its web.xml) in an embedded Jetty, once per test JVM.
 * Its InitialServlet sets application.resource.root before any test touches Environment or Log.
 */
public class TestApp {
	public static final File PROPERTIES = new File("src/main/resource-root/conf/application.properties");
	private static LocalConnector connector;
	private static long stamp = System.currentTimeMillis();

	public static synchronized void start() throws Exception {
		if (connector != null) {
			return;
		}
		Server server = new Server();
		connector = new LocalConnector(server);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/ebill");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	/** The body of a GET request to the web app, e.g. get("/ebill/servlet/ScriptLoader?key=1"). */
	public static String get(String uri) throws Exception {
		String raw = connector.getResponse("GET " + uri + " HTTP/1.0\r\n\r\n", 60, TimeUnit.SECONDS);
		return raw.substring(raw.indexOf("\r\n\r\n") + 4);
	}

	/** The status code of a GET request to the web app. */
	public static int status(String uri) throws Exception {
		String raw = connector.getResponse("GET " + uri + " HTTP/1.0\r\n\r\n", 60, TimeUnit.SECONDS);
		return Integer.parseInt(raw.substring(9, 12));
	}

	/** How many ADM_SCRIPT_KEY rows hold the key. */
	public static int scriptKeyRows(String key) throws Exception {
		Connection connection = Environment.getConnection("na.bill");
		try {
			return QueryExecutor.executeQuery("SELECT SCRIPT_ID FROM ADM_SCRIPT_KEY WHERE SCRIPT_KEY = ?",
					new String[] {key}, connection).getRowCount();
		} finally {
			Environment.closeConnection(connection);
		}
	}

	/** Replaces text in application.properties and moves its modification time on. */
	public static void editProperties(String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(PROPERTIES.toPath()), StandardCharsets.ISO_8859_1);
		Files.write(PROPERTIES.toPath(), text.replace(from, to).getBytes(StandardCharsets.ISO_8859_1));
		stamp += 1000;
		PROPERTIES.setLastModified(stamp);
	}
}
