package com.elbedor.lib.datasource.functions;

import com.elbedor.lib.datasource.LDAPDatasource;
import com.elbedor.lib.expressionparser.functions.AbstractFunction;

/**
 * Base class of the functions with one operand that generate filters of the {@link LDAPDatasource}.
 */
public abstract class AbstractUnaryLDAPFunction extends AbstractFunction {

	public Class getProvidedClass() {
		return LDAPDatasource.class;
	}

	public int getMinParameters() {
		return 1;
	}

	public int getMaxParameters() {
		return 1;
	}
}
