package com.elbedor.lib.datasource.functions;

import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.expressionparser.functions.AbstractFunction;

/**
 * Base class of the functions with two operands that generate filters of the {@link CNDatasource}.
 */
public abstract class AbstractBinaryCNDatasourceFunction extends AbstractFunction {

	public Class getProvidedClass() {
		return CNDatasource.class;
	}
}
