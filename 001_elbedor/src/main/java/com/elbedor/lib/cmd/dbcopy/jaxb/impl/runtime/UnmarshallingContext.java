package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Unmarshalling state shared by the event handlers of the JAXB 1.0 binding of the db copy configuration:
 * the attribute stack and the stack of content handlers.
 */
public interface UnmarshallingContext {

	/**
	 * Push the attributes of an entered element
	 * @param atts attributes
	 * @param collectText true if the text of the element is collected
	 */
	void pushAttributes(Attributes atts, boolean collectText);

	/**
	 * Pop the attributes of the left element
	 */
	void popAttributes();

	/**
	 * Get the index of the unconsumed attribute with the given name
	 * @param uri namespace uri
	 * @param local local name
	 * @return index or -1
	 */
	int getAttribute(String uri, String local);

	/**
	 * Consume the attribute at the given index and return its value
	 * @param idx index
	 * @return attribute value
	 * @throws SAXException
	 */
	String eatAttribute(int idx) throws SAXException;

	/**
	 * Consume the attribute at the given index, firing its events to the current handler
	 * @param idx index
	 * @throws SAXException
	 */
	void consumeAttribute(int idx) throws SAXException;

	/**
	 * Get the current handler
	 * @return handler on top of the stack
	 */
	UnmarshallingEventHandler getCurrentHandler();

	/**
	 * Push a new handler
	 * @param handler handler
	 * @param memento state the parent returns to when the handler is popped
	 */
	void pushContentHandler(UnmarshallingEventHandler handler, int memento);

	/**
	 * Pop the current handler and tell the parent to go on
	 * @throws SAXException
	 */
	void popContentHandler() throws SAXException;
}
