/*
 * Local EJB view offering performTask without RemoteException, for callers in the same container.
 */
package draledex.frame.na.ejb;

import javax.ejb.EJBLocalObject;

import draledex.frame.na.AbstractTask;
import draledex.frame.na.route.AppContext;

public interface EJBTXRouterLocal extends EJBLocalObject {
	public void performTask(AbstractTask object, AppContext appCtx);
}
