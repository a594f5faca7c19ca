/*
 * Remote home whose create() returns a new EJBTXRouter reference.
 */
package draledex.frame.na.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EJBTXRouterHome extends EJBHome {
	public EJBTXRouter create() throws CreateException, RemoteException;
}
