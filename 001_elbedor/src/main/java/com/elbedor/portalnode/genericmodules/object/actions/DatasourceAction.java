/*
 * Runs one datasource operation, chosen by the "operation" parameter, on objects passed in
 * "object" or found through the "rule" and "contentid" parameters. processAction checks the
 * operation, stores the "datasource" parameter in a field, wraps the object into a collection and
 * dispatches to one helper per operation. Every helper resolves its datasource through
 * getDatasource, which reads that field, so the field must be set before dispatch. Write
 * operations use the versioning variants with the portlet user when the datasource supports them.
 * The result is published as "objects", and its first element as "object".
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceException;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.datasource.WriteableVersioningDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.etc.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This action implements some standard datasource operations.
 *
 */
public class DatasourceAction extends GenericPluggableAction {
	
	/**
	 * configured datasource name
	 */
	private String datasourceName;

	/**
	 * List of default parameter names
	 */
	private static final Vector DEFAULT_PARAMETERS = new Vector();
	
	/**
	 * list of possible datasource operations
	 */
	private static final Vector OPERATIONS = new Vector();
	
	static {
		// doCreate skips parameters with these names, so they never become attributes of a created
		// object.
		DEFAULT_PARAMETERS.add("operation");
		DEFAULT_PARAMETERS.add("datasource");
		DEFAULT_PARAMETERS.add("object");

		// All entries are lower case, and the operation parameter is lower-cased before lookup, so
		// "Load" and "LOAD" are both accepted.
		OPERATIONS.add("load"); 		// load objects from datasource based on a given rule or contentids
		OPERATIONS.add("insert"); 	// insert given object(s)
		OPERATIONS.add("update"); 	// update given object(s)
		OPERATIONS.add("save"); 		// save (update or insert) given object(s)
		OPERATIONS.add("delete"); 	// delete the given object(s)
		OPERATIONS.add("create"); 	// create a new object with the given attributes
		OPERATIONS.add("clearcache"); // clear the cache
	}
	
