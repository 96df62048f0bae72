package com.elbedor.portalnode.genericmodules.plugins.form;

import com.elbedor.api.portalnode.event.ActionEvent;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

/**
 * A form element that handles actions addressed to it (request parameter ac = its path, an = the
 * action name).
 */
public interface FormActionListener {

	/**
	 * Handle the action
	 * @param form the form
	 * @param event event named by the action, with the element's parameters
	 * @param actionRequest action request
	 * @param actionResponse action response
	 */
	void onFormAction(Form form, ActionEvent event, ActionRequest actionRequest, ActionResponse actionResponse);
}
