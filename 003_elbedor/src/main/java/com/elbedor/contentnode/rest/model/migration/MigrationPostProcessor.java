package com.elbedor.contentnode.rest.model.migration;

import java.io.Serializable;

/**
 * Post processor of a tag type migration, with its order
 */
public class MigrationPostProcessor implements Serializable {
	private static final long serialVersionUID = 983939014L;

	private String className;

	private Integer orderId;

	/**
	 * Create an empty instance
	 */
	public MigrationPostProcessor() {
	}

	/**
	 * Create an instance
	 * @param className name of the post processor class
	 * @param orderId order
	 */
	public MigrationPostProcessor(String className, Integer orderId) {
		this.className = className;
		this.orderId = orderId;
	}

	/**
	 * Get the name of the post processor class
	 * @return name of the post processor class
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Set the name of the post processor class
	 * @param className name of the post processor class
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Get the order of the post processor
	 * @return order of the post processor
	 */
	public Integer getOrderId() {
		return orderId;
	}

	/**
	 * Set the order of the post processor
	 * @param orderId order of the post processor
	 */
	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}
}