	/**
	 * @see GenericPluggableAction#processAction(PluggableActionRequest, PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		boolean datasourceActionSucceeded = true;
		
		// first of all process the parameters
		// get the operation parameter
		String operation = ObjectTransformer.getToken(request.getParameter("operation"), "").toLowerCase();
		
		// A missing or unknown operation fails before any datasource access and sets the
		// configuration feedback key.
		if (!OPERATIONS.contains(operation)) {
			logger.error("Invalid operation {" + operation + "} defined. Must be one of " + OPERATIONS.toString());
			response.setFeedbackMessage("pluggableaction.error.configuration");
			return false;
		}
		
		// get the datasource name
		this.datasourceName = ObjectTransformer.getToken(request.getParameter("datasource"), null);
		
		// get the object
		Object object = request.getParameter("object");
		// Non-collections are wrapped, so a null object becomes a one-element list holding null,
		// not an empty list.
		Collection collection = verifyCollection(object);
		Collection responseCollection = null;
		
		// Only load, create and clearcache may run without an object; the other four operations
		// need one.
		if (object == null && (!"load".equalsIgnoreCase(operation) && !"create".equalsIgnoreCase(operation) && !"clearcache".equalsIgnoreCase(operation))) {
			datasourceActionSucceeded = false;
			logger.error("no object found to manipulate");
			response.setFeedbackMessage("no object found to store");
		} else {
			try {
				// Any exception from an operation, including a ClassCastException from bad input,
				// turns the result into a failure with a generic feedback message.
				responseCollection = handleDatasourceAction(collection, operation, request);
			} catch (Exception e) {
				datasourceActionSucceeded = false;
				logger.error("error while performing datasource action {" + operation + "}", e);
				response.setFeedbackMessage("problem while writing object to datasource");
			}
		}
		
		if (datasourceActionSucceeded) {
			response.setParameter("objects", responseCollection);
			// On success responseCollection is never null, because the operation was checked
			// against the list and every listed operation assigns a collection.
			if (responseCollection.size() > 0) {
				response.setParameter("object", responseCollection.iterator().next());
			} else {
				response.setParameter("object", null);
			}
			
		} else {
			response.setParameter("objects", null);
			response.setParameter("object", null);
		}

		// Failures also clear both response parameters, so stale objects are not left behind.
		return datasourceActionSucceeded;
	}
	
	
	/**
	 * handle the datasource action
	 * @param collection collection of objects
	 * @param operation operation
	 * @param request request
	 * @return response collection
	 * @throws DatasourceException
	 */
	private Collection handleDatasourceAction(Collection collection, String operation, PluggableActionRequest request) throws DatasourceException, PortalCacheException {
		Collection retCollection = null;
		
		// Branch order does not matter, because the operation names are distinct and were already
		// validated.
		if ("save".equalsIgnoreCase(operation)) {
			retCollection = doSave(collection);
		} else if ("update".equalsIgnoreCase(operation)) {
			retCollection = doUpdate(collection);
		} else if ("insert".equalsIgnoreCase(operation)) {
			retCollection = doInsert(collection);
		} else if ("delete".equalsIgnoreCase(operation)) {
			retCollection = doDelete(collection);
		} else if ("load".equalsIgnoreCase(operation)) {
			retCollection = doLoad(request);
		} else if ("create".equalsIgnoreCase(operation)) {
			retCollection = doCreate(request);
		} else if ("clearcache".equalsIgnoreCase(operation)) {
			doClearCache(collection, request);
			// clearcache returns nothing, so "objects" ends up empty and "object" null.
			retCollection = Collections.EMPTY_LIST;
		}
		
		return retCollection;
	}
	
	
	/**
	 * @param request request
	 * @return response collection
	 */
	private Collection doLoad(PluggableActionRequest request) throws DatasourceException {
		// Rule results come first, followed by any contentid objects, so both parameters can be
		// used together.
		Vector retValues = new Vector();
		
		// load based on rule
		if (request.isParameterSet("rule")) {
			
			// Rule loading needs only a readable datasource, while contentid loading below
			// requires a writeable one.
			Datasource readableDs = getDatasource();

			String rule = ObjectTransformer.getString(request.getParameter("rule"), null);
			String sortBy = ObjectTransformer.getString(request.getParameter("sortby"), null);
			String sortOrderString = ObjectTransformer.getString(request.getParameter("sortorder"), "asc");
			// 1 = ascending, 2 = descending
			int sortOrder = 1;
			// Only "desc" (any case) selects descending order; every other value, including a
			// typo, sorts ascending.
			if ("desc".equalsIgnoreCase(sortOrderString))
				sortOrder = 2;
			Datasource.Sorting sorting[] = null;
			// Without a "sortby" value, sorting stays null and no sort is passed to the result
			// query.
			if (!StringUtils.isEmpty(sortBy))
				sorting = new Datasource.Sorting[] {
					new Datasource.Sorting(sortBy, sortOrder)
				};
			
			// Each prefill entry is turned into an attribute name with toString, so a null element
			// would throw here.
			Collection prefilled = ObjectTransformer.getCollection(request.getParameter("prefill"), Collections.EMPTY_LIST);
			String[] prefilledAttributes = new String[prefilled.size()];
			int i = 0;
			for (Iterator iter = prefilled.iterator(); iter.hasNext(); i++) {
				Object element = iter.next();
				prefilledAttributes[i] = element.toString();
			}
			
			try {
				// parse the rule
				Expression expression = ExpressionParser.getInstance().parse(rule);
				
				// create datasource filter
				DatasourceFilter filter = readableDs.createDatasourceFilter(expression);

				// Module base objects become named base resolvables of the filter; entries without
				// a String key or a Resolvable value are skipped.
				Map baseObjects = this.getContext().getBaseObjects();
				Iterator iter = baseObjects.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();

					if (entry.getKey() instanceof String && entry.getValue() instanceof Resolvable) {
						filter.addBaseResolvable((String) entry.getKey(), (Resolvable) entry.getValue());
					}
				}

				// now return the filter results
				retValues.addAll(readableDs.getResult(filter, prefilledAttributes, 0, -1, sorting));
			} catch (Exception e) {
				// Parse, filter and query errors are all wrapped, with the rule text included in
				// the message.
				throw new DatasourceException("Error while loading objects by rule {" + rule + "}", e);
			}
		}
		
