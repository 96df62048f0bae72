package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.scheduler.SchedulerTask;

/**
 * Factory of scheduler tasks.
 */
public class SchedulerTaskFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public SchedulerTaskFactory(String configKey) {
		super(configKey);
		provide(SchedulerTask.class, SchedulerTask.TYPE_SCHEDULER_TASK, "scheduler_task", SchedulerTask::new);
	}
}
