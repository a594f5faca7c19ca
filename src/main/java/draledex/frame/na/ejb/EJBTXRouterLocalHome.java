package draledex.frame.na.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EJBTXRouterLocalHome extends EJBLocalHome {
	public EJBTXRouter create() throws CreateException, RemoteException;
}
