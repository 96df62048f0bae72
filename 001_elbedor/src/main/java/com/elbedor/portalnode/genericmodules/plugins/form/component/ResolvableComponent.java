package com.elbedor.portalnode.genericmodules.plugins.form.component;

/**
 * A component with child components resolvable by name.
 */
public interface ResolvableComponent {

	/**
	 * @param name name of the child
	 * @return child component or null
	 */
	FormComponent getComponent(String name);
}