		// load objects based on contentid
		try {
			Object ids = request.getParameter("contentid");

			// contentid may be a collection or a single value; null ids inside a collection are
			// skipped.
			if (ids instanceof Collection) {
				WriteableDatasource loadDs = getWriteableDatasource();
				Collection colIds = (Collection) ids;
			
				for (Iterator iter = colIds.iterator(); iter.hasNext();) {
					String curId = ObjectTransformer.getString(iter.next(), null);
	
					if (curId != null) {
						ElbedorContentObject object = ElbedorContentFactory.createContentObject(curId, loadDs);
	
						retValues.add(object);
					}
				} 
			} else if(ids != null) {
				WriteableDatasource loadDs = getWriteableDatasource();
				String contentid = ObjectTransformer.getString(ids, null);

				if (contentid != null) {
					ElbedorContentObject object = ElbedorContentFactory.createContentObject(contentid, loadDs);

					retValues.add(object);
				}
			}
		} catch (Exception e) {
			throw new DatasourceException("Error while loading object", e);
		}
		
		return retValues;
	}
	
	
	/**
	 * Every request parameter except the three default names becomes an attribute:
	 * operation=create, datasource=x, name=foo gives {name=foo}, and parameters such as rule or
	 * contentid are copied too.
	 */
	private Collection doCreate(PluggableActionRequest request) throws DatasourceException {
		WriteableDatasource datasource = getWriteableDatasource();
		Map objectParameters = new HashMap();
		
		for (Iterator iter = request.getParameterNames().iterator(); iter.hasNext();) {
			String parameterName = (String) iter.next();
			
			if (!DEFAULT_PARAMETERS.contains(parameterName)) {
				objectParameters.put(parameterName, request.getParameter(parameterName));
			}
		}
		
		Changeable createdObject = datasource.create(objectParameters);
		
		// now add the created object to the response collection
		Vector objects = new Vector();
		objects.add(createdObject);
		
		return objects;
	}
	
	
	/**
	 * Delete reports nothing back, so the response carries an empty "objects" and a null "object".
	 */
	private Collection doDelete(Collection collection) throws DatasourceException {
		WriteableDatasource datasource = getWriteableDatasource();
	
		// Versioning datasources also receive the portlet user with the delete.
		if (datasource instanceof WriteableVersioningDatasource) {
			((WriteableVersioningDatasource)datasource).delete(collection, this.getContext().getModule().getElbedorPortletContext().getUser());
		} else {
			datasource.delete(collection);
		}
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * The input collection is returned as the result, so the response shows the objects that were
	 * passed in.
	 */
	private Collection doInsert(Collection collection) throws DatasourceException {
		WriteableDatasource datasource = getWriteableDatasource();
		
		if (datasource instanceof WriteableVersioningDatasource) {
			((WriteableVersioningDatasource)datasource).insert(collection, this.getContext().getModule().getElbedorPortletContext().getUser());
		} else {
			datasource.insert(collection);
		}
		return collection;
	}
	
	private Collection doUpdate(Collection collection) throws DatasourceException {
		WriteableDatasource datasource = getWriteableDatasource();
		
		if (datasource instanceof WriteableVersioningDatasource) {
			((WriteableVersioningDatasource)datasource).update(collection, this.getContext().getModule().getElbedorPortletContext().getUser());
		} else {
			datasource.update(collection);
		}
		return collection;
	}
	
	/**
	 * store performs the save operation, that is an update or an insert of each object.
	 */
	private Collection doSave(Collection collection) throws DatasourceException {
		WriteableDatasource datasource = getWriteableDatasource();
		
		if (datasource instanceof WriteableVersioningDatasource) {
			((WriteableVersioningDatasource)datasource).store(collection, this.getContext().getModule().getElbedorPortletContext().getUser());
		} else {
			datasource.store(collection);
		}
		return collection;
	}
	
	
	/**
	 * Caches are cleared only for a CNWriteableDatasource; any other writeable datasource returns
	 * without doing anything.
	 */
	private void doClearCache(Collection collection, PluggableActionRequest request) throws DatasourceException, PortalCacheException {
		WriteableDatasource ds = getWriteableDatasource();
		
		if (ds instanceof CNWriteableDatasource) {
			// first check the objects if there are some
			if (collection != null) {
				for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
					// Elements that are not Resolvable throw here; the null element that
					// verifyCollection adds when no object was given is skipped below.
					Resolvable object = (Resolvable) iterator.next();
					
					if (object != null) {
						String contentId = ObjectTransformer.getString(object.get("contentid"), null);
						
						if (!StringUtils.isEmpty(contentId)) {
							ElbedorContentFactory.uncacheObject(ds, contentId);
						}
					}
				}
			}

			// now check for configured contentids
			Collection contentIds = ObjectTransformer.getCollection(request.getParameter("contentid"), Collections.EMPTY_LIST);
			
			// Ids from the contentid parameter are uncached as well as ids read from the passed
			// objects, before the query cache is cleared as a whole.
			for (Iterator iterator = contentIds.iterator(); iterator.hasNext();) {
				String contentId = ObjectTransformer.getString(iterator.next(), null);
				
				if (!StringUtils.isEmpty(contentId)) {
					ElbedorContentFactory.uncacheObject(ds, contentId);
				}
			}
			
			((CNWriteableDatasource)ds).clearQueryCache();
		}
	}
	
	
	/**
	 * Examples: "x" becomes [x], null becomes [null], and a collection is returned unchanged.
	 */
	private Collection verifyCollection(Object object) {
		Collection collection = null;
		
		if (!(object instanceof Collection)) {
			// just use a vector
			Vector tmpCollection = new Vector();
			tmpCollection.add(object);
			object = tmpCollection;
		}
		collection = (Collection) object;
		return collection;
	}
	
	/**
	 * returns the configured datasource casted as a WriteableDatasource
	 * @return writeable datasource
	 */
	private WriteableDatasource getWriteableDatasource() throws DatasourceException {
		WriteableDatasource retDS = null;
		Datasource ds = getDatasource();
		
		if (ds instanceof WriteableDatasource) {
			retDS = (WriteableDatasource) ds; 
		} else {
			// A readable-only datasource makes every write, create, clearcache and contentid load
			// fail with this exception.
			throw new DatasourceException("Configured datasource is no WriteableDatasource");
		}
		
		return retDS;
	}
	
	/**
	 * returns the configured datasource, or the default datasource if none is configured
	 * @return datasource (never null)
	 * @throws DatasourceException if no datasource was found
	 */
	private Datasource getDatasource() throws DatasourceException {
		Datasource retDS = null;
		
		// An unknown or empty name falls back to the portlet context's default datasource instead
		// of failing.
		if (datasourceName != null && !"".equals(datasourceName)) {
			retDS = getContext().getModule().getElbedorPortletContext().getDatasource(datasourceName);
		}
		
		if (retDS == null) {
			retDS = getContext().getModule().getElbedorPortletContext().getDatasource();
		}
		
		if (retDS == null) {
			throw new DatasourceException("No Datasource found.");
		}
		return retDS;
	}
}
