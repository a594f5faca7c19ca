/*
 * HTTP entry point that turns the APPCONTEXT request parameter into an AppContext and dispatches
 * it by task type. Type 0 loads the named AbstractTask subclass by reflection and runs it on the
 * servlet thread. Type 1 creates the same task but hands it to an EJBTXRouter bean created from a
 * JNDI home that is looked up once and cached. Failures are printed, and some also set HTTP 500.
 * GET is handled exactly as POST.
 */
package draledex.frame.na.route;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import draledex.frame.na.AbstractTask;
import draledex.frame.na.Environment;
import draledex.frame.na.ejb.EJBTXRouter;
import draledex.frame.na.ejb.EJBTXRouterHome;
import draledex.frame.na.log.Log;

public class ServiceRouter extends HttpServlet {
	private static final long serialVersionUID = 7588636760990654515L;
	
	public void doGet(HttpServletRequest req, HttpServletResponse rsp) {
		doPost(req, rsp);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse rsp) {
		try {
			// A missing APPCONTEXT parameter makes the split throw NullPointerException, and a
			// non-numeric task type makes parseInt throw. Both reach the catch below and return
			// 500.
			AppContext appContext;
			// APPCONTEXT 형식: 프로그램명:작업유형[:응답유형[:작업ID]]
			String[] rsrcContext = req.getParameter("APPCONTEXT").split(":");
			rsp.setContentType("text/html;charset=EUC-KR");
			appContext = new AppContext();
			
			// For example, "sample.ListTask:0" splits into 2 parts, setting program name
			// sample.ListTask and task type 0. A 4-part value also sets the response type and the
			// task ID. Part counts outside 2 to 4 set nothing on the AppContext, not even the
			// request and response.
			switch(rsrcContext.length) {
				case 2 : 
					appContext.setProgramName(rsrcContext[0]);
					appContext.setTaskType(Integer.parseInt(rsrcContext[1]));
					appContext.setRequest(req);
					appContext.setResponse(rsp);
					break;
				case 3 : 
					appContext.setProgramName(rsrcContext[0]);
					appContext.setTaskType(Integer.parseInt(rsrcContext[1]));
					appContext.setResponseType(rsrcContext[2]);
					appContext.setRequest(req);
					appContext.setResponse(rsp);
					break;
				case 4 : 
					appContext.setProgramName(rsrcContext[0]);
					appContext.setTaskType(Integer.parseInt(rsrcContext[1]));
					appContext.setResponseType(rsrcContext[2]);
					appContext.setTaskID(rsrcContext[3]);
					appContext.setRequest(req);
					appContext.setResponse(rsp);
					break;
			}
			
			// Only 0 (read-only, run here) and 1 (transactional, run through the EJB) are routed.
			// Any other type does nothing and leaves the response status unchanged.
			switch(appContext.getTaskType()) {
				case 0:
					this.routeReadOnly(appContext);
					break;
				case 1:
					this.routeTransaction(appContext);
					break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			rsp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Class.forName with initialize=false defers static initializers until newInstance runs them.
	 * asSubclass throws ClassCastException for a class that is not an AbstractTask; that exception
	 * is not caught here and becomes a 500 in doPost. Instantiation and access failures are only
	 * printed.
	 */
	private void routeReadOnly(AppContext appCtx) {
		try {
			AbstractTask task = Class.forName(appCtx.getProgramName(), false, ServiceRouter.class.getClassLoader()).asSubclass(AbstractTask.class).newInstance();
			task.performTask(appCtx);
		} catch (ClassNotFoundException ce) {
			ce.printStackTrace();
			appCtx.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (InstantiationException ie) {
			ie.printStackTrace();
		} catch (IllegalAccessException ae) {
			ae.printStackTrace();
		}
	}
	
	/**
	 * The bean is created before the task class is loaded. Exceptions from performTask set 500,
	 * while lookup, instantiation, access and RemoteException failures are only printed. A
	 * CreateException propagates to doPost, which answers 500.
	 */
	private void routeTransaction(AppContext appCtx) throws CreateException {
		try {
			EJBTXRouter router = getEJBTXRouterHome().create();
			AbstractTask task = Class.forName(appCtx.getProgramName(), false, ServiceRouter.class.getClassLoader()).asSubclass(AbstractTask.class).newInstance();
			
			try {
				router.performTask(task, appCtx);
			} catch (UndeclaredThrowableException ue) {
				ue.printStackTrace();
				// The logged detail is the cause's message when the undeclared throwable has a
				// cause, and otherwise the undeclared throwable itself.
				Log.fatal("UndeclaredThrowableException:ServiceRouter.routeTransaction() "+(ue.getUndeclaredThrowable().getCause() == null ? ue.getUndeclaredThrowable() : ue.getUndeclaredThrowable().getCause().getMessage()));
				appCtx.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (Exception e) {
				Log.fatal("### : Exception on : router.performTask(task, appContext)");
				e.printStackTrace();
				appCtx.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
				
		} catch(NamingException ne) {
			ne.printStackTrace();
		} catch(InstantiationException ie) {
			ie.printStackTrace();
		} catch(IllegalAccessException ae) {
			ae.printStackTrace();
		} catch(ClassNotFoundException ce) {
			ce.printStackTrace();
			appCtx.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch(RemoteException re) {
			re.printStackTrace();
		}
	}
	
	/**
	 * Created on first use from the Environment settings and reused for every later lookup.
	 */
	private static Context ctx = null;
	private static Context getContext() throws NamingException {
		if (ctx == null) {
			ctx = new InitialContext(getContextProperties());
		}
		return ctx;
	}
	/**
	 * Builds the JNDI environment from Environment entries keyed by the standard Context constant
	 * names, such as java.naming.factory.initial. A missing entry gives put a null value, which
	 * Properties rejects with NullPointerException.
	 */
	private static Properties getContextProperties() {
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, Environment.getProperty(Context.INITIAL_CONTEXT_FACTORY));
		props.put(Context.PROVIDER_URL, Environment.getProperty(Context.PROVIDER_URL));
		props.put(Context.URL_PKG_PREFIXES , Environment.getProperty(Context.URL_PKG_PREFIXES));
		return props;
	}
	
	private static EJBTXRouterHome theEJBTXRouterHome = null;
	/**
	 * Looks up the home under jndi.name.txrouter.home on first use and caches it for all later
	 * requests. PortableRemoteObject.narrow is the RMI-IIOP way to cast a remote reference where a
	 * plain cast may fail.
	 */
	private static EJBTXRouterHome getEJBTXRouterHome() throws NamingException {
		if (theEJBTXRouterHome == null) {
			Object objref = getContext().lookup(Environment.getProperty("jndi.name.txrouter.home"));
			// 원격 홈 인터페이스인 경우 RMI-IIOP 방식으로 narrow 한다.
			if(Remote.class.isAssignableFrom(EJBTXRouterHome.class)) {
				theEJBTXRouterHome = (EJBTXRouterHome)PortableRemoteObject.narrow(objref, EJBTXRouterHome.class);
			}
			else {
				theEJBTXRouterHome = (EJBTXRouterHome)objref;
			}
		}
		return theEJBTXRouterHome;
	}
}
