/*
 * Checks that starting the web app makes InitialServlet set application.resource.root from its
 * init parameter.
 */
package draledex.frame.na.init;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import draledex.frame.na.TestApp;

public class InitialServletTest {

	@Test
	public void startSetsResourceRootFromInitParam() throws Exception {
		TestApp.start();
		assertEquals("src/main/resource-root", System.getProperty("application.resource.root"));
	}
}
