package com.elbedor.portalnode.genericmodules.object.jaxb;


/**
 * The parameters of an action (element parameters).
 */
public interface ActionParameters {

	/**
	 * @return list of {@link ParameterType}
	 */
	java.util.List getParameter();

	/**
	 * One parameter: a constant value, a mapped path or a rule.
	 */
	public interface ParameterType {
		String getId();

		String getValue();

		String getMapped();

		boolean isSetMapped();

		String getType();

		boolean isSetType();

		boolean isRequired();
	}
}
