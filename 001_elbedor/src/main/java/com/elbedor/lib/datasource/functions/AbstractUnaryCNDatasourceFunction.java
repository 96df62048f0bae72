package com.elbedor.lib.datasource.functions;

import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.expressionparser.functions.AbstractFunction;

/**
 * Base class of the functions with one operand that generate filters of the {@link CNDatasource}.
 */
public abstract class AbstractUnaryCNDatasourceFunction extends AbstractFunction {

	public Class getProvidedClass() {
		return CNDatasource.class;
	}

	public int getMinParameters() {
		return 1;
	}

	public int getMaxParameters() {
		return 1;
	}
}
