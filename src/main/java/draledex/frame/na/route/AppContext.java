package draledex.frame.na.route;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What ServiceRouter reads from APPCONTEXT (program name, task type, response type, task id),
 * together with the request and response that the task works on.
 */
public class AppContext {
	private String programName;
	private int taskType;
	private String responseType;
	private String taskID;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
}
