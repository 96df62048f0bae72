package com.elbedor.portalnode.templateengine;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.TemplateNotFoundException;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.portalnode.portal.PortalConfiguration;
import com.elbedor.portalnode.portal.PortalWrapper;
import com.elbedor.portalnode.templateengine.templateprocessors.ProfilerDirective;
import com.elbedor.portalnode.templateengine.templateprocessors.VelocityResourceLoader;
import com.elbedor.portalnode.templateengine.templateprocessors.VelocityTemplateProcessor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.portlet.PortletConfig;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Template manager for a template implementation that is compatible with the old portal node
 * implementation. The template manager must be initialized before usage. Make sure to
 * initialize the parameters.
 */
public final class TemplateManager {

	/**
	 * PNode Templates; key is 'class name', value another hashtable.
	 * This inner hashtable its 'pnode template id' and value the template 
	 * 
	 */
	Map pnodeTemplates;

	/**
	 * Module templates
	 *  key is 'class name', value another hashtable.
	 * This inner hashtable its 'class name of module' and value the template 
	 */
	Map moduleTemplates;

	/**
	 * Plugin templates
	 *  key is 'class name', value another hashtable.
	 * This inner hashtable its 'class name of plugin' and value the template 
	 */
	Map pluginTemplates;

	/**
	 * Portaltemplates
	 * key is 'class name', value is the template
	 */
	Map portalTemplates;

	/**
	 *Velocity parameters
	 */
	Hashtable velocityParameters;

	/**
	 * Parameters
	 */
	Hashtable parameters;

	/**
	 * Available Template Loaders
	 */
	Hashtable loaders;

	/**
	 * Class for building the template cache keys for mixed constant 
	 * map items.
	 */
	public static class TemplateCacheKey implements Serializable {
		/**
		 * The key holds the passed arrays and maps themselves, not copies. Changing them after the
		 * key is stored in the cache changes its hash and equality.
		 */
		Map []classificationMaps;
	 	TemplateProcessor.SpecificationItem []mandatoryItems;
		TemplateProcessor.SpecificationItem []optionalItems;
		String pluginId;
		String portletId;
		public TemplateCacheKey(TemplateProcessor.SpecificationItem []mandatoryItems, TemplateProcessor.SpecificationItem []optionalItems, Map []classificationMaps, String pluginId, String portletId) {
			this.mandatoryItems = mandatoryItems;
			this.optionalItems = optionalItems;
			this.classificationMaps = classificationMaps;
			this.pluginId = pluginId;
			this.portletId = portletId;
		}
		public TemplateCacheKey(Map classificationMap, String pluginId, String portletId) {
			this(new Map[]{ classificationMap }, pluginId, portletId);
		}
		public TemplateCacheKey(Map[] classificationMaps, String pluginId, String portletId) {
			this(null, null, classificationMaps, pluginId, portletId);
		}
		/**
		 * Wraps the single map in a one-element array. A request for map m and a request for array
		 * {m} with the same portlet give equal keys and share one cache entry.
		 */
		public TemplateCacheKey(Map classificationMap, String portletId) {
			this(new Map[]{ classificationMap }, portletId);
		}
		public TemplateCacheKey(Map[] classificationMaps, String portletId) {
			this(classificationMaps, null, portletId);
		}
		/**
		 * Sums the element hashes. Equal arrays always give the same sum, so this agrees with
		 * equals. Order is ignored here but not in equals, so reordered arrays only share a hash,
		 * not a key.
		 */
		public int hashCode() {
			int hashCode = 0;
			if(null != classificationMaps) {
				for(Iterator i = new ArrayIterator(classificationMaps); i.hasNext(); ) {
					hashCode += i.next().hashCode();
				}
			}
			if(null != pluginId) {
				hashCode += pluginId.hashCode();
			}
			if(null != portletId) {
				hashCode += portletId.hashCode();
			}
			if(null != mandatoryItems) {
				for(int i = 0; i < mandatoryItems.length; i++) {
					hashCode += mandatoryItems[i].hashCode();
				}
			}
			if(null != optionalItems) {
				for(int i = 0; i < optionalItems.length; i++) {
					hashCode += optionalItems[i].hashCode();
				}
			}
			return hashCode;
		}
		/**
		 * Null arrays and null ids equal only null. Array order matters, so {a,b} and {b,a} are
		 * different keys.
		 */
		public boolean equals(Object obj) {
			if(obj instanceof TemplateCacheKey) {
				TemplateCacheKey cacheKey = (TemplateCacheKey) obj;
				if(!StringUtils.isEqual(pluginId, cacheKey.pluginId)) {
					return false;
				}
				if(!StringUtils.isEqual(portletId, cacheKey.portletId)) {
					return false;
				}
				if(!Arrays.equals(classificationMaps, cacheKey.classificationMaps)) {
					return false;
				}
				if(!Arrays.equals(mandatoryItems, cacheKey.mandatoryItems)){
					return false;
				}
				if(!Arrays.equals(optionalItems, cacheKey.optionalItems)){
					return false;
				}
				return true;
			}
			return false;
		}
		public String toString() {
			StringBuffer buffer = new StringBuffer();

			if(null != classificationMaps) {
				buffer.append("maps: ");
				for(Iterator i = new ArrayIterator(classificationMaps); i.hasNext(); ) {
					buffer.append(i.next()).append(", ");
				}
				buffer.append("|");
			}
			
			if(null != pluginId) {
				buffer.append("plugin: ").append(pluginId).append("|");
			}
			
			if(null != portletId) {
				buffer.append("portlet: ").append(portletId).append("|");
			}
			
			if(null != mandatoryItems) {
				buffer.append("mand: ");
				for(int i = 0; i < mandatoryItems.length; i++) {
					buffer.append(mandatoryItems[i]);
				}
				buffer.append("|");
			}
			
			if(null != optionalItems) {
				buffer.append("opt: ");
				for(int i = 0; i < optionalItems.length; i++) {
					buffer.append(optionalItems[i]);
				}
				buffer.append("|");
			}

			return buffer.toString();
		}
	}

