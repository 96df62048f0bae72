/*
 * Read and write access to a page's id, rule, properties and positions; the isSet methods tell
 * whether each optional part is present.
 */
package com.elbedor.portalnode.portalpages;

/**
 * A portal page.
 */
public interface JAXBpageType {

	String getId();

	void setId(String id);

	boolean isSetPositions();

	JAXBpositionsType getPositions();

	void setPositions(JAXBpositionsType positions);

	boolean isSetProperties();

	JAXBpropertiesType getProperties();

	void setProperties(JAXBpropertiesType properties);

	boolean isSetRule();

	String getRule();

	void setRule(String rule);
}
