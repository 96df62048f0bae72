package com.elbedor.portalnode.genericmodules.plugins.form.button;

import com.elbedor.portalnode.genericmodules.plugins.form.FormElement;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.portal.event.ActionListener;

import javax.portlet.ActionRequest;

/**
 * A button of a form. Events: onBeforeSubmit, onReset, onSubmit.
 */
public interface Button extends FormElement {

	/**
	 * Add a listener
	 * @param eventName event name
	 * @param listener listener
	 */
	void addListener(String eventName, ActionListener listener);

	/**
	 * Check whether the button was submitted (called after the values were loaded)
	 * @return true if submitted
	 */
	boolean onSubmitCheck();

	/**
	 * Process the submit (triggers the events)
	 * @param request action request
	 */
	void onProcessSubmit(ActionRequest request);

	/**
	 * Render the button
	 * @param prefix prefixer of the button
	 * @param style render style
	 * @return render data
	 */
	FormRenderData render(Prefixer prefix, RenderStyle style);
}
