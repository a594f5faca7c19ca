package draledex.frame.na;

import java.io.Serializable;

import draledex.frame.na.route.AppContext;

/**
 * A unit of work that ServiceRouter runs, either directly (task type 0) or through the
 * EJBTXRouter session bean inside a container-managed transaction (task type 1).
 */
public abstract class AbstractTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void performTask(AppContext appContext);
}
