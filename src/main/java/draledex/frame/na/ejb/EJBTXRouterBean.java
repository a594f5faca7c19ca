package draledex.frame.na.ejb;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import draledex.frame.na.AbstractTask;
import draledex.frame.na.route.AppContext;

/**
 * Stateless session bean behind EJBTXRouterHome and EJBTXRouter. Its ejb-jar.xml entry gives
 * performTask a container-managed transaction (Required), so the task's work on a container
 * DataSource commits when the call returns and rolls back when it throws.
 */
public class EJBTXRouterBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	public void ejbCreate() {
	}

	public void performTask(AbstractTask task, AppContext appCtx) {
		task.performTask(appCtx);
	}

	public void setSessionContext(SessionContext ctx) {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
