package com.elbedor.contentnode.activiti;

/**
 * Job that hands entries of the process queues (tables *_processes) to the workflow engine
 */
public class ActivitiJob {

	/**
	 * Results of handing a queue entry to the workflow engine (state of the entry afterwards)
	 */
	public enum InvocationResult {
		SUCCESS, FAILURE, NOPROCESS
	}
}
