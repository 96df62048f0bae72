package com.elbedor.contentnode.rest.model;

import java.io.Serializable;
import java.util.List;

/**
 * REST model of the settings of an overview part.
 */
public class Overview implements Serializable {
	private static final long serialVersionUID = 953305584L;

	private ListType listType;

	private SelectType selectType;

	private OrderBy orderBy;

	private OrderDirection orderDirection;

	private Integer maxItems;

	private boolean recursive;

	private List<Integer> selectedItemIds;

	private String source;

	/**
	 * Types of listed objects
	 */
	public static enum ListType {
		PAGE, FOLDER, FILE, IMAGE, UNDEFINED
	}

	/**
	 * Ways of selecting objects
	 */
	public static enum SelectType {
		FOLDER, MANUAL, AUTO, UNDEFINED
	}

	/**
	 * Order criteria
	 */
	public static enum OrderBy {
		ALPHABETICALLY, PRIORITY, PDATE, EDATE, CDATE, FILESIZE, SELF, UNDEFINED
	}

	/**
	 * Order directions
	 */
	public static enum OrderDirection {
		ASC, DESC, UNDEFINED
	}

	/**
	 * Get the type of the listed objects
	 * @return type of the listed objects
	 */
	public ListType getListType() {
		return listType;
	}

	/**
	 * Set the type of the listed objects
	 * @param listType type of the listed objects
	 */
	public void setListType(ListType listType) {
		this.listType = listType;
	}

	/**
	 * Get the way the objects are selected
	 * @return way the objects are selected
	 */
	public SelectType getSelectType() {
		return selectType;
	}

	/**
	 * Set the way the objects are selected
	 * @param selectType way the objects are selected
	 */
	public void setSelectType(SelectType selectType) {
		this.selectType = selectType;
	}

	/**
	 * Get the order criterion
	 * @return order criterion
	 */
	public OrderBy getOrderBy() {
		return orderBy;
	}

	/**
	 * Set the order criterion
	 * @param orderBy order criterion
	 */
	public void setOrderBy(OrderBy orderBy) {
		this.orderBy = orderBy;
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
	 */
	public void setOrderDirection(OrderDirection orderDirection) {
		this.orderDirection = orderDirection;
	}

	/**
	 * Get the maximum number of listed items (0 for unlimited)
	 * @return maximum number of listed items (0 for unlimited)
	 */
	public Integer getMaxItems() {
		return maxItems;
	}

	/**
	 * Set the maximum number of listed items (0 for unlimited)
	 * @param maxItems maximum number of listed items (0 for unlimited)
	 */
	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	/**
	 * Get the flag whether folders are searched recursively
	 * @return flag whether folders are searched recursively
	 */
	public boolean isRecursive() {
		return recursive;
	}

	/**
	 * Set the flag whether folders are searched recursively
	 * @param recursive flag whether folders are searched recursively
	 */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Get the ids of the selected objects (or folders)
	 * @return ids of the selected objects (or folders)
	 */
	public List<Integer> getSelectedItemIds() {
		return selectedItemIds;
	}

	/**
	 * Set the ids of the selected objects (or folders)
	 * @param selectedItemIds ids of the selected objects (or folders)
	 */
	public void setSelectedItemIds(List<Integer> selectedItemIds) {
		this.selectedItemIds = selectedItemIds;
	}

	/**
	 * Get the template of an item
	 * @return template of an item
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Set the template of an item
	 * @param source template of an item
	 */
	public void setSource(String source) {
		this.source = source;
	}
}
