package com.elbedor.api.portalnode.templateengine;

import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import java.util.Map;

/**
 * Renders templates (found by id or classification) with the objects put into its context.
 */
public interface TemplateProcessor {

	/**
	 * One key/value pair of a template specification
	 */
	public interface SpecificationItem {

		/**
		 * @return key
		 */
		String getKey();

		/**
		 * @return value
		 */
		String getValue();
	}

	/**
	 * Put an object into the context
	 * @param key key
	 * @param object object
	 * @throws PrivateKeyException if the key is reserved
	 */
	void put(String key, Object object) throws PrivateKeyException;

	/**
	 * Put all objects of the map into the context
	 * @param map map
	 * @throws PrivateKeyException if one of the keys is reserved
	 */
	void putAll(Map map) throws PrivateKeyException;

	/**
	 * @return copy of the context
	 */
	Map getContext();

	/**
	 * Clear the context
	 */
	void reset();

	String getOutput(String templateId) throws TemplateNotFoundException;

	String getOutput(Map map) throws TemplateNotFoundException;

	String getOutput(Map[] maps) throws TemplateNotFoundException;

	String getTemplate(String templateId) throws TemplateNotFoundException;

	String getTemplate(Map map) throws TemplateNotFoundException;

	String getTemplate(Map[] maps) throws TemplateNotFoundException;

	String getOutputForSource(String templateSource) throws TemplateNotFoundException;

	String getOutput(String templateId, ElbedorPortlet module) throws TemplateNotFoundException;

	String getOutput(Map map, ElbedorPortlet module) throws TemplateNotFoundException;

	String getOutput(Map[] maps, ElbedorPortlet module) throws TemplateNotFoundException;

	String getTemplate(String templateId, ElbedorPortlet module) throws TemplateNotFoundException;

	String getTemplate(Map map, ElbedorPortlet module) throws TemplateNotFoundException;

	String getTemplate(Map[] maps, ElbedorPortlet module) throws TemplateNotFoundException;

	String getOutput(String templateId, ElbedorPlugin plugin) throws TemplateNotFoundException;

	String getOutput(Map map, ElbedorPlugin plugin) throws TemplateNotFoundException;

	String getOutput(Map[] maps, ElbedorPlugin plugin) throws TemplateNotFoundException;

	String getTemplate(String templateId, ElbedorPlugin plugin) throws TemplateNotFoundException;

	String getTemplate(Map map, ElbedorPlugin plugin) throws TemplateNotFoundException;

	String getTemplate(Map[] maps, ElbedorPlugin plugin) throws TemplateNotFoundException;

	String getOutputForSource(String templateSource, ElbedorPortlet portlet) throws TemplateNotFoundException;

	String getOutputForSource(String templateSource, ElbedorPlugin plugin) throws TemplateNotFoundException;
}
