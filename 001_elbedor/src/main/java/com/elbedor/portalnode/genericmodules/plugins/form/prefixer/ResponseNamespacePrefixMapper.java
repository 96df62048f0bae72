package com.elbedor.portalnode.genericmodules.plugins.form.prefixer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps component fields of a form to other posted parameter names.
 */
public class ResponseNamespacePrefixMapper {

	private String namespace;

	private Map<String, String> mapping = new ConcurrentHashMap<String, String>();

	/**
	 * Create an instance
	 * @param namespace namespace (form name)
	 */
	public ResponseNamespacePrefixMapper(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Map a component field to a posted name
	 * @param componentField full name of the component field
	 * @param postName posted name
	 * @return the posted name
	 */
	public String map(String componentField, String postName) {
		mapping.put(componentField, postName);
		return postName;
	}

	/**
	 * @param componentField full name of the component field
	 * @return the posted name of the field (the field name if not mapped)
	 */
	public String getPostName(String componentField) {
		String postName = mapping.get(componentField);

		return postName != null ? postName : componentField;
	}

	/**
	 * @return the namespace
	 */
	public String getNamespace() {
		return namespace;
	}
}
