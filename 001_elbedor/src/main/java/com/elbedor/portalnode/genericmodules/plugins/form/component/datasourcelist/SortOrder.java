package com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist;

/**
 * The sort order of a list: one column, 1 = ascending, 2 = descending.
 */
public class SortOrder {

	private String sortBy;

	private int order;

	/**
	 * Create an instance
	 * @param sortBy sorted column (may be null)
	 * @param order 1 = ascending, 2 = descending, 0 = unsorted
	 */
	public SortOrder(String sortBy, int order) {
		this.sortBy = sortBy;
		this.order = order;
	}

	/**
	 * @param column column
	 * @return order of the column (0 if the list is not sorted by it)
	 */
	public int getSortOrder(String column) {
		return column != null && column.equals(sortBy) ? order : 0;
	}

	/**
	 * @param column column
	 * @return "ASC", "DESC" or "" (not sorted by the column)
	 */
	public String getSortOrderString(String column) {
		int o = getSortOrder(column);

		return o == 1 ? "ASC" : (o == 2 ? "DESC" : "");
	}

	/**
	 * @param order current order
	 * @return the other order (ascending for unsorted)
	 */
	public int toggleOrder(int order) {
		return order == 1 ? 2 : 1;
	}

	/**
	 * @param listSortable sortable setting of the list
	 * @param label label of the column
	 * @param columnSortableSet true if the column has a sortable setting
	 * @param columnSortable sortable setting of the column
	 * @return true if the column can be sorted: the column's setting, else the list's
	 */
	public static boolean isSortable(boolean listSortable, String label, boolean columnSortableSet, boolean columnSortable) {
		return columnSortableSet ? columnSortable : listSortable;
	}
}
