package com.elbedor.portalnode.genericmodules.forum2;

import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.datasource.ResolvableDatasource;
import com.elbedor.lib.datasource.DefaultDatasourceRecordSet;

import java.util.List;

/**
 * Datasource over a list of {@link ForumDataObject}s in the order the forum module gave them,
 * served page by page as {@link ForumObjectRow}s to the list plugins.
 */
public class ForumListDatasource extends ResolvableDatasource {
	private static final long serialVersionUID = 1L;

	/**
	 * Create an empty list
	 */
	public ForumListDatasource() {}

	/**
	 * @param forumList forum objects to list (replacing the former ones)
	 */
	public void setForumList(List forumList) {
		clear();
		addAll(forumList);
	}

	public int getCount2() {
		return objects.size();
	}

	public DatasourceRecordSet getResult(int start, int count, String sortBy, int sortOrder) throws DatasourceNotAvailableException {
		int from = Math.max(0, Math.min(start, objects.size()));
		int to = count < 0 ? objects.size() : Math.min(objects.size(), from + count);
		DefaultDatasourceRecordSet result = new DefaultDatasourceRecordSet();

		for (int i = from; i < to; i++) {
			result.add(new ForumObjectRow((ForumDataObject) objects.get(i)));
		}
		return result;
	}
}
