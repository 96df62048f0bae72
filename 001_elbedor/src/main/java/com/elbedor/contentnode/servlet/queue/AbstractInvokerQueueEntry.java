package com.elbedor.contentnode.servlet.queue;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the invoker queue entries: the parameters of the task (the parameter "id" names the
 * object the task works on).
 */
public abstract class AbstractInvokerQueueEntry implements InvokerQueueEntry {

	/**
	 * Parameters
	 */
	protected Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Set a parameter
	 * @param name name
	 * @param value value
	 */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Get the id parameter
	 * @return id or null
	 */
	public String getIdParameter() {
		return getParameter("id");
	}

	/**
	 * The progress is 0 until the task reports more
	 * @return progress in percent
	 */
	public int getProgress() {
		return 0;
	}

	/**
	 * Clean up after the task ran; entries that keep state after invoke() override this
	 */
	public void cleanUp() {
	}
}
