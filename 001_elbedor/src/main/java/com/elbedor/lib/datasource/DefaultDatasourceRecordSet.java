package com.elbedor.lib.datasource;

import com.elbedor.api.lib.datasource.DatasourceRecordSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Record set holding a row for each object of a result.
 */
public class DefaultDatasourceRecordSet extends ArrayList implements DatasourceRecordSet {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an empty record set
	 */
	public DefaultDatasourceRecordSet() {}

	/**
	 * Create a record set with a row for each of the given objects
	 * @param objects objects
	 */
	public DefaultDatasourceRecordSet(Collection objects) {
		for (Iterator i = objects.iterator(); i.hasNext();) {
			add(new DefaultDatasourceRow(i.next()));
		}
	}
}
