package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.contentnode.object.Folder;
import com.elbedor.lib.base.object.NodeObjectInfo;

/**
 * Folder that exists only in memory (not stored), with a name and the name of its master node
 * given directly, for tests of sorting
 */
public class DummyFolder extends Folder {

	/**
	 * Name of the master node's root folder
	 */
	protected String masterNodeName;

	/**
	 * Create a dummy folder
	 * @param id id
	 * @param info object info (may be null)
	 */
	public DummyFolder(Integer id, NodeObjectInfo info) {
		this.id = id;
		this.objectInfo = info;
	}

	/**
	 * Set the name of the master node
	 * @param masterNodeName name
	 */
	public void setMasterNodeName(String masterNodeName) {
		this.masterNodeName = masterNodeName;
	}

	@Override
	public String getMasterNodeFolderName() {
		return masterNodeName;
	}
}
