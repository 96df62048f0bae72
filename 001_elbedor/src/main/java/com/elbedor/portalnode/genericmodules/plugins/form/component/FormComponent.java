package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.portalnode.genericmodules.plugins.form.FormElement;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

import java.util.Collection;

import javax.portlet.PortletRequest;

/**
 * A component of a form: fields, errors, focus, rendering.
 */
public interface FormComponent extends FormElement {

	/**
	 * @return type of the component (simple class name)
	 */
	String getComponentType();

	/**
	 * @return label of the component
	 */
	I18nString getLabel();

	/**
	 * Check the errors of the component
	 * @param recursionCall true when called by a parent
	 */
	void onCheckErrors(boolean recursionCall);

	/**
	 * @return true if the component has errors
	 */
	boolean isError();

	/**
	 * @return names of the fields with errors
	 */
	Collection getErrorFields();

	/**
	 * Remove all errors
	 */
	void clearErrors();

	/**
	 * @param fieldName field
	 * @return true if the field can get the focus
	 */
	boolean isFocusable(String fieldName);

	/**
	 * Focus a field
	 * @param fieldName field
	 */
	void focus(String fieldName);

	/**
	 * Reset the component
	 */
	void reset();

	/**
	 * @return true if the component is completely filled
	 */
	boolean isFinished();

	/**
	 * Called after all posted values were loaded
	 * @param portletRequest request
	 */
	void onLoadFinished(PortletRequest portletRequest);

	/**
	 * @param readonly true to make the component read only
	 */
	void setReadonly(boolean readonly);

	/**
	 * @param className css class of the component
	 */
	void setClassName(String className);

	/**
	 * Render the component
	 * @param prefix prefixer of the component
	 * @param style render style
	 * @return render data
	 */
	FormRenderData render(Prefixer prefix, RenderStyle style);
}
