package com.elbedor.portalnode.genericmodules.object.jaxb;

import com.elbedor.portalnode.genericmodules.object.generator.Views;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the view bindings: the root element views is bound to {@link Views}.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName VIEWS = new QName("", "views");

	/**
	 * @return new views
	 */
	public Views createViews() {
		return new Views();
	}

	/**
	 * Wrap views into the root element
	 * @param value views
	 * @return element
	 */
	@XmlElementDecl(namespace = "", name = "views")
	public JAXBElement<Views> createViews(Views value) {
		return new JAXBElement<Views>(VIEWS, Views.class, null, value);
	}
}
