package com.elbedor.portalnode.genericmodules.forum2;

import com.elbedor.lib.datasource.DefaultDatasourceRow;

/**
 * Row of a {@link ForumListDatasource}: {@link #toObject()} gives the {@link ForumDataObject}.
 */
public class ForumObjectRow extends DefaultDatasourceRow {

	/**
	 * @param object forum object of the row
	 */
	public ForumObjectRow(ForumDataObject object) {
		super(object);
	}

	public Object getObject(String attribute) {
		return ((ForumDataObject) object).get(attribute);
	}
}
