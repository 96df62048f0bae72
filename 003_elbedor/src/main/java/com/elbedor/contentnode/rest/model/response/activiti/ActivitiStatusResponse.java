package com.elbedor.contentnode.rest.model.response.activiti;

import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;

/**
 * Status of the workflow engine: the number of (latest) process definitions
 */
public class ActivitiStatusResponse extends GenericResponse {
	private static final long serialVersionUID = 3996120232311405390L;

	private int processDefinitionCount;

	/**
	 * Create an empty response
	 */
	public ActivitiStatusResponse() {
	}

	/**
	 * Create an OK response
	 * @param processDefinitionCount number of process definitions
	 */
	public ActivitiStatusResponse(int processDefinitionCount) {
		super(null, ResponseInfo.ok(""));
		this.processDefinitionCount = processDefinitionCount;
	}

	/**
	 * Get the number of process definitions
	 * @return number
	 */
	public int getProcessDefinitionCount() {
		return processDefinitionCount;
	}

	/**
	 * Set the number of process definitions
	 * @param processDefinitionCount number
	 */
	public void setProcessDefinitionCount(int processDefinitionCount) {
		this.processDefinitionCount = processDefinitionCount;
	}
}
