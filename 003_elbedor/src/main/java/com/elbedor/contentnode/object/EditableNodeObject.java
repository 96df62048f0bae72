package com.elbedor.contentnode.object;

/**
 * Interface for NodeObjectS that can be edited, saved, ...
 */
public interface EditableNodeObject extends NodeObject {
	
	/**
	 * Flag to tell whether this object is modified, i.e. it was changed or one of its objectproperties was changed
	 * @return true, if the object was changed, false when not
	 */
	public boolean isModified();
	
	/**
	 * Store the object and all modified properties
	 */
	public void store();
	
	/**
	 * Reload this object from DB. All changes are lost (the object is "synced" with the DB)
	 */
	public NodeObject reload();
}
