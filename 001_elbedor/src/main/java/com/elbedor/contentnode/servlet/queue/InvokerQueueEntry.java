package com.elbedor.contentnode.servlet.queue;

/**
 * An entry of the invoker queue: a background task of a type, with parameters and progress.
 */
public interface InvokerQueueEntry {

	/**
	 * Get the type of the task (e.g. "export")
	 * @return type
	 */
	String getType();

	/**
	 * Get a parameter
	 * @param name name
	 * @return value or null
	 */
	String getParameter(String name);

	/**
	 * Run the task
	 */
	void invoke();

	/**
	 * Get the progress
	 * @return progress in percent
	 */
	int getProgress();

	/**
	 * Clean up after the task ran (e.g. dirt the objects an import changed)
	 */
	void cleanUp();
}
