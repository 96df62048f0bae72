package com.elbedor.portalnode.genericmodules.object.generator;

/**
 * Helpers of the component generators.
 */
public final class GeneratorHelper {

	private GeneratorHelper() {
	}

	/**
	 * @param prefix prefix (null or empty for none)
	 * @param generator generator
	 * @return name of the component: its id, with the prefix and a dot before it
	 */
	public static String getFormComponentName(String prefix, GeneratorInterface generator) {
		String id = generator.getId();

		return prefix == null || prefix.length() == 0 ? id : prefix + "." + id;
	}
}
