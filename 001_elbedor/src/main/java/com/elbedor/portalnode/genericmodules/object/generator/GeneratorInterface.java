package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;

import java.util.List;
import java.util.Map;

/**
 * A component element of a view: generates its form component and maps the component's value
 * from and to objects.
 */
public interface GeneratorInterface {

	/**
	 * @return id of the component element
	 */
	String getId();

	/**
	 * Generate the form component
	 * @param view the view
	 * @param prefix prefix of the component name (null for none)
	 * @return the component
	 * @throws IllegalComponentIdException
	 */
	FormComponent generateFormComponent(View view, String prefix) throws IllegalComponentIdException;

	/**
	 * @param prefix prefix (null for none)
	 * @return name of the component in the form
	 */
	String getFormComponentName(String prefix);

	/**
	 * @return the property (attribute) the component edits, null for none
	 */
	String getPropertyId();

	/**
	 * Called before the object is saved (action 1), deleted (2) or created (3)
	 * @param object object
	 * @param action action
	 * @return false to cancel
	 */
	boolean preProcessing(ElbedorContentObject object, int action);

	/**
	 * Called after the object was saved, deleted or created
	 * @param object object
	 * @param action action
	 */
	void postProcessing(ElbedorContentObject object, int action);

	/**
	 * Show the attribute of the object (null clears)
	 * @param object object
	 */
	void fillFromObject(ElbedorContentObject object);

	/**
	 * Show the property of the resolvable (null clears)
	 * @param object resolvable
	 */
	void fillFromResolvable(Resolvable object);

	/**
	 * Write the value into the object's attribute
	 * @param object object
	 * @param writtenAttributes names of the written attributes (added to)
	 */
	void fillToObject(ElbedorContentObject object, List writtenAttributes);

	/**
	 * Put the value into the map under the property id
	 * @param map map
	 */
	void fillToMap(Map map);

	/**
	 * @param versionTimestamp version of the shown object (-1 for the current one)
	 */
	void setVersionTimestamp(int versionTimestamp);
}
