package com.elbedor.contentnode.export.handler;

import com.elbedor.contentnode.export.importhandler.ImportObject;
import com.elbedor.contentnode.object.NodeObject;

import java.util.Comparator;

/**
 * Sorts import objects of master objects before those of localized copies (which have a master reference)
 */
public class MasterComparator implements Comparator<ImportObject<? extends NodeObject>> {

	@Override
	public int compare(ImportObject<? extends NodeObject> o1, ImportObject<? extends NodeObject> o2) {
		return Boolean.compare(hasMaster(o1), hasMaster(o2));
	}

	/**
	 * Check whether the import object references a master
	 * @param object import object
	 * @return true for localized copies
	 */
	protected boolean hasMaster(ImportObject<? extends NodeObject> object) {
		try {
			return object.getReference("master") != null;
		} catch (Exception e) {
			return false;
		}
	}
}
