package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

/**
 * A bound object that can be unmarshalled.
 */
public interface UnmarshallableObject {

	/**
	 * Create the event handler that unmarshals this object
	 * @param context unmarshalling context
	 * @return event handler
	 */
	UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context);
}
