/*
 * Drives ServiceRouter through GET requests to the embedded web app, naming the task class and
 * task type in APPCONTEXT as class:type, optionally followed by response type and task id. The
 * nested classes play the tasks: one echoes a parameter, one inserts into ADM_SCRIPT_KEY through
 * the container DataSource so type 1's commit and rollback can be seen, and one is no task at all.
 * The last test runs the BaseScript task and evaluates the returned script in Rhino.
 */
package draledex.frame.na.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import draledex.frame.na.AbstractTask;
import draledex.frame.na.Environment;
import draledex.frame.na.TestApp;
import draledex.frame.na.db.QueryExecutor;

public class ServiceRouterTest {

	/** Writes back the request's "msg" parameter. */
	public static class Echo extends AbstractTask {
		public void performTask(AppContext appContext) {
			try {
				// Writes to the servlet response, so the GET body is exactly this text.
				appContext.getResponse().getWriter().write("echo:" + appContext.getRequest().getParameter("msg"));
			} catch (IOException e) {
				// performTask declares no checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
		}
	}

	/** Inserts a key through the container's DataSource, then fails when asked to. */
	public static class InsertKey extends AbstractTask {
		public void performTask(AppContext appContext) {
			try {
				Connection connection = Environment.getConnection("na.bill");
				// The key comes from the request so each call inserts its own row; SCRIPT_ID is
				// fixed.
				QueryExecutor.executeUpdate("INSERT INTO ADM_SCRIPT_KEY (SCRIPT_KEY, SCRIPT_ID) VALUES(?,?)",
						new String[] {appContext.getRequest().getParameter("key"), "tx"}, connection);
				Environment.closeConnection(connection);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Fails after the insert, so under type 1 the container must roll the insert back.
			if (appContext.getRequest().getParameter("fail") != null) {
				throw new IllegalStateException("task failed after its insert");
			}
		}
	}

	/** Not a task: its static initializer marks that it ran. */
	public static class NotATask {
		static {
			// The web app runs in this JVM with parent loader priority, so the test can see this
			// property.
			System.setProperty("servicerouter.notatask", "initialized");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Test
	public void typeZeroRunsTaskWithRequestAndResponse() throws Exception {
		// The second call adds the optional response type and task id fields, which must not
		// change the output.
		assertEquals("echo:hi", TestApp.get("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.route.ServiceRouterTest$Echo:0&msg=hi"));
		assertEquals("echo:x", TestApp.get("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.route.ServiceRouterTest$Echo:0:XML:T1&msg=x"));
	}

	@Test
	public void typeOneCommitsTaskWorkAndRollsBackOnFailure() throws Exception {
		// A fresh 24-digit key per call, so rows from other calls or runs are not counted.
		String committed = Environment.milliDateRandomKey();
		TestApp.get("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.route.ServiceRouterTest$InsertKey:1&key=" + committed);
		assertEquals(1, TestApp.scriptKeyRows(committed));

		String failed = Environment.milliDateRandomKey();
		// The thrown exception reaches the client as status 500, and the row inserted before it is
		// gone.
		assertEquals(500, TestApp.status("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.route.ServiceRouterTest$InsertKey:1&fail=1&key=" + failed));
		assertEquals(0, TestApp.scriptKeyRows(failed));
	}

	@Test
	public void classThatIsNotATaskIsNotInitialized() throws Exception {
		TestApp.get("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.route.ServiceRouterTest$NotATask:0");
		TestApp.get("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.route.ServiceRouterTest$NotATask:1");
		// The property stays unset only if neither type runs the class's static initializer.
		assertNull(System.getProperty("servicerouter.notatask"));
	}

	@Test
	public void baseScriptReturnsXmlHttpControlByBothTypes() throws Exception {
		String script = TestApp.get("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.script.BaseScript:0");
		assertTrue(script.contains("function XMLHTTPControl()"));
		assertTrue(TestApp.get("/ebill/servlet/ServiceRouter?APPCONTEXT=draledex.frame.na.script.BaseScript:1").contains("function XMLHTTPControl()"));

		// Rhino evaluates the script outside a browser to check XMLHTTPControl's parameter
		// encoding.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			cx.evaluateString(scope, script, "BaseScript", 1, null);
			Object body = cx.evaluateString(scope, "var c = new XMLHTTPControl(); c.addParameter('a', 'x y'); c.addParameter('b', '1+2&c=3'); c.convertParameters()", "body", 1, null);
			// The space becomes %20 and +, & and = are percent-encoded, so a value cannot split
			// into extra parameters; pairs join with & in the order added.
			assertEquals("a=x%20y&b=1%2B2%26c%3D3", Context.toString(body));
		} finally {
			Context.exit();
		}
	}
}
