package com.elbedor.portalnode.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters a module type describes.
 */
public class ModuleDescriptor {

	private Map<String, ParameterDescriptor> parameters = new LinkedHashMap<String, ParameterDescriptor>();

	/**
	 * Create a descriptor
	 * @param parameterDescriptors parameter descriptors
	 * @return module descriptor
	 */
	public static ModuleDescriptor createModuleDescriptor(ParameterDescriptor[] parameterDescriptors) {
		ModuleDescriptor descriptor = new ModuleDescriptor();
		for (int i = 0; i < parameterDescriptors.length; i++) {
			descriptor.parameters.put(parameterDescriptors[i].getName(), parameterDescriptors[i]);
		}
		return descriptor;
	}

	/**
	 * @param name parameter name
	 * @return its descriptor or null
	 */
	public ParameterDescriptor getParameterDescriptor(String name) {
		return parameters.get(name);
	}

	/**
	 * @return all parameter descriptors
	 */
	public Map<String, ParameterDescriptor> getParameterDescriptors() {
		return parameters;
	}
}