	boolean useTemplateFinderCache = false;
	PortalWrapper portalWrapper;
	private PortalCache templateCache;
	

	/**
	 * Logger
	 */
	private Logger logger = NodeLogger.getLogger(getClass());

	private List allTemplatesSorted = new Vector();

	/**
	 * Get the singleton instance of the template manager. Make sure to
	 * call init before using the instance.
	 */
	public static TemplateManager getInstance() {
		// All maps and tables are null until init runs, so every lookup needs init first.
		return INSTANCE;
	}

	private static final TemplateManager INSTANCE = new TemplateManager();

	private TemplateManager() {}

	/**
	 * Initialize the template manager with the default.portal.xml
	 * configuration. This has to be called before usage of the template
	 * manager. The parameters will be initalized.
	 * @param portalTemplateSection configuration string
	 * @param myPortalWrapper portal wrapper
	 */
	public void init(String portalTemplateSection, PortalWrapper myPortalWrapper) {
		// Order matters here. The wrapper and the maps must exist before parseConfiguration, which
		// initializes loaders with the wrapper and fills the maps. Velocity is configured
		// afterwards because it reads velocityParameters.
		portalWrapper = myPortalWrapper;
		pnodeTemplates = new HashMap();
		moduleTemplates = new HashMap();
		portalTemplates = new HashMap();
		pluginTemplates = new HashMap();
		velocityParameters = new Hashtable();
		parameters = new Hashtable();
		loaders = new Hashtable();
		parseConfiguration(portalTemplateSection);
		initializeVelocityEngine();
		// The cache is used only when portal.templatefinder.cache is true. If it cannot be
		// created, templateCache stays null and every lookup runs uncached.
		useTemplateFinderCache = ObjectTransformer.getBoolean(PortalConfiguration.getParameters().get("portal.templatefinder.cache"), false);
		if(useTemplateFinderCache) {
			try {
				templateCache = PortalCache.getCache("elbedor-portal-templatemanager-templates");
			} catch(PortalCacheException e) {
				logger.error("unable to initialize JCSPortalCache", e);
			}
		}
	}

	/**
	 * Get the template source for the given id and module
	 * @param templateId template id
	 * @param module portlet
	 * @return template source
	 * @throws TemplateNotFoundException
	 */
	public String getTemplateSource(String templateId, ElbedorPortlet module) throws TemplateNotFoundException {
		Template template = getTemplate(templateId, module);

		return getTemplateSource(template);
	}

	/**
	 * Get the template for the given id and module
	 * @param templateId template id
	 * @param module portlet
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	public Template getTemplate(String templateId, ElbedorPortlet module) throws TemplateNotFoundException {
		if (logger.isDebugEnabled()) {
			logger.debug(
				"Looking for template id "
					+ templateId
					+ " for module "
					+ module
					+ " requested.");
		}
		// Lookups by template id are not cached, unlike lookups by classification map.
		Template template = null;

		// 1. look in pnode templates
		if (module != null) {
			template = getPnodeTemplate(templateId, module.getModuleId());
		}

		if (template == null) {
			// look in module templates (module == modulename == fullmoduletype)
			if (module != null) {
				template = getModuleTemplate(templateId, module.getFullModuleType());
			}
			// look in portal templates
			if (template == null) {
				template = getPortalTemplate(templateId);
			}
		}

		if (template == null && logger.isDebugEnabled()) {
			logger.debug(
				"No template found for templateId "
					+ templateId
					+ " in module "
					+ module);
		}

		template = assertTemplateFound(template, templateId, null, null, module, null);

		return template;
	}


	/**
	 * Get the template source for the given id, plugin and module
	 * @param templateId template id
	 * @param plugin plugin
	 * @return template source
	 * @throws TemplateNotFoundException
	 */
	public String getTemplateSource(String templateId, ElbedorPlugin plugin)
		throws TemplateNotFoundException {

		Template template = getTemplate(templateId, plugin);
		return getTemplateSource(template);

	}
	/**
	 * Get the template for the given id, plugin and module
	 * @param templateId template id
	 * @param plugin plugin
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	public Template getTemplate(String templateId, ElbedorPlugin plugin)
		throws TemplateNotFoundException {

		if (logger.isDebugEnabled()) {
			logger.debug(
				"Looking for template id "
					+ templateId
					+ " for plugin "
					+ plugin
					+ " in module "
					+ plugin.getModule()
					+ " requested.");
		}
		Template template = null;

		// 1. look in pnode templates
		template = getPnodeTemplate(templateId, plugin.getModule().getModuleId());

		if (template == null) {
			// look in module templates (module == modulename == fullmoduleype
			template =
				getModuleTemplate(
					templateId,
					plugin.getModule().getFullModuleType());

			if (template == null) {
				// look in plugin templates (plugin == class of plugin == plugin name
				template =
					getPluginTemplate(templateId, plugin.getFullPluginName());

				// look in portal templates
				if (template == null) {
					template = getPortalTemplate(templateId);
				}
			}
		}

		if (template == null && logger.isDebugEnabled()) {
			logger.debug(
				"No template found for templateId "
					+ templateId
					+ " in plugin "
					+ plugin
					+ " in module "
					+ plugin.getModule());
		}
		template = assertTemplateFound(template, templateId, null, null, plugin.getModule(), plugin);
		return template;
	}
	private Template getPnodeTemplate(String templateId, String pnodeId)
		throws TemplateNotFoundException {
		Template template = getTemplateHelper(templateId, pnodeTemplates, pnodeId);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug("Found template " + templateId + " in pnode " + pnodeId);
			} else {
				logger.debug("Not found template " + templateId + " in pnode " + pnodeId);
			}
		}
		return template;
	}

	private Template getModuleTemplate(String templateId, String moduleName)
		throws TemplateNotFoundException {
		Template template = getTemplateHelper(templateId, moduleTemplates, moduleName);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug("Found template " + templateId + " in module " + moduleName);
			} else {
				logger.debug(
					"Not found template " + templateId + " in module " + moduleName);
			}
		}
		return template;
	}

	private Template getPluginTemplate(String templateId, String pluginName)
		throws TemplateNotFoundException {
		Template template = getTemplateHelper(templateId, pluginTemplates, pluginName);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug("Found template " + templateId + " in plugin " + pluginName);
			} else {
				logger.debug(
					"Not found template " + templateId + " in plugin " + pluginName);
			}
		}
		return template;
	}

	private Template getPortalTemplate(String templateId)
		throws TemplateNotFoundException {
		Template template = getTemplateHelper(templateId, portalTemplates);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug("Found template " + templateId + " in portaltemplates.");
			} else {
				logger.debug("Not found template " + templateId + " in portaltemplates.");
			}
		}
		return template;
	}


	/**
	 * Get the template source for the given id and module
	 * @param map template class
	 * @param module portlet
	 * @return template source
	 * @throws TemplateNotFoundException
	 */
	public String getTemplateSource(Map map, ElbedorPortlet module)
		throws TemplateNotFoundException {
		Template template = getTemplate(map, module);

		return getTemplateSource(template);

	}
	/**
	 * Get the template source for the given id, plugin and module
	 * @param map template class
	 * @param plugin plugin
	 * @return template source
	 * @throws TemplateNotFoundException
	 */
	public String getTemplateSource(Map map, ElbedorPlugin plugin)
		throws TemplateNotFoundException {
		Template template = getTemplate(map, plugin);

		return getTemplateSource(template);

	}

