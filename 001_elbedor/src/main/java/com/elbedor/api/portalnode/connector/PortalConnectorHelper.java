package com.elbedor.api.portalnode.connector;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.base.MapResolver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper methods for content repository objects outside of the content server.
 */
public class PortalConnectorHelper {

	/**
	 * Get the language variant of an object: the object of the same content set (attribute
	 * contentset_id) in the given language (attribute content_language)
	 * @param object object
	 * @param language language code
	 * @param datasource datasource holding the object
	 * @return language variant or null if there is none
	 * @throws NodeException if the datasource cannot be queried
	 */
	public static Resolvable getLanguageVariant(Resolvable object, String language, Datasource datasource) throws NodeException {
		if (object == null || language == null) {
			return null;
		}
		if (language.equals(object.get("content_language"))) {
			return object;
		}
		Object contentSetId = object.get("contentset_id");

		if (contentSetId == null || datasource == null) {
			return null;
		}
		try {
			DatasourceFilter filter = datasource.createDatasourceFilter(ExpressionParser.getInstance().parse(
					"object.contentset_id == data.contentset && object.content_language == data.language"));
			Map data = new HashMap();

			data.put("contentset", contentSetId);
			data.put("language", language);
			filter.addBaseResolvable("data", new MapResolver(data));
			Collection result = datasource.getResult(filter, null);

			return result.isEmpty() ? null : (Resolvable) result.iterator().next();
		} catch (NodeException e) {
			throw e;
		} catch (Exception e) {
			throw new NodeException("Could not get the language variant {" + language + "} of the object", e);
		}
	}
}
