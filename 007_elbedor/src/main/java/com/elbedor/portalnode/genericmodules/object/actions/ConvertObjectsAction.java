package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Action implementation of the 'ConvertObjects' action
 */
public class ConvertObjectsAction extends GenericPluggableAction {

	protected String datasourceName;

	public boolean processAction(PluggableActionRequest actionRequest, PluggableActionResponse actionResponse)
			throws PluggableActionException {
		Collection objects = ObjectTransformer.getCollection(actionRequest.getParameter("objects"), Collections.EMPTY_LIST);
		Collection attr = getAttributes(actionRequest.getParameter("attribute"));
		String objType = ObjectTransformer.getString(actionRequest.getParameter("obj_type"), "");

		// Stored in the field that getWriteableDatasource reads, so it must be set before
		// convertObjects runs.
		datasourceName = ObjectTransformer.getString(actionRequest.getParameter("datasource"), "");

		try {
			actionResponse.setParameter("objects", convertObjects(objects, attr, objType));
		} catch (DatasourceException e) {
			// The "objects" response parameter stays unset when conversion fails.
			logger.error("Problem while converting objects", e);
			return false;
		}
		return true;
	}

	/**
	 * Convert objects from the given objects Collection into objects
	 * of type objectType and only consider the attributes
	 * @param objects the objects to convert
	 * @param attr the attribute names to copy, null converts nothing
	 * @param objectType the object type of the created objects
	 * @return the created objects, or null if attr is null
	 * @throws DatasourceException if no writeable datasource is available or creation fails
	 */
	protected Collection convertObjects(Collection objects, Collection attr, String objectType) throws DatasourceException {
		// Returns before the datasource lookup, so a missing attribute parameter never raises a
		// datasource error.
		if (null == attr) {
			return null;
		}

		WriteableDatasource datasource = getWriteableDatasource();
		Collection newObjects = new ArrayList();
		Collection attributes = new Vector();

		// One map is reused for every object. Each attribute key is overwritten per object, so no
		// value carries over from the previous one. obj_type is set only once, and an attribute
		// named obj_type would replace it.
		Map parameter = new HashMap();

		parameter.put("obj_type", objectType);

		Iterator iterAttr = attr.iterator();

		while (iterAttr.hasNext()) {
			// Entries that yield null are dropped, so every key is a String.
			String nextAttribute = ObjectTransformer.getString(iterAttr.next(), null);

			if (nextAttribute != null) {
				attributes.add(nextAttribute);
			}
		}

		Iterator iterOld = objects.iterator();

		while (iterOld.hasNext()) {
			Object object = iterOld.next();

			// Null and non-Resolvable entries are skipped with a warning, so the result can be
			// shorter than the input.
			if (object instanceof Resolvable) {
				Resolvable nextOldObject = (Resolvable) object;
				Iterator iterAttribute = attributes.iterator();

				while (iterAttribute.hasNext()) {
					String parameterKey = (String) iterAttribute.next();

					parameter.put(parameterKey, nextOldObject.get(parameterKey));
				}

				newObjects.add(datasource.create(parameter));
			} else {
				logger.warn("ignored object of {" + (object != null ? object.getClass() : null)
						+ "} which is no Resolvable");
			}
		}

		return newObjects;
	}

	/**
	 * Converts the parameter into a attribute collection
	 * @param object object should be a collection of attributes or 
	 * a string representing one attribute name
	 * @return a Collection of Strings
	 */
	protected Collection getAttributes(Object object) {
		if (object instanceof Collection) {
			return (Collection) object;
		} else if (object instanceof String) {
			// A single attribute name becomes a one-element collection.
			return Collections.singleton(object);
		} else {
			return null;
		}
	}

	/**
	 * initializes the writeable datasource.
	 * 
	 * @return an instance of WriteableDatasource
	 * @throws DatasourceException if no datasource is found or it is not writeable
	 * @see #datasourceName
	 */
	private WriteableDatasource getWriteableDatasource() throws DatasourceException {
		Datasource retDS = null;

		// Both an empty name and a name that matches no datasource fall back to the default
		// datasource.
		if (datasourceName != null && !"".equals(datasourceName)) {
			retDS = getContext().getModule().getElbedorPortletContext().getDatasource(datasourceName);
		}

		if (retDS == null) {
			retDS = getContext().getModule().getElbedorPortletContext().getDatasource();
		}

		if (retDS == null) {
			throw new DatasourceException("No Datasource found.");
		}

		if (!(retDS instanceof WriteableDatasource)) {
			throw new DatasourceException("Configured datasource is no WriteableDatasource");
		}

		return (WriteableDatasource) retDS;
	}
}
