package com.elbedor.portalnode.genericmodules.plugins.form;

import com.elbedor.api.lib.resolving.Resolvable;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

/**
 * An element of a form (component or button): its fields receive the posted values.
 */
public interface FormElement extends Resolvable {

	/**
	 * @return id of the element (may be null)
	 */
	String getId();

	/**
	 * @return names of the fields of the element
	 */
	List getFieldNames();

	/**
	 * Set the posted values of a field
	 * @param fieldName field name
	 * @param values values
	 */
	void setFieldValues(String fieldName, Vector values);

	/**
	 * @return true if enabled
	 */
	boolean isEnabled();

	/**
	 * @return true if visible
	 */
	boolean isVisible();

	/**
	 * Put the element into a form
	 * @param form form
	 * @throws IllegalComponentIdException if the id is not unique in the form
	 */
	void setForm(Form form) throws IllegalComponentIdException;

	/**
	 * @return information for the templates
	 */
	FormElementInfo getFormInfo();

	/**
	 * Serve a resource of the element
	 * @param request request
	 * @param parameters decoded parameters
	 * @param response response
	 * @throws PortletException
	 * @throws IOException
	 */
	void serveResource(ResourceRequest request, Map parameters, ResourceResponse response) throws PortletException, IOException;
}
