/*
 * Read-only binding of a list column: id, label, property, foreign property, sortable and visible,
 * plus a single link, a link list or an action container, each with an isSet test.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * A column of a datasource list.
 */
public interface Column {

	String getId();

	boolean isSetId();

	String getLabel();

	String getProperty();

	boolean isSetProperty();

	String getForeignProperty();

	boolean isSetForeignProperty();

	boolean isSortable();

	boolean isSetSortable();

	Object getVisible();

	boolean isSetVisible();

	Link getLink();

	boolean isSetLink();

	LinkList getLinks();

	boolean isSetLinks();

	Actions getActionContainer();

	boolean isSetActionContainer();
}
