package com.elbedor.portalnode.genericmodules.plugins.form.component;

/**
 * A list of components rendered one after the other (the root component of a form).
 */
public class ListComponent extends CollectionComponent {

	/**
	 * Create an instance without id
	 */
	public ListComponent() {
		super();
	}

	/**
	 * Create an instance
	 * @param id id
	 */
	public ListComponent(String id) {
		super(id);
	}
}
