/*
 * Local home whose create() returns an EJBTXRouterLocal reference.
 */
package draledex.frame.na.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EJBTXRouterLocalHome extends EJBLocalHome {
	public EJBTXRouterLocal create() throws CreateException;
}
