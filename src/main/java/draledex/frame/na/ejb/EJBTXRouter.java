/*
 * Remote EJB view whose performTask runs an AbstractTask with its AppContext.
 */
package draledex.frame.na.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import draledex.frame.na.AbstractTask;
import draledex.frame.na.route.AppContext;

public interface EJBTXRouter extends EJBObject {
	public void performTask(AbstractTask object, AppContext appCtx) throws RemoteException;
}