	/**
	 * Get the template source for the given list of ids and module
	 * @param maps array of templates classes
	 * @param module portlet
	 * @return template source
	 * @throws TemplateNotFoundException
	 */
	public String getTemplateSource(Map[] maps, ElbedorPortlet module)
		throws TemplateNotFoundException {
		return getTemplateSource(getTemplate(maps, module));
	}
	/**
	 * Get the template for the given list of ids and module
	 * @param maps array of templates classes
	 * @param portlet portlet
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	public Template getTemplate(Map[] maps, ElbedorPortlet portlet)
		throws TemplateNotFoundException {
		Template template = null;
		
		TemplateCacheKey cacheKey = new TemplateCacheKey(maps, portlet != null ? portlet.getModuleId() : null);
		
		template = getCachedTemplate(cacheKey);
		
		if(null == template) {
			
			// Maps are tried in array order and the first match wins. An empty array goes straight
			// to the not-found handling.
			for (int i = 0; i < maps.length; i++) {
				Map map = maps[i];
	
				// Assertion is off for each single map. Otherwise a miss on one map would throw or
				// return the placeholder before later maps are tried.
				template = getTemplate(map, portlet, false);
	
				if (template != null) {
					break;
				}
			}
	
			template = assertTemplateFound(template, null, null, maps, portlet, null);
			// The result of assertTemplateFound is cached too. A missing template therefore keeps
			// yielding the message placeholder until the cache is cleared. When halt throws,
			// nothing is cached.
			cacheTemplate(cacheKey, template);			
			
			return template;
		} else {
			return template;
		}
	}
	/**
	 * Get the template source for the given list of ids, plugin and module
	 * @param maps array of templates classes
	 * @param plugin plugin
	 * @return template source
	 * @throws TemplateNotFoundException
	 */
	public String getTemplateSource(Map[] maps, ElbedorPlugin plugin)
		throws TemplateNotFoundException {

		try {
			return getTemplateSource(getTemplate(maps, plugin));
		} catch (TemplateNotFoundException e) {
			logger.error("template '" + maps.toString() + "' not found.", e);
			throw e;
		}

	}
	/**
	 * Get the template for the given list of ids, plugin and module
	 * @param maps array of templates classes
	 * @param plugin plugin
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	public Template getTemplate(Map[] maps, ElbedorPlugin plugin)
		throws TemplateNotFoundException {

		Template template = null;
		
		// The plugin name is part of the key, so plugin lookups and portlet lookups never share a
		// cache entry, even for the same maps.
		TemplateCacheKey cacheKey = new TemplateCacheKey(maps, plugin.getFullPluginName(), plugin.getModule().getModuleId());
		
		template = getCachedTemplate(cacheKey);
		
		if(null == template) {

			Map map = null;
			for (int i = 0; i < maps.length; i++) {
				map = maps[i];
				template = getTemplate(map, plugin, false);
				if (template != null) {
					break;
				}
			}
			template = assertTemplateFound(template, null, null, maps, plugin.getModule(), plugin);
			cacheTemplate(cacheKey, template);
			return template;
		} else {
			return template;
		}

	}
	/**
	 * Get the template for the given template class and module
	 * @param map template class
	 * @param module portlet
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	public Template getTemplate(Map map, ElbedorPortlet module)
		throws TemplateNotFoundException {
		TemplateCacheKey cacheKey = new TemplateCacheKey(map, module != null ? module.getModuleId() : null);
		Template template = getCachedTemplate(cacheKey);
		if(null == template) {
			template = getTemplate(map, module, true);
			cacheTemplate(cacheKey, template);
		}
		return template;
	}
	
	/**
	 * Get the template for the given template class and module
	 * @param map template class
	 * @param module portlet
	 * @param doAssertion whether to handle a missing template according to the parameters
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	private Template getTemplate(Map map, ElbedorPortlet module, boolean doAssertion)
		throws TemplateNotFoundException {
		try {
			// Begin and end marks are paired in finally, so profiling stays balanced even when the
			// lookup throws.
			RuntimeProfiler.beginMark("TemplateEngine2/TemplateManager.getTemplate", map);
			
			if (logger.isDebugEnabled()) {
				logger.debug(
					"Looking for template class "
						+ map
						+ " in module "
						+ module
						+ "requested.");
			}
			// Lookup order is pnode, then module, then portal. A template registered closer to the
			// portlet hides a portal-wide one with the same classification. Without a portlet only
			// portal templates are searched.
			Template template = null;
			 
			// 1. look in pnode templates
			if (module != null) {
				template = getPnodeTemplate(map, module.getModuleId());
			}
			if (template == null) {
				// look in module templates (module == modulename == fullmoduletype)
				if (module != null) {
					template = getModuleTemplate(map, module.getFullModuleType());
				}
				// look in portal templates
				if (template == null) {
					template = getPortalTemplate(map);
				}
			}
			if (template == null && logger.isDebugEnabled()) {
				logger.debug(
					"No template found template class " + map + " in module " + module);
			}
			if(doAssertion) {
				template = assertTemplateFound(template, null, map, null, module, null);
			}
			return template;
		} finally {
			RuntimeProfiler.endMark("TemplateEngine2/TemplateManager.getTemplate", map);
		}
	}

	/**
	 * Get the template for the given template class, plugin and module
	 * @param map template class
	 * @param plugin plugin
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	public Template getTemplate(Map map, ElbedorPlugin plugin)
		throws TemplateNotFoundException {
		TemplateCacheKey cacheKey = new TemplateCacheKey(map, plugin.getFullPluginName(), plugin.getModule().getModuleId());
		Template template = getCachedTemplate(cacheKey);
		if(null == template) {
			template = getTemplate(map, plugin, true);
			cacheTemplate(cacheKey, template);
		}
		return template;
	}
	
	/**
	 * Get the template for the given template class, plugin and module
	 * @param map template class
	 * @param plugin plugin
	 * @param doAssertion whether to handle a missing template according to the parameters
	 * @return template
	 * @throws TemplateNotFoundException
	 */
	private Template getTemplate(Map map, ElbedorPlugin plugin, boolean doAssertion)
		throws TemplateNotFoundException {
		if (logger.isDebugEnabled()) {
			logger.debug(
				"Looking for template class "
					+ map
					+ " for plugin "
					+ plugin
					+ " in module "
					+ plugin.getModule()
					+ " requested.");
		}
		// Plugins add a plugin level between module and portal. plugin.getModule() must not be
		// null here.
		Template template = null;

		// 1. look in pnode templates
		template = getPnodeTemplate(map, plugin.getModule().getModuleId());

		if (template == null) {
			// look in module templates (module == modulename == fullmoduleype
			template =
				getModuleTemplate(map, plugin.getModule().getFullModuleType());

			if (template == null) {
				// look in plugin templates (plugin == class of plugin == plugin name
				template = getPluginTemplate(map, plugin.getFullPluginName());

				// look in portal templates
				if (template == null) {
					template = getPortalTemplate(map);
				}
			}
		}
		if (template == null && logger.isDebugEnabled()) {
			logger.debug(
				"No template found for template class "
					+ map
					+ " in plugin "
					+ plugin
					+ " in module "
					+ plugin.getModule());
		}
		if(doAssertion) {
			template = assertTemplateFound(template, null, map, null, plugin.getModule(), plugin);
		}
		return template;
	}

