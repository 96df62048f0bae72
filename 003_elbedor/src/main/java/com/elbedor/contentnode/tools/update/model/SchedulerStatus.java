/*
 * Enum constants naming scheduler states, including the transitional suspending and resuming
 * states.
 */
package com.elbedor.contentnode.tools.update.model;

public enum SchedulerStatus {
	running,
	suspending,
	suspended,
	resuming;
}
