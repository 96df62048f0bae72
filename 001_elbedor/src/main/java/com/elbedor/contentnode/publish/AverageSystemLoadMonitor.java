package com.elbedor.contentnode.publish;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Load monitor giving the average system load of the last minute (as the operating system reports it)
 */
public class AverageSystemLoadMonitor implements LoadMonitor {

	/**
	 * Operating system bean
	 */
	protected OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

	@Override
	public double getLoad() {
		return os.getSystemLoadAverage();
	}
}
