package com.elbedor.contentnode.devtools.model;

import com.elbedor.contentnode.rest.model.Overview.ListType;
import com.elbedor.contentnode.rest.model.Overview.OrderBy;
import com.elbedor.contentnode.rest.model.Overview.OrderDirection;
import com.elbedor.contentnode.rest.model.Overview.SelectType;

import java.util.List;

/**
 * Overview of a tag value, as stored in a devtools package
 */
public class OverviewModel {

	/**
	 * Template rendering each listed object
	 */
	private String source;

	/**
	 * Type of the listed objects
	 */
	private ListType listType;

	/**
	 * Selection type
	 */
	private SelectType selectType;

	/**
	 * Order direction
	 */
	private OrderDirection orderDirection;

	/**
	 * Order
	 */
	private OrderBy orderBy;

	/**
	 * Selected objects
	 */
	private List<OverviewItemModel> selection;

	/**
	 * True for recursive overviews
	 */
	private boolean recursive;

	/**
	 * Maximum number of listed objects
	 */
	private int maxItems;

	/**
	 * Get the template
	 * @return template
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Set the template
	 * @param source template
	 * @return this instance
	 */
	public OverviewModel setSource(String source) {
		this.source = source;
		return this;
	}

	/**
	 * Get the type of the listed objects
	 * @return list type
	 */
	public ListType getListType() {
		return listType;
	}

	/**
	 * Set the type of the listed objects
	 * @param listType list type
	 * @return this instance
	 */
	public OverviewModel setListType(ListType listType) {
		this.listType = listType;
		return this;
	}

	/**
	 * Get the selection type
	 * @return selection type
	 */
	public SelectType getSelectType() {
		return selectType;
	}

	/**
	 * Set the selection type
	 * @param selectType selection type
	 * @return this instance
	 */
	public OverviewModel setSelectType(SelectType selectType) {
		this.selectType = selectType;
		return this;
	}

	/**
	 * Get the order direction
	 * @return order direction
	 */
	public OrderDirection getOrderDirection() {
		return orderDirection;
	}

	/**
	 * Set the order direction
	 * @param orderDirection order direction
	 * @return this instance
	 */
	public OverviewModel setOrderDirection(OrderDirection orderDirection) {
		this.orderDirection = orderDirection;
		return this;
	}

	/**
	 * Get the order
	 * @return order
	 */
	public OrderBy getOrderBy() {
		return orderBy;
	}

	/**
	 * Set the order
	 * @param orderBy order
	 * @return this instance
	 */
	public OverviewModel setOrderBy(OrderBy orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/**
	 * Get the selected objects
	 * @return selected objects
	 */
	public List<OverviewItemModel> getSelection() {
		return selection;
	}

	/**
	 * Set the selected objects
	 * @param selection selected objects
	 * @return this instance
	 */
	public OverviewModel setSelection(List<OverviewItemModel> selection) {
		this.selection = selection;
		return this;
	}

	/**
	 * Check whether the overview is recursive
	 * @return true for recursive overviews
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Set whether the overview is recursive
	 * @param recursive true for recursive overviews
	 * @return this instance
	 */
	public OverviewModel setRecursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	/**
	 * Get the maximum number of listed objects
	 * @return maximum (0 for no limit)
	 */
	public int getMaxItems() {
		return maxItems;
	}

	/**
	 * Set the maximum number of listed objects
	 * @param maxItems maximum (0 for no limit)
	 * @return this instance
	 */
	public OverviewModel setMaxItems(int maxItems) {
		this.maxItems = maxItems;
		return this;
	}
}
