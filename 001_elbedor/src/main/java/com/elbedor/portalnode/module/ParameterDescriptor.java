package com.elbedor.portalnode.module;

/**
 * Description of one module parameter (elbedor-portlet.xml, parameter-description).
 */
public class ParameterDescriptor {

	private String name;

	private String type;

	private String value;

	private String defaultValue;

	private boolean required;

	/**
	 * Create a descriptor
	 * @param name parameter name
	 * @param type parameter type
	 * @param value allowed value(s)
	 * @param defaultValue default value
	 * @param required "true" if required
	 * @return descriptor
	 */
	public static ParameterDescriptor createDescriptor(String name, String type, String value, String defaultValue, String required) {
		ParameterDescriptor descriptor = new ParameterDescriptor();
		descriptor.name = name;
		descriptor.type = type;
		descriptor.value = value;
		descriptor.defaultValue = defaultValue;
		descriptor.required = "true".equals(required);
		return descriptor;
	}

	/**
	 * @return parameter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return parameter type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return allowed value(s)
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return default value
	 */
	public String getDefault() {
		return defaultValue;
	}

	/**
	 * @return true if required
	 */
	public boolean isRequired() {
		return required;
	}
}
