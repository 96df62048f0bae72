/*
 * Turns the parsed datasource section into datasource factories registered with the portal
 * wrapper. For each datasource, load takes its first handle and builds an LDAP or SQL handle from
 * the handle parameters merged over its type definition. It then picks the datasource class from
 * the datasource type and registers a factory under the datasource id. An error in one datasource
 * is logged and skipped, so the rest still load.
 */
package com.elbedor.portalnode.datasources;

import com.elbedor.api.lib.datasource.DatasourceHandle;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.datasource.DatasourceFactory;
import com.elbedor.lib.datasource.LDAPDatasource;
import com.elbedor.lib.datasource.LDAPHandle;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.datasource.SimpleHandlePool;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.admin.ObjectTypeDatasource;
import com.elbedor.portalnode.portal.PortalWrapper;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Creates the datasource factories of the datasource section and registers them with the portal.
 * Handle types: "sql" and "ldap"; datasource types: "contentrepository", "writeablecontentrepository",
 * "ldap" and "objecttype" (the object types of a content repository, for the administration). The parameters of a type's definition are the defaults of its handles and datasources.
 */
public class DatasourceFactoryLoader {

	private static NodeLogger logger = NodeLogger.getNodeLogger(DatasourceFactoryLoader.class);

	private DatasourceFactoryLoader() {
	}

	/**
	 * Builds a new map from the type's definition parameters first and then the given parameters,
	 * so a handle or datasource value wins over the definition default for the same key. For
	 * example, definition {url=a, cache=true} with parameters {url=b} gives {url=b, cache=true}.
	 * Neither input map is changed.
	 */
	private static Map withDefinition(DatasourceSectionInformation section, String typeId, Map parameters) {
		Map result = new HashMap();
		DatasourceDefinitionSTRUCT definition = section.getDefinition(typeId);
		if (definition != null) {
			result.putAll(definition.DefinitionParameter);
		}
		result.putAll(parameters);
		return result;
	}

	/**
	 * Create and register the datasource factories
	 * @param wrapper portal wrapper
	 * @param section datasource section
	 */
	public static void load(PortalWrapper wrapper, DatasourceSectionInformation section) {
		if (section == null) {
			return;
		}
		for (Iterator i = section.getDatasources(); i.hasNext();) {
			DatasourceSTRUCT datasource = (DatasourceSTRUCT) i.next();
			try {
				if (datasource.getHandleIDs().isEmpty()) {
					throw new IllegalArgumentException("datasource has no handle");
				}
				// Only the first listed handle is used; any further handle ids are ignored.
				DatasourceHandleSTRUCT handleConfig = section.getDatasource(datasource.getHandleIDs().get(0));
				if (handleConfig == null) {
					throw new IllegalArgumentException("handle {" + datasource.getHandleIDs().get(0) + "} is not defined");
				}
				DatasourceHandle handle;
				// Any handle type other than "ldap", including a missing one, becomes an SQL
				// handle.
				if ("ldap".equals(handleConfig.typeID)) {
					LDAPHandle ldapHandle = new LDAPHandle(handleConfig.ID);
					ldapHandle.init(withDefinition(section, handleConfig.typeID, handleConfig.ParameterMap));
					handle = ldapHandle;
				} else {
					SQLHandle sqlHandle = new SQLHandle(handleConfig.ID);
					sqlHandle.init(withDefinition(section, handleConfig.typeID, handleConfig.ParameterMap));
					handle = sqlHandle;
				}
				String className;
				if ("ldap".equals(datasource.typeID)) {
					className = LDAPDatasource.class.getName();
				} else if ("writeablecontentrepository".equals(datasource.typeID)) {
					className = CNWriteableDatasource.class.getName();
				} else if ("objecttype".equals(datasource.typeID)) {
					className = ObjectTypeDatasource.class.getName();
				} else {
					// Unknown or missing datasource types fall back to the content repository
					// datasource.
					className = CNDatasource.class.getName();
				}
				// The factory receives the class name rather than an instance, together with a
				// pool holding only the one handle and the datasource parameters merged over the
				// type definition.
				wrapper.setDatasourceFactory(datasource.ID, new DatasourceFactory(datasource.ID, className, new SimpleHandlePool(handle), withDefinition(
						section, datasource.typeID, datasource.ParameterMap)));
			} catch (Exception e) {
				logger.error("Error while creating datasource {" + datasource.ID + "}", e);
			}
		}
	}
}
