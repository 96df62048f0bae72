package com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime;

import com.sun.msv.verifier.DocumentDeclaration;

/**
 * A bound object that can be validated against its schema fragment.
 */
public interface ValidatableObject extends XMLSerializable {

	/**
	 * Get the bound interface
	 * @return interface class
	 */
	Class getPrimaryInterface();

	/**
	 * Create the validator of the schema fragment
	 * @return validator
	 */
	DocumentDeclaration createRawValidator();
}
