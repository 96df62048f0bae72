package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * Paging of a list: page size, current page and the page sizes to choose from.
 */
public interface ComponentPaging {

	Integer getSize();

	void setSize(Integer size);

	boolean isSetSize();

	Integer getCurrent();

	void setCurrent(Integer current);

	boolean isSetCurrent();

	/**
	 * @return page sizes (strings) to choose from
	 */
	java.util.List getCustomsizes();

	boolean isSetCustomsizes();
}
