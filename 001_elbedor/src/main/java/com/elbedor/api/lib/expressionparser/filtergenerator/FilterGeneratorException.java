package com.elbedor.api.lib.expressionparser.filtergenerator;

import com.elbedor.api.lib.expressionparser.ExpressionParserException;

/**
 * Exception thrown when an expression cannot be turned into a datasource filter.
 */
public class FilterGeneratorException extends ExpressionParserException {
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the datasource class the filter was generated for
	 */
	protected String datasourceClassName;

	/**
	 * Create an instance with the given message
	 * @param message message
	 */
	public FilterGeneratorException(String message) {
		super(message);
	}

	/**
	 * Create an instance wrapping the given exception
	 * @param cause cause
	 */
	public FilterGeneratorException(ExpressionParserException cause) {
		super(cause);
	}

	/**
	 * Set the datasource class name
	 * @param datasourceClassName class name
	 */
	public void setDatasourceClassName(String datasourceClassName) {
		this.datasourceClassName = datasourceClassName;
	}

	/**
	 * Get the datasource class name
	 * @return class name
	 */
	public String getDatasourceClassName() {
		return datasourceClassName;
	}

	@Override
	public String getMessage() {
		return datasourceClassName == null ? super.getMessage() : super.getMessage() + " (datasource {" + datasourceClassName + "})";
	}
}
