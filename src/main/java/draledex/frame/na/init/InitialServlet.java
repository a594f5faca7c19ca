/*
 * Servlet init hook that copies the application.resource.root.path init parameter into the
 * application.resource.root system property and echoes the value to standard output.
 */
package draledex.frame.na.init;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;

public class InitialServlet extends HttpServlet  {
	private static final long serialVersionUID = -7703440122250383476L;
	
	public void init(ServletConfig config) {
		System.out.println("___________[ InitialServlet.init() start. ]____________");
		
		// 실행 경로 설정
		System.out.println("application.resource.root.path : " + config.getInitParameter("application.resource.root.path" ));
		// A missing init parameter passes null here, which Properties rejects with
		// NullPointerException.
		System.getProperties().setProperty("application.resource.root", config.getInitParameter("application.resource.root.path"));
		
		System.out.println("___________[ InitialServlet.init() end.   ]____________");
		destroy();
		return;
	}
}
