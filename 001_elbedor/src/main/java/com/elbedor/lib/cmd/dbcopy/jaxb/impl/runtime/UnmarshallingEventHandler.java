package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Receives the unmarshalling events of one bound object.
 */
public interface UnmarshallingEventHandler {

	/**
	 * Get the object that is being unmarshalled
	 * @return object
	 */
	Object owner();

	void enterElement(String uri, String local, String qname, Attributes atts) throws SAXException;

	void leaveElement(String uri, String local, String qname) throws SAXException;

	void enterAttribute(String uri, String local, String qname) throws SAXException;

	void leaveAttribute(String uri, String local, String qname) throws SAXException;

	void text(String text) throws SAXException;

	/**
	 * Called when a child handler was popped
	 * @param nextState state to go on with
	 * @throws SAXException
	 */
	void leaveChild(int nextState) throws SAXException;
}