	private Template getPnodeTemplate(Map map, String pnodeId)
		throws TemplateNotFoundException {
		Template template = getTemplateHelper(map, pnodeTemplates, pnodeId);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug(
					"Found template for class " + map + " in pnode " + pnodeId);
			} else {
				logger.debug(
					"Not found template for class " + map + " in pnode " + pnodeId);
			}
		}
		return template;
	}

	private Template getModuleTemplate(Map map, String moduleName)
		throws TemplateNotFoundException {
		Template template = getTemplateHelper(map, moduleTemplates, moduleName);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug("found template for class " + map + " in module " + moduleName);
			} else {
				logger.debug(
					"Not found template for class " + map + " in module " + moduleName);
			}
		}
		return template;
	}

	private Template getPluginTemplate(Map map, String pluginName)
		throws TemplateNotFoundException {
		Template template = getTemplateHelper(map, pluginTemplates, pluginName);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug("found template for class " + map + " in plugin " + pluginName);
			} else {
				logger.debug(
					"Not found template for class " + map + " in plugin " + pluginName);
			}
		}
		return template;
	}

	private Template getPortalTemplate(Map map) throws TemplateNotFoundException {
		Template template = getTemplateHelper(map, portalTemplates);
		if (logger.isDebugEnabled()) {
			if (template != null) {
				logger.debug("found template for class " + map + " in portaltemplates.");
			} else {
				logger.debug("Not found template for class " + map + " in portaltemplates.");
			}
		}
		return template;
	}
	private Template getTemplateHelper(Map map, Map holder, String extraKey) {
		Template template = null;
		if (holder.containsKey(extraKey)) {
			Map templateMap = (Map) holder.get(extraKey);
			template = getTemplateHelper(map, templateMap);
		}
		return template;
	}
	private Template getTemplateHelper(Map map, Map holder) {
		return (Template) holder.get(map);
	}
	private Template getTemplateHelper(String templateId, Map holder, String extraKey) {
		Template template = null;
		if (holder.containsKey(extraKey)) {
			Map templateMap = (Map) holder.get(extraKey);
			template = getTemplateHelper(templateId, templateMap);
		}
		return template;
	}
	private Template getTemplateHelper(String templateId, Map holder) {
		return (Template) holder.get(templateId);
	}

	/**
	 * Get the source for the given template
	 * @param template template
	 * @return source of the template
	 * @throws TemplateNotFoundException
	 */
	public String getTemplateSource(Template template)
		throws TemplateNotFoundException {
		if (template == null) {
			// Follows the same rules as assertTemplateFound. Halt throws first, then the message
			// text is returned as the source, otherwise the exception is thrown.
			if ("true".equals(parameters.get("on.invalid.template.halt"))) {
				throw new TemplateNotFoundException();
			}
			if (parameters.get("on.invalid.template.message") != null) {
				return parameters.get("on.invalid.template.message").toString();
			}
			throw new TemplateNotFoundException();
		}
		return template.getSource();
	}

	/**
	 * Get a template processor
	 * @param portlet portlet
	 * @param portletConfig portletconfig
	 * @return template processor
	 */
	public TemplateProcessor getTemplateProcessor(
		ElbedorPortlet portlet,
		PortletConfig portletConfig) {
		// A new processor is created on each call and nothing is pooled, so
		// returnTemplateProcessor has nothing to release.
		return new VelocityTemplateProcessor(this, portletConfig);
	}

	/**
	 * Get a template processor
	 * @param module portlet
	 * @param portletConfig portletconfig
	 * @return template processor
	 */
	public TemplateProcessor getTemplateProcessor(
		ElbedorPortlet module,
		PortletConfig portletConfig,
		RenderRequest renderRequest,
		RenderResponse renderResponse) {
		return new VelocityTemplateProcessor(
			this,
			portletConfig,
			renderRequest,
			renderResponse);
	}
	/**
	 * Get a template processor
	 * @param plugin the plugin
	 * @param portletConfig portletconfig
	 * @return template processor
	 */
	public TemplateProcessor getTemplateProcessor(
		ElbedorPlugin plugin,
		PortletConfig portletConfig) {
		return new VelocityTemplateProcessor(this, portletConfig);
	}

	/**
	 * Get a template processor
	 * @param plugin the plugin
	 * @param portletConfig portletconfig
	 * @return template processor
	 */
	public TemplateProcessor getTemplateProcessor(
		ElbedorPlugin plugin,
		PortletConfig portletConfig,
		RenderRequest renderRequest,
		RenderResponse renderResponse) {
		return new VelocityTemplateProcessor(
			this,
			portletConfig,
			renderRequest,
			renderResponse);
	}
	/**
	 * Return a template processor
	 * @param templateProcessor template processor
	 */
	public void returnTemplateProcessor(TemplateProcessor templateProcessor) {
		// nothing to do
	}

	/**
	 * Parse the configuration.
	 * @param configuration the configuration string
	 */
	private void parseConfiguration(String configuration) {

		// With no configuration nothing is parsed and no portal templates are set, so the maps
		// stay empty.
		if (configuration == null) {
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		DocumentBuilder builder;

		// Parse errors are logged, not thrown. Values read before the failure stay in place.
		try {
			// External entities are turned off, so parsing cannot pull in content from outside the
			// configuration string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(configuration)));
			NodeList nlist;
			nlist = document.getElementsByTagName("template-section");
			if (nlist.getLength() > 1) {
				logger.warn("Only one occurence of <template-section> is allowed.");
				return;
			}
			if (nlist.getLength() == 0) {
				logger.warn("No <template-section> spezified.");
				return;
			}
			Element root = (Element) nlist.item(0);

			NodeList velParList = root.getElementsByTagName("velocity-parameters");
			if (velParList.getLength() > 1) {
				logger.warn("Only one occurence of <velocity-parameters> is allowed.");
			} else if (velParList.getLength() == 1) {
				Node velPar = velParList.item(0);
				NodeList nl = velPar.getChildNodes();

				// skip comment and text nodes, only parameter elements are read
				for (int j = 0; j < nl.getLength(); j++) {
					Node n = nl.item(j);
					int nodeType = n.getNodeType();
					if (nodeType != Node.COMMENT_NODE && nodeType != Node.TEXT_NODE) {
						String id =
							n.getAttributes().getNamedItem("id").getNodeValue();
						velocityParameters.put(id, n.getFirstChild().getNodeValue());
					}
				}
			}
			NodeList parList = root.getElementsByTagName("parameters");

			if (parList.getLength() == 0) {
				logger.warn("Only one occurence of <parameters> is allowed.");
			} else if (parList != null) {

				Node par = parList.item(0);

				NodeList nl = par.getChildNodes();

				// skip comment and text nodes, only parameter elements are read
				for (int j = 0; j < nl.getLength(); j++) {
					Node n = nl.item(j);
					int nodeType = n.getNodeType();
					if (nodeType != Node.COMMENT_NODE && nodeType != Node.TEXT_NODE) {
						Node namedItem = n.getAttributes().getNamedItem("id");
						Node firstChild = n.getFirstChild();
						if (namedItem != null && firstChild != null) {
							String id = namedItem.getNodeValue();

							// A later parameter with the same id overrides the earlier one.
							parameters.put(id, firstChild.getNodeValue());
						} else {
							logger.warn("No NodeID or Value found in parsing of configuration");
						}
					}
				}
			}
			NodeList loadersList = root.getElementsByTagName("template-loaders");

			if (loadersList.getLength() != 1) {
				logger.warn("Only one occurence of <template-loader> is allowed.");
			} else if (loadersList != null) {

				Element loadersElement = (Element) loadersList.item(0);

				NodeList nl = loadersElement.getElementsByTagName("template-loader");
				for (int j = 0; j < nl.getLength(); j++) {
					Element n = (Element) nl.item(j);
					int nodeType = n.getNodeType();
					if (nodeType != Node.COMMENT_NODE && nodeType != Node.TEXT_NODE) {

						Properties loaderProperties = new Properties();

						String id = n.getAttributeNode("id").getValue();
						// do not generate a loader with name "elbedor.portletapp" -- will be
						// loaded by default
						if ("elbedor.portletapp".equals(id)) {
							// This id is reserved. Templates with loader id "elbedor.portletapp"
							// load from the portlet application and are never given a configured
							// loader.
							logger.error("Cannot generate a template loader with restricted id {" + id + "}");
						} else {
							String className = StringUtils.collapseString(n.getElementsByTagName("class-name")
								.item(0)
								.getFirstChild()
								.getNodeValue());

							// now let's check if some parameters are set as well
							Element clp = (Element) n.getElementsByTagName("parameters").item(0);
							if (clp != null) {
								NodeList clParameters = clp.getElementsByTagName("parameter");
								// we need to iterate over each node (child) and set the properties...
								for (int i = 0; i < clParameters.getLength(); i++) {
									Node e = clParameters.item(i);
									String paramId = e.getAttributes().getNamedItem("id").getNodeValue();
									// Loader parameter values are whitespace-collapsed, and a
									// repeated id keeps the last value.
									String paramValue = StringUtils.collapseString(e.getFirstChild().getNodeValue());
									loaderProperties.put(paramId, paramValue);
								}
							}
							try {
								// The class must implement TemplateLoader and have an accessible
								// no-argument constructor for newInstance.
								Class myClass = Class.forName(className);

								if (TemplateLoader.class.isAssignableFrom(myClass)) {
									TemplateLoader loaderClass =
										(TemplateLoader) myClass.newInstance();

									// init the template loader with the specified properties
									loaderClass.init(loaderProperties, portalWrapper);

									// A later loader with the same id replaces the earlier one.
									loaders.put(id, loaderClass);
								} else {
									logger.warn(
										"Could not use the TemplateLoader class "
											+ className
											+ ". It is not a valid loader.");
								}
							} catch (ClassNotFoundException e) {
								logger.warn(
									"The class "
										+ className
										+ " defined for loader "
										+ id
										+ " cannot be loaded!");
							} catch (IllegalAccessException e) {
								logger.error(
									"Could not access the class " + className + ".",
									e);
							} catch (InstantiationException e) {
								logger.error(
									"Could not instantiate the class " + className + ".",
									e);
							}

						}
					}

				}
			}
			// Portal templates are set last, after the loaders exist, because setTemplates
			// resolves each template's loader id.
			setPortalTemplates(
				TemplatesXMLParser.getTemplates(
					configuration,
					"Portal-wide Configuration (default.portal.xml)"));

		} catch (SAXParseException spe) {
			// Error generated by the parser
			logger.warn(
				"Parsing error, line "
					+ spe.getLineNumber()
					+ ", uri "
					+ spe.getSystemId()
					+ "  "
					+ spe.getMessage()
					+ ".", spe);
		} catch (SAXException sxe) {
			logger.warn("Parsing error.", sxe);
		} catch (ParserConfigurationException pce) {
			// Parser with specified options can't be built
			logger.warn("Parser Configuration error.", pce);
		} catch (IOException ioe) {
			// I/O error
			logger.warn("I/O error.", ioe);
		}
	}
	public void setPortalTemplates(Collection templates) {
		setTemplates(templates, portalTemplates);
	}
	public void setPluginTemplates(Collection templates, String pluginName) {
		setTemplates(templates, pluginTemplates, pluginName);
	}
	public void setModuleTemplates(Collection templates, String moduleId) {
		setTemplates(templates, moduleTemplates, moduleId);
	}
	public void setPNodeTemplates(Collection templates, String pnodeId) {
		setTemplates(templates, pnodeTemplates, pnodeId);
	}
	private void setTemplates(Collection templates, Map holder) {
		if(null != templateCache) {
			try {
				// The whole cache is cleared because any cached lookup may resolve differently
				// once templates change, including a cached placeholder.
				templateCache.clear();
			} catch (PortalCacheException e) {
				logger.warn("unable to clear template cache", e);
			}
		}
		Iterator templatesIt = templates.iterator();
		while (templatesIt.hasNext()) {
			Template template = (Template) templatesIt.next();
			TemplateLoader loader = null;
			// templates with the loader id "elbedor.portletapp" get no template loader (will load from portlet app)
			if (template.getLoaderId() != null && !"elbedor.portletapp".equals(template.getLoaderId())) {
				loader = (TemplateLoader) loaders.get(template.getLoaderId());
				if (loader == null) {
					logger.error(
						"There is no loader defined for the loader id \""
							+ template.getLoaderId()
							+ "\" , template id \""
							+ template.getId()
							+ "\"");
				}
				// An unknown loader id still sets a null loader after logging, and the template is
				// kept.
				template.setTemplateLoader(loader);
			}
			// Templates are keyed by classification object, so a later template with the same
			// classification replaces the earlier one.
			holder.put(template.getClassificationObject(), template);
		}
		// Rebuilt on every change so the binary search in getTemplate(String) always sees a sorted
		// list.
		rebuildFullTemplateList();
	}
	private void setTemplates(Collection templates, Map holder, String extraKey) {
		Map templateMap = null;
		// An existing inner map is reused, so templates for the same key accumulate across calls
		// instead of replacing the whole set.
		if (holder != null && holder.containsKey(extraKey)) {
			templateMap = (Map) holder.get(extraKey);
		} else {
			templateMap = new HashMap();
			holder.put(extraKey, templateMap);
		}
		setTemplates(templates, templateMap);
	}
	
	private void rebuildFullTemplateList() {
		allTemplatesSorted.clear();
		allTemplatesSorted.addAll(portalTemplates.values());
		for (Iterator iter = pluginTemplates.values().iterator(); iter.hasNext();) {
			Map templateMap = (Map) iter.next();
			allTemplatesSorted.addAll(templateMap.values());
		}
		for (Iterator iter = moduleTemplates.values().iterator(); iter.hasNext();) {
			Map templateMap = (Map) iter.next();
			allTemplatesSorted.addAll(templateMap.values());
		}
		for (Iterator iter = pnodeTemplates.values().iterator(); iter.hasNext();) {
			Map templateMap = (Map) iter.next();
			allTemplatesSorted.addAll(templateMap.values());
		}
		// Sorted with the same comparator that getTemplate(String) passes to binarySearch. That
		// comparator must therefore accept a String id as one of its arguments.
		Collections.sort(allTemplatesSorted, TemplateComparator.getInstance());
	}
	
	private void initializeVelocityEngine() {
		boolean resourceLoadersSet = false;
		boolean userDirectivesSet = false;
		
		String additionalUserDirective = ProfilerDirective.class.getName();
		
		
		// Every property must be set before Velocity.init, which reads them for the process-wide
		// engine.
		Velocity.setProperty("elbedor.resource.loader.cache", "true");
		Velocity.setProperty("elbedor.resource.loader.modificationCheckInterval", "1");
		Velocity.setProperty("runtime.introspector.uberspect", "com.elbedor.portalnode.templateengine.ChangeableVelocityUberspectImpl");
		for (Enumeration properties = velocityParameters.keys(); properties.hasMoreElements();) {
			String property = (String) properties.nextElement();
			String value = (String) velocityParameters.get(property);
			if ("file.resource.loader.path".equals(property)) {
				value = StringUtils.resolveSystemProperties(value);
				File testFile = new File(portalWrapper.getRealPath(value));
				// The path is replaced by the portal's real path only when that is a readable
				// directory. Otherwise the configured value is passed on unchanged.
				if (testFile.isDirectory() && testFile.canRead()) {
					value = portalWrapper.getRealPath(value);
				}
			} else if ("velocimacro.library".equals(property)) {
				value = StringUtils.resolveSystemProperties(value);
			} else if ("resource.loader".equals(property)) {
				// The portal loaders are appended to any configured list. For example "class"
				// becomes "class,file,elbedor", so "file" and "elbedor" are always present.
				value = value + ",file,elbedor";
				resourceLoadersSet = true;
			} else if ("userdirective".equals(property)) {
				// ProfilerDirective is always registered, appended after any configured
				// directives.
				value = value + "," + additionalUserDirective;
				userDirectivesSet = true;
			}
			Velocity.setProperty(property, value);
		}
		if(!resourceLoadersSet) {
			Velocity.setProperty("resource.loader", "file,elbedor");
		}
		if(!userDirectivesSet) {
			Velocity.setProperty("userdirective", additionalUserDirective);
		}
		Velocity.setProperty("elbedor.resource.loader.class", VelocityResourceLoader.class.getName());

		try {
			Velocity.init();
		} catch (Exception e) {
			// A failed init is only logged, not rethrown, so init of the manager still completes.
			logger.fatal("Error while initializing Velocity engine: ", e);
		}

	}

	public boolean useWrapperTemplate(ElbedorPortletContext context) {
		if (parameters.containsKey("wrappertemplate.showrule")) {

			RuleTree ruleTree = context.createPortalRuleTree();

			try {
				// The rule is parsed again on every call, against a fresh portal rule tree for
				// this context.
				ruleTree.parse(parameters.get("wrappertemplate.showrule").toString());
				Rule rule = new Rule(ruleTree);
				return rule.match();
			} catch (ParserException ex) {
				logger.error("error while parsing wrappertemplate.showrule", ex);
				// The failing rule is removed so the error is logged only once. From then on this
				// returns false until parameters are filled again.
				parameters.remove("wrappertemplate.showrule");
				return false;
			}
		}
		return false;
	}
	private Template assertTemplateFound(
		Template template,
		String id,
		Map templateClass,
		Map[] templateClassSequence,
		ElbedorPortlet portlet,
		ElbedorPlugin plugin)
		throws TemplateNotFoundException {
		if (template != null) {
			return template;
		}
		// Halt wins over the message. With on.invalid.template.halt set to "true", the exception
		// is thrown even when a message is configured.
		if ("true".equals(parameters.get("on.invalid.template.halt"))) {
			throw new TemplateNotFoundException(
				getTemplateRequestDescription(id, templateClass, templateClassSequence, portlet, plugin));
		}
		if (parameters.get("on.invalid.template.message") != null) {
			// The placeholder carries the request data for description. It is not put into any
			// holder.
			Template emptyTemplate =
				Template.getEmptyInstance(parameters.get("on.invalid.template.message").toString(), id, templateClass, templateClassSequence);

			return emptyTemplate;
		}
		throw new TemplateNotFoundException(
			getTemplateRequestDescription(id, templateClass, templateClassSequence, portlet, plugin));
	}
	
	private Template assertTemplateFound(Template template, TemplateProcessor.SpecificationItem[] mandatoryItems, TemplateProcessor.SpecificationItem[] optionalItems, ElbedorPortlet portlet,
			ElbedorPlugin plugin) throws TemplateNotFoundException {
		if (template != null) {
			return template;
		}
		if ("true".equals(parameters.get("on.invalid.template.halt"))) {
			throw new TemplateNotFoundException(
				getTemplateRequestDescription(mandatoryItems, optionalItems, portlet, plugin));
		}
		if (parameters.get("on.invalid.template.message") != null) {
			Map map = new HashMap();

			for(int i = 0; i < mandatoryItems.length; i++) {
				// Builds the same combined map as the lookup, with optional values winning on
				// shared keys, so the placeholder describes the full request.
				map.put(mandatoryItems[i].getKey(), mandatoryItems[i].getValue());
			}

			for(int i = 0; i < optionalItems.length; i++) {
				map.put(optionalItems[i].getKey(), optionalItems[i].getValue());
			}

			Template emptyTemplate =
				Template.getEmptyInstance(parameters.get("on.invalid.template.message").toString(), null, map, null);

			return emptyTemplate;
		}
		throw new TemplateNotFoundException(
			getTemplateRequestDescription(mandatoryItems, optionalItems, portlet, plugin));

	}
	
	private static String getTemplateRequestDescription(TemplateProcessor.SpecificationItem[] mandatoryItems,
		TemplateProcessor.SpecificationItem[] optionalItems, ElbedorPortlet portlet, ElbedorPlugin plugin) {
		StringBuffer description = new StringBuffer();
		
		if(null != mandatoryItems && mandatoryItems.length > 0) {
			description.append("mandatory: {");
			for(int i = 0; i < mandatoryItems.length; i++) {
				// Items are appended without a separator, for example "mandatory: {a=1b=2} ".
				description.append(mandatoryItems[i].getKey()).append("=").append(mandatoryItems[i].getValue());
			}
			description.append("} ");
		}

		if(null != optionalItems && optionalItems.length > 0) {
			description.append("optional: {");
			for(int i = 0; i < optionalItems.length; i++) {
				description.append(optionalItems[i].getKey()).append("=").append(optionalItems[i].getValue());
			}
			description.append("} ");
		}

		description.append("requested by ");
		
		if(portlet != null) {
			description.append("portlet {").append(portlet.getModuleId()).append("} ");
		}
		if(plugin != null) {
			description.append("plugin {").append(plugin.getFullPluginName()).append("}");
		}
		
		return description.toString();
	}
	private static String getTemplateRequestDescription(
		String id,
		Map classes,
		Map[] multiClasses,
		ElbedorPortlet portlet,
		ElbedorPlugin plugin) {
		StringBuffer description = new StringBuffer();
		// Only the first non-null of id, class and classes is described, for example "id: {list}
		// requested by portlet {p1} ".
		if (id != null) {
			description.append("id: {").append(id).append("} ");
		} else if (classes != null) {
			description.append("class: {").append(classes).append("} ");
		} else if (multiClasses != null) {
			description.append("classes: {").append(multiClasses).append("} ");
		}
		description.append("requested by ");
		if(portlet != null) {
			description.append("portlet {").append(portlet.getModuleId()).append("} ");
		}
		if(plugin != null) {
			description.append("plugin {").append(plugin.getFullPluginName()).append("}");
		}
		return description.toString();
	}
	public boolean isCompatibilityMode() {
		return portalWrapper.isTemplateEngine2CompatibilityMode();
	}

	public Template getTemplate(String internalId) {
		Template template = null;
		// A negative index means no template has this id. Null is returned without the
		// on.invalid.template handling.
		int templateIndex = Collections.binarySearch(allTemplatesSorted, internalId, TemplateComparator.getInstance());
		if(templateIndex >= 0) {
			template = (Template) allTemplatesSorted.get(templateIndex);
		}
		return template;
	}

	public Template getTemplate(TemplateProcessor.SpecificationItem[] mandatoryItems, TemplateProcessor.SpecificationItem[] optionalItems, ElbedorPortlet portlet) throws TemplateNotFoundException {
		Template template = null;
	
		TemplateCacheKey cacheKey = new TemplateCacheKey(mandatoryItems, optionalItems, null, null, portlet != null ? portlet.getModuleId() : null);
		
		template = getCachedTemplate(cacheKey);

		if(null == template) {
		
			// Optional items are put after mandatory ones, so on a shared key the optional value
			// is used in the first lookup.
			Map map = new HashMap();

			for(int i = 0; i < mandatoryItems.length; i++) {
				map.put(mandatoryItems[i].getKey(), mandatoryItems[i].getValue());
			}

			for(int i = 0; i < optionalItems.length; i++) {
				map.put(optionalItems[i].getKey(), optionalItems[i].getValue());
			}

			// -1 means no optional item has been dropped yet, so every optional item may still be
			// removed.
			template = getTemplate(optionalItems, portlet, map, -1);

			template = assertTemplateFound(template, mandatoryItems, optionalItems, portlet, null);
			
			cacheTemplate(cacheKey, template);			
		}
		return template;
	}

	/**
	 * Search a template for the current map, dropping optional items from the
	 * end one by one (recursively) until a template is found.
	 */
	private Template getTemplate(TemplateProcessor.SpecificationItem[] optionalItems, ElbedorPortlet portlet, Map currentMap, int removedOptionalItem) throws TemplateNotFoundException {
		Template template = getTemplate(currentMap, portlet, false);
		// Walks every subset of the optional items exactly once, depth first. Only items after
		// removedOptionalItem are removed, so no subset repeats. With two items a0 and a1 the maps
		// tried are {a0,a1}, then {a0}, then {a1}, then {}. Mandatory items are never removed, and
		// n optional items cost up to 2^n lookups.
		for(int i = optionalItems.length - 1; template == null && i > removedOptionalItem; i--) {
			currentMap.remove(optionalItems[i].getKey());
			template = getTemplate(optionalItems, portlet, currentMap, i);
			// Puts the removed item back so the next branch and the caller see the map unchanged.
			currentMap.put(optionalItems[i].getKey(), optionalItems[i].getValue());
		}
		return template;
	}

	private Template getCachedTemplate(TemplateCacheKey cacheKey) {
		if(useTemplateFinderCache && null != templateCache) {
			try {
				return (Template) templateCache.get(cacheKey);
			} catch (PortalCacheException e) {
				// A cache error counts as a miss, so the template is looked up again.
				logger.warn("could not retrieve template from cache", e);
				return null;
			}
		}
		return null;
	}

	private void cacheTemplate(TemplateCacheKey cacheKey, Template template) {
		if(useTemplateFinderCache && null != templateCache) {
			try {
				templateCache.put(cacheKey, template);
			} catch (PortalCacheException e) {
				logger.warn("could not put template into cache", e);
			}
		} else {
			return;
		}
	}
	
	public Map getParameters() {
		// Read-only view. Entries change only through parseConfiguration and useWrapperTemplate.
		return Collections.unmodifiableMap(parameters);
	}
}
