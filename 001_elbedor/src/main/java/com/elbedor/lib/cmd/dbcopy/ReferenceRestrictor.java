package com.elbedor.lib.cmd.dbcopy;

/**
 * Decides which references are followed while the links of an object are collected.
 */
public interface ReferenceRestrictor {

	/**
	 * Check whether the reference shall not be followed
	 * @param copy structure copy
	 * @param referenceDescriptor reference
	 * @param object object holding (or being target of) the reference
	 * @param foreignReference true for references from other objects to the object
	 * @return true if the reference is not followed
	 * @throws StructureCopyException
	 */
	boolean isReferenceRestricted(StructureCopy copy, ReferenceDescriptor referenceDescriptor, DBObject object, boolean foreignReference)
			throws StructureCopyException;
}
