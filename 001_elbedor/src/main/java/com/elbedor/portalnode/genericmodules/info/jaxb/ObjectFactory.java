package com.elbedor.portalnode.genericmodules.info.jaxb;

import com.elbedor.portalnode.genericmodules.info2.Views;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the bindings of the object info module's views (root element views, bound to
 * {@link Views}).
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * @return new views
	 */
	public Views createViews() {
		return new Views();
	}
}
