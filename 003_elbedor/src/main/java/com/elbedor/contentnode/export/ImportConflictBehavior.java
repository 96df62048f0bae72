package com.elbedor.contentnode.export;

/**
 * Behaviour of a bundle import for objects in conflict with local objects. The name is the value of the
 * copy property "conflictBehavior" read by the import controller.
 */
public enum ImportConflictBehavior {

	/**
	 * Import copies of the conflicting objects
	 */
	copy,

	/**
	 * Leave the conflicting local objects as they are
	 */
	ignore,

	/**
	 * Overwrite the conflicting local objects
	 */
	overwrite
}
