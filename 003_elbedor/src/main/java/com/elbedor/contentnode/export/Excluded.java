package com.elbedor.contentnode.export;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.NodeObject;

/**
 * Objects excluded from a bundle build: a single object, or (with id 0) all objects of a class or type
 */
public class Excluded extends ExportSelection {

	/**
	 * Excluded class
	 */
	protected Class<? extends NodeObject> clazz;

	/**
	 * Excluded type
	 */
	protected int ttype;

	/**
	 * Excluded object
	 */
	protected NodeObject object;

	/**
	 * Exclude all objects of the class
	 * @param clazz class
	 */
	public Excluded(Class<? extends NodeObject> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Exclude all objects of the type
	 * @param ttype type
	 */
	public Excluded(int ttype) {
		this.ttype = ttype;
	}

	/**
	 * Exclude the object
	 * @param object object
	 */
	public Excluded(NodeObject object) {
		this.object = object;
	}

	@Override
	public void saveForBuild(BuildInformation build) throws NodeException {
		DBUtils.executeInsert(
				"INSERT INTO bundlecontainedobject (bundle_id, bundlebuild_id, obj_type, obj_id, channel_id, referrer_obj_type, referrer_obj_id, autoadded, excluded) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { build.getBundle().getId(), build.getId(), getTType(), getId(), 0, 0, 0, 0, 1 });
	}

	/**
	 * Get the id to store: the id of the object, or 0 for all objects of the class or type
	 * @return id
	 * @throws NodeException if neither object, class nor type is given
	 */
	protected int getId() throws NodeException {
		if (object != null) {
			return object.getId() != null ? object.getId() : -1;
		} else if (clazz != null || ttype != 0) {
			return 0;
		}
		throw new NodeException("Either object or class must be != null");
	}

	/**
	 * Get the type to store
	 * @return type
	 * @throws NodeException if neither object, class nor type is given
	 */
	protected int getTType() throws NodeException {
		if (object != null) {
			return getSelectionTType(object);
		} else if (clazz != null) {
			return TransactionManager.getCurrentTransaction().getTType(clazz);
		} else if (ttype != 0) {
			return ttype;
		}
		throw new NodeException("Either object or class must be != null");
	}
}
