package com.elbedor.portalnode.datasources;

import com.elbedor.lib.log.NodeLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a container for the datasource and datasource handle informations of one
 * repository / section.
 */
public class DatasourceSectionInformation {

	private Map DatasourceHandles = new HashMap();

	private Map Datasources = new HashMap();

	private Map Definitions = new HashMap();

	/**
	 * Create an empty datasource information container
	 */
	public DatasourceSectionInformation() {
	// create an empty section information
	}

	/**
	 * Create a filled container with the given informations.
	 * @param eDefinitions datasource definitions
	 * @param eDatasourceHandles datasource handles
	 * @param eDatasources datasources
	 */
	public DatasourceSectionInformation(Enumeration eDefinitions, Enumeration eDatasourceHandles, Enumeration eDatasources) {
		// All three enumerations must be non-null and hold the expected struct types, or the
		// setters fail.
		this();

		setDefinitions(eDefinitions);
		setDatasourceHandles(eDatasourceHandles);
		setDatasources(eDatasources);
	}

	/**
	 * Set the datasource definitions.
	 * @param eDefinitions datasource definitions
	 */
	public void setDefinitions(Enumeration eDefinitions) {
		// Each setter replaces the whole map rather than merging. For definitions, a later entry
		// with the same typeid overwrites the earlier one, with no log.
		Definitions = new HashMap();

		while (eDefinitions.hasMoreElements()) {
			DatasourceDefinitionSTRUCT def = (DatasourceDefinitionSTRUCT) eDefinitions.nextElement();

			Definitions.put(def.typeid, def);
		}
	}

	/**
	 * Set the datasource handles.
	 * @param eDatasourceHandles datasource handles
	 */
	public void setDatasourceHandles(Enumeration eDatasourceHandles) {
		DatasourceHandles = new HashMap();

		while (eDatasourceHandles.hasMoreElements()) {
			DatasourceHandleSTRUCT ds = (DatasourceHandleSTRUCT) eDatasourceHandles.nextElement();

			// Here, unlike definitions, the first handle with an id wins and later duplicates are
			// only logged.
			if (DatasourceHandles.containsKey(ds.ID)) {
				NodeLogger.getNodeLogger(getClass()).fatal(
						"Duplicate datasource-handles defined for id {" + ds.ID
								+ "}. Only the first occurrance of the datasource-handle will be available.");
			} else {
				DatasourceHandles.put(ds.ID, ds);
			}
		}
	}

	/**
	 * Set the datasources.
	 * @param eDatasources datasources
	 */
	public void setDatasources(Enumeration eDatasources) {
		Datasources = new HashMap();

		while (eDatasources.hasMoreElements()) {
			DatasourceSTRUCT ds = (DatasourceSTRUCT) eDatasources.nextElement();

			// As with handles, the first datasource with an id wins.
			if (Datasources.containsKey(ds.ID)) {
				NodeLogger.getNodeLogger(getClass()).fatal(
						"Duplicate datasources defined for id {" + ds.ID
								+ "}. Only the first occurrance of the datasource will be available.");
			} else {
				Datasources.put(ds.ID, ds);
			}
		}
	}

	/**
	 * Get all datasource handles
	 * @return iterator for the handles
	 */
	public Iterator getDatasourceHandles() {
		// Iteration order follows the HashMap and is not the order of the input enumeration.
		return DatasourceHandles.values().iterator();
	}

	/**
	 * Get all datasources
	 * @return iterator for the datasources
	 */
	public Iterator getDatasources() {
		return Datasources.values().iterator();
	}

	/**
	 * Get all datasource definitions
	 * @return iterator for the datasource definitions
	 */
	public Iterator getDefinitions() {
		return Definitions.values().iterator();
	}

	/**
	 * Get the datasource with the given id
	 * @param id datasource id
	 * @return datasource handle
	 */
	public DatasourceHandleSTRUCT getDatasource(String id) {
		// Looks up DatasourceHandles, not Datasources, and returns null for an unknown id.
		return (DatasourceHandleSTRUCT) DatasourceHandles.get(id);
	}
	
	/**
	 * Get the datasource definition for the given type id
	 * @param typeid type id
	 * @return datasource definition
	 */
	public DatasourceDefinitionSTRUCT getDefinition(String typeid) {
		return (DatasourceDefinitionSTRUCT) Definitions.get(typeid);
	}
}
