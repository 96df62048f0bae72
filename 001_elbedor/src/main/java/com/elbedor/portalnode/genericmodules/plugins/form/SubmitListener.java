package com.elbedor.portalnode.genericmodules.plugins.form;

/**
 * Listener called when a button of a form was submitted without errors.
 */
public interface SubmitListener {

	/**
	 * @param form the submitted form
	 */
	void onSubmit(Form form);
}
