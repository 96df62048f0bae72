package com.elbedor.lib.etc;

import com.elbedor.api.lib.exception.NodeException;

/**
 * A phase of a long running work, with units of work and weighted sub phases, used to report progress.
 */
public interface IWorkPhase {

	/**
	 * Create a sub phase of this phase
	 * @param id id of the sub phase
	 * @param name name (label) of the sub phase
	 * @return sub phase
	 */
	IWorkPhase createSubPhase(String id, String name);

	/**
	 * Set the weight of this phase within its parent (default 1)
	 * @param weight weight
	 */
	void setWeight(int weight);

	/**
	 * Add units of work to do
	 * @param work units of work
	 */
	void addWork(int work);

	/**
	 * Reset the phase and all sub phases to not started
	 */
	void init();

	/**
	 * Begin the phase
	 */
	void begin();

	/**
	 * Mark one unit of work as done
	 */
	void doneWork();

	/**
	 * Mark units of work as done
	 * @param work units of work
	 */
	void doneWork(int work);

	/**
	 * Mark the phase as done
	 */
	void done();

	/**
	 * Finish the phase and all sub phases
	 * @param success true when the work succeeded
	 * @throws NodeException
	 */
	void finish(boolean success) throws NodeException;

	/**
	 * Get the name of the phase
	 * @return name
	 */
	String getName();

	/**
	 * Get the units of work of this phase
	 * @return units of work
	 */
	int getWork();

	/**
	 * Get the units of work done in this phase
	 * @return done units
	 */
	int getDoneWork();

	/**
	 * Get the progress of this phase in percent (0..100), including its sub phases
	 * @return progress
	 */
	int getProgress();

	/**
	 * Render this phase and its sub phases as indented text lines
	 * @param buf buffer to render into
	 * @param depth indent depth
	 */
	void renderRecursiveWorkPhase(StringBuffer buf, int depth);
}
