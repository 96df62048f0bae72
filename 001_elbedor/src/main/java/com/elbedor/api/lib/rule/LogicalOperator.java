package com.elbedor.api.lib.rule;

/**
 * Logical operator to combine rules.
 */
public class LogicalOperator {

	/** and */
	public final static LogicalOperator OPERATOR_AND = new LogicalOperator("&&");

	/** or */
	public final static LogicalOperator OPERATOR_OR = new LogicalOperator("||");

	/**
	 * operator in the expression language
	 */
	private String operator;

	private LogicalOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * Get the operator in the expression language
	 * @return operator
	 */
	public String getOperator() {
		return operator;
	}

	@Override
	public String toString() {
		return operator;
	}
}
