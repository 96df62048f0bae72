package com.elbedor.lib.cmd.dbcopy;

import com.elbedor.lib.etc.IWorkPhase;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of the {@link StructureCopy}, which decide how objects are found and what copying an object means.
 */
public interface CopyController {

	void setRootWorkPhase(IWorkPhase rootWorkPhase);

	void startCopy(StructureCopy copy) throws StructureCopyException;

	/**
	 * Collect the objects to copy
	 * @param copy structure copy
	 * @param allObjects map of all objects (ObjectKey to DBObject)
	 * @param mainObjects map of the objects to copy
	 * @throws StructureCopyException
	 */
	void getObjectStructure(StructureCopy copy, Map allObjects, Map mainObjects) throws StructureCopyException;

	void beginCopyObjects(StructureCopy copy, Map allObjects) throws StructureCopyException;

	void copyObjectStructure(StructureCopy copy, Map objectStructure) throws StructureCopyException;

	/**
	 * Copy the object
	 * @param copy structure copy
	 * @param object object
	 * @param firstRun true for the first run (normal tables), false for the second (cross tables)
	 * @return action taken (0 created, 1 updated, 2 deleted, 3 ignored)
	 * @throws StructureCopyException
	 */
	int copyObject(StructureCopy copy, DBObject object, boolean firstRun) throws StructureCopyException;

	void updateObjectLinks(StructureCopy copy, DBObject object) throws StructureCopyException;

	void finishCopyObjects(StructureCopy copy, Map allObjects) throws StructureCopyException;

	void finishCopy(StructureCopy copy) throws StructureCopyException;

	/**
	 * Called after the copy was committed
	 * @param copy structure copy
	 */
	void postCommit(StructureCopy copy);

	void handleErrors(StructureCopy copy, Exception e) throws StructureCopyException;

	/**
	 * Handle a link to an object which is not copied
	 * @param copy structure copy
	 * @param object object holding the link
	 * @param reference reference
	 * @param table target table
	 * @param id target id
	 * @throws StructureCopyException
	 */
	void handleUnsatisfiedLink(StructureCopy copy, DBObject object, ReferenceDescriptor reference, Table table, Object id) throws StructureCopyException;

	DBObject getObjectByID(StructureCopy copy, Table table, Object id, String referenceName, DBObject referencingObject, boolean checkForExclusions)
			throws StructureCopyException;

	List getObjects(StructureCopy copy, Table table, String fromClause, String restriction, Object[] params, Map allObjects, String referenceName,
			DBObject referencedObject) throws StructureCopyException;

	/**
	 * Check whether the object is excluded
	 * @param copy structure copy
	 * @param table table
	 * @param id id
	 * @return 0 if not excluded, 1 if excluded, 2 if excluded and checked on import
	 */
	int isExcluded(StructureCopy copy, Table table, Object id);

	/**
	 * Get the reference restrictor currently in force (may be null)
	 * @return reference restrictor
	 */
	ReferenceRestrictor getCurrentReferenceRestrictor();
}
