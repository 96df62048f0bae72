package com.elbedor.portalnode.genericmodules.plugins.form;

import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormTemplateProcessor;

import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * A form: holds the elements, checks errors and renders through a template processor.
 */
public interface Form {

	/**
	 * Register an element
	 * @param element element
	 * @throws IllegalComponentIdException if its id is not unique
	 */
	void registerElement(FormElement element) throws IllegalComponentIdException;

	/**
	 * Unregister an element
	 * @param element element
	 */
	void unregisterElement(FormElement element);

	/**
	 * Check the errors of a component
	 * @param errorComponent component (null for none)
	 * @param clearErrorsBeforeCheck true to clear the errors first
	 * @return true if the component has errors
	 */
	boolean checkErrors(FormComponent errorComponent, boolean clearErrorsBeforeCheck);

	/**
	 * @return context of the module of the form
	 */
	ElbedorPortletContext getElbedorPortletContext();

	/**
	 * @param renderRequest render request
	 * @param renderResponse render response
	 * @return template processor for the elements
	 */
	FormTemplateProcessor getFormTemplateProcessor(RenderRequest renderRequest, RenderResponse renderResponse);

	/**
	 * @return name of the form
	 */
	String getFormName();
}
