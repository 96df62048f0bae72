package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base of the generated unmarshallers: a state machine whose unexpected events are errors, with
 * helpers to hand events over to child objects and back to the parent.
 */
public abstract class AbstractUnmarshallingEventHandlerImpl implements UnmarshallingEventHandler {

	/**
	 * Unmarshalling context
	 */
	protected final UnmarshallingContext context;

	/**
	 * One character per state, '-' for states that take no text
	 */
	private final String stateTextTypes;

	/**
	 * Current state
	 */
	public int state;

	/**
	 * Create an instance
	 * @param context context
	 * @param stateTextTypes text types per state
	 */
	public AbstractUnmarshallingEventHandlerImpl(UnmarshallingContext context, String stateTextTypes) {
		this.context = context;
		this.stateTextTypes = stateTextTypes;
	}

	public void enterElement(String uri, String local, String qname, Attributes atts) throws SAXException {
		throw new SAXException("Unexpected element {" + uri + "}" + local + " in state " + state);
	}

	public void leaveElement(String uri, String local, String qname) throws SAXException {
		throw new SAXException("Unexpected end of element {" + uri + "}" + local + " in state " + state);
	}

	public void enterAttribute(String uri, String local, String qname) throws SAXException {
		throw new SAXException("Unexpected attribute {" + uri + "}" + local + " in state " + state);
	}

	public void leaveAttribute(String uri, String local, String qname) throws SAXException {
		throw new SAXException("Unexpected end of attribute {" + uri + "}" + local + " in state " + state);
	}

	public void text(String text) throws SAXException {
		if (state < stateTextTypes.length() && stateTextTypes.charAt(state) != '-' || text.trim().length() > 0) {
			handleText(text);
		}
	}

	/**
	 * Handle text in the current state
	 * @param text text
	 * @throws SAXException
	 */
	protected void handleText(String text) throws SAXException {
		throw new SAXException("Unexpected text {" + text + "} in state " + state);
	}

	public void leaveChild(int nextState) throws SAXException {
		state = nextState;
	}

	/**
	 * Create the child object of the given class and push its unmarshaller
	 * @param clazz class of the child
	 * @param memento state to return to
	 * @return child object
	 * @throws SAXException
	 */
	protected UnmarshallableObject spawnChild(Class clazz, int memento) throws SAXException {
		UnmarshallableObject child;

		try {
			child = (UnmarshallableObject) clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new SAXException(e);
		}
		context.pushContentHandler(child.createUnmarshaller(context), memento);
		return child;
	}

	protected Object spawnChildFromEnterElement(Class clazz, int memento, String uri, String local, String qname, Attributes atts) throws SAXException {
		UnmarshallableObject child = spawnChild(clazz, memento);

		context.getCurrentHandler().enterElement(uri, local, qname, atts);
		return child;
	}

	protected Object spawnChildFromLeaveElement(Class clazz, int memento, String uri, String local, String qname) throws SAXException {
		UnmarshallableObject child = spawnChild(clazz, memento);

		context.getCurrentHandler().leaveElement(uri, local, qname);
		return child;
	}

	protected Object spawnChildFromEnterAttribute(Class clazz, int memento, String uri, String local, String qname) throws SAXException {
		UnmarshallableObject child = spawnChild(clazz, memento);

		context.getCurrentHandler().enterAttribute(uri, local, qname);
		return child;
	}

	protected Object spawnChildFromLeaveAttribute(Class clazz, int memento, String uri, String local, String qname) throws SAXException {
		UnmarshallableObject child = spawnChild(clazz, memento);

		context.getCurrentHandler().leaveAttribute(uri, local, qname);
		return child;
	}

	protected Object spawnChildFromText(Class clazz, int memento, String value) throws SAXException {
		UnmarshallableObject child = spawnChild(clazz, memento);

		context.getCurrentHandler().text(value);
		return child;
	}

	protected void revertToParentFromEnterElement(String uri, String local, String qname, Attributes atts) throws SAXException {
		context.popContentHandler();
		context.getCurrentHandler().enterElement(uri, local, qname, atts);
	}

	protected void revertToParentFromLeaveElement(String uri, String local, String qname) throws SAXException {
		context.popContentHandler();
		context.getCurrentHandler().leaveElement(uri, local, qname);
	}

	protected void revertToParentFromEnterAttribute(String uri, String local, String qname) throws SAXException {
		context.popContentHandler();
		context.getCurrentHandler().enterAttribute(uri, local, qname);
	}

	protected void revertToParentFromLeaveAttribute(String uri, String local, String qname) throws SAXException {
		context.popContentHandler();
		context.getCurrentHandler().leaveAttribute(uri, local, qname);
	}

	protected void revertToParentFromText(String value) throws SAXException {
		context.popContentHandler();
		context.getCurrentHandler().text(value);
	}

	/**
	 * Report a value that could not be parsed
	 * @param e exception
	 * @throws SAXException
	 */
	protected void handleParseConversionException(Exception e) throws SAXException {
		if (e instanceof SAXException) {
			throw (SAXException) e;
		}
		throw new SAXException("Could not parse value in state " + state, e);
	}

	/**
	 * Report text that raised an exception
	 * @param text text
	 * @param e exception
	 * @throws SAXException
	 */
	protected void handleUnexpectedTextException(String text, RuntimeException e) throws SAXException {
		throw new SAXException("Unexpected text {" + text + "} in state " + state, e);
	}
}
