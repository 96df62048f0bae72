package com.elbedor.contentnode.publish;

/**
 * Monitor of the load of the system, used to limit the work of the publish process
 */
public interface LoadMonitor {

	/**
	 * Get the current load
	 * @return load (negative if it cannot be measured)
	 */
	double getLoad();
}
