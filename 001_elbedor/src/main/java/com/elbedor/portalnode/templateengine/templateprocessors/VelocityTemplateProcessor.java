package com.elbedor.portalnode.templateengine.templateprocessors;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.portalnode.imp.ElbedorImpInterface;
import com.elbedor.api.portalnode.imp.ImpException;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.api.portalnode.templateengine.PrivateKeyException;
import com.elbedor.api.portalnode.templateengine.TemplateNotFoundException;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.portalnode.formatter.FormatterManager;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.PortalURL;
import com.elbedor.portalnode.portal.SizeCounter;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import com.elbedor.portalnode.templateengine.PortalTemplateProcessor;
import com.elbedor.portalnode.templateengine.Template;
import com.elbedor.portalnode.templateengine.TemplateManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletConfig;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

/**
 * Implementation of a PortalTemplateProcessor that is able to process templates using the velocity template engine.
 */
public class VelocityTemplateProcessor implements PortalTemplateProcessor {

	/**
	 * The velocity context
	 */
	private Map velocityContext;

	/**
	 * The template manager
	 */
	private TemplateManager templateManager;

	/**
	 * The private objects in the context (Objects, that cannot be overwritten by custom values)
	 */
	private Map privateObjects;

	/**
	 * Specification map used to look up the wrapper template. It is filled once here and only read
	 * afterwards, so sharing one static instance across processors is fine.
	 */
	private static Map wrapperTemplateMap;

	static {
		wrapperTemplateMap = new HashMap();
		wrapperTemplateMap.put("wrapper", "wrapper");
	}

	/**
	 * Provider for imps
	 */
	public class ImpProvider {

		/**
		 * Captured imps
		 */
		private Map capturedImps;

		/**
		 * Portlet context
		 */
		private ElbedorPortletContext context;

		/**
		 * Portal
		 */
		private Portal portal;

		/**
		 * Create an instance of the imp provider for the given context
		 * @param context portlet context
		 */
		public ImpProvider(ElbedorPortletContext context) {
			capturedImps = new HashMap();
			this.context = context;
		}

		/**
		 * Create instance of the imp provider for a portal
		 * @param portal portal
		 */
		public ImpProvider(Portal portal) {
			capturedImps = new HashMap();
			this.portal = portal;
		}

		/**
		 * Get the imp with given id
		 * @param impId if of the imp
		 * @return imp
		 */
		public ElbedorImpInterface get(String impId) {
			try {
				RuntimeProfiler.beginMark("TemplateEngine2/ImpProvider.get", impId);

				ElbedorImpInterface imp = null;

				try {
					// Each imp is fetched once per provider and reused for later lookups. A null
					// result is not stored, so a missing imp is looked up again on every call.
					if (!capturedImps.containsKey(impId)) {
						// The portal takes precedence when both are set; with neither, the result
						// is null.
						imp = portal != null ? portal.getFormatterManager().getImp(impId, portal, null)
								: context != null ? context.getImp(impId) : null;
						if (imp != null) {
							capturedImps.put(impId, imp);
						}
					} else {
						imp = (ElbedorImpInterface) capturedImps.get(impId);
					}
				} catch (ImpException ex) {
					// A failing imp yields null to the template instead of an exception.
					NodeLogger.getLogger(getClass()).error("Error while getting imp {" + impId + "}", ex);
				}
				return imp;
			} finally {
				RuntimeProfiler.endMark("TemplateEngine2/ImpProvider.get", impId);
			}
		}

		/**
		 * Release all captured imps
		 */
		public void releaseImps() {
			// Each imp goes back to the source it came from. Clearing afterwards makes a second
			// call a no-op instead of returning the same imps twice.
			Iterator iter = capturedImps.values().iterator();

			while (iter.hasNext()) {
				ElbedorImpInterface imp = (ElbedorImpInterface) iter.next();

				if (portal != null) {
					portal.getFormatterManager().returnImp(imp);
				} else if (context != null) {
					context.returnImp(imp);
				}
			}

			capturedImps.clear();
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Lists the available imps, not the captured ones; null when the provider has neither
			// a portal nor a context.
			return portal != null ? portal.getFormatterManager().getAvailableImps().toString()
					: context != null ? context.getAvailableImps().toString() : null;
		}

	}

	/**
	 * Provider for javax objects (like portlet config)
	 */
	public class JavaxProvider {

		/**
		 * provider for portlet config
		 */
		protected PortletConfigProvider portletConfigProvider = new PortletConfigProvider();

		/**
		 * Provider for the portlet config
		 */
		public class PortletConfigProvider {

			/**
			 * Get the portlet object (config, context, request or response) for the given key
			 * @param key key of the object
			 * @return object or null
			 */
			public Object get(String key) {
				if ("config".equals(key)) {
					// The portlet context is only reachable through the config, so both are null
					// when the processor was built without one.
					return portletConfig;
				} else if ("context".equals(key)) {
					return portletConfig != null ? portletConfig.getPortletContext() : null;
				} else if ("request".equals(key)) {
					// Request and response fall back to the ones stored in PortletRequestContext
					// when none was passed to the constructor.
					return renderRequest != null ? renderRequest : PortletRequestContext.getPortletRequest();
				} else if ("response".equals(key)) {
					return renderResponse != null ? renderResponse : PortletRequestContext.getPortletResponse();
				} else {
					return null;
				}
			}
		}

		/**
		 * Get the provider for the given key
		 * @param key key of the provider
		 * @return provider or null
		 */
		public Object get(String key) {
			// Only "portlet" is known, so templates use $javax.portlet.config, .context, .request
			// or .response.
			if ("portlet".equals(key)) {
				return portletConfigProvider;
			} else {
				return null;
			}
		}

	}

	/**
	 * provider for portal related objects (like the i18n, portalink, imp)
	 */
	public class PortalProvider {

		/**
		 * Object resolver
		 */
		private PropertyResolver portalResolver;

		/**
		 * Portlet context
		 */
		private ElbedorPortletContext context;

		/**
		 * Portal
		 */
		private Portal portal;

		/**
		 * Imp provider
		 */
		private ImpProvider impProvider;

		/**
		 * Create an instance of the portal provider
		 * @param context portlet context
		 */
		public PortalProvider(ElbedorPortletContext context) {
			this.context = context;
			// context must not be null, since the resolver is read from it immediately.
			portalResolver = context.getPortalResolver();
			impProvider = new ImpProvider(context);
		}

		/**
		 * Create an instance of the portal provider
		 * @param portal portal instance
		 */
		public PortalProvider(Portal portal) {
			this.portal = portal;
			portalResolver = new PropertyResolver(portal);
			impProvider = new ImpProvider(portal);
		}

		/**
		 * Get the object for the given key
		 * @param key key of the object
		 * @return value of the object with the given key
		 */
		public Object get(String key) {
			// These two names always yield the imp provider and can never reach the resolver.
			if ("imps".equals(key) || "imp".equals(key)) {
				return impProvider;
			} else {
				return portalResolver.get(key);
			}
		}

		/**
		 * Get the plink with the given id
		 * @param linkId id of the link
		 * @return plink url
		 */
		public String link(String linkId) {
			// Links resolve through the portal when one is set, otherwise through the portlet
			// context.
			return portal != null ? portal.processVelocityPLinks(linkId) : context != null ? context.getPLink(linkId) : null;
		}

		/**
		 * Get a string in the current language
		 * @param key key
		 * @return Node String id that can translate to diffrent languages
		 */
		public I18nString i18n(String key) {
			return portal != null ? portal.i18n(key) : context != null ? context.i18n(key) : null;
		}

		/**
		 * Get a string in a specific language
		 * @param key key
		 * @param languageId language
		 * @return Node String id that can translate to different languages
		 */
		public I18nString i18n(String key, String languageId) {
			return portal != null ? portal.i18n(key, languageId) : context != null ? context.i18n(key, languageId) : null;
		}

		/**
		 * Cleanup by releaseing all used imps
		 */
		public void cleanup() {
			impProvider.releaseImps();
		}

		/**
		 * Get the language of this portal (derived from Portal.getLanguage)
		 * @return language of the portal
		 */
		public Language getLanguage() {
			return portal != null ? portal.getLanguage() : context != null ? context.getLanguage() : null;
		}

		/**
		 * Set the portal page
		 * @param portalPage portal page
		 */
		public void setPage(String portalPage) {
			// Only usable on a provider built from a Portal; for a context-based provider portal
			// is null.
			portal.setPortalPage(portalPage);
		}

		/**
		 * Create a portal url from the given portalPart e.g. Object;key;method?...
		 * @param portalPart e.g. Object;key;method?...
		 * @return created portal url
		 */
		public PortalURL createPortalURL(String portalPart) {
			// A context-based provider has no portal, so the portal of the current request is
			// used.
			if (portal == null) {
				return Portal.getCurrentPortal().createPortalURL(portalPart);
			} else {
				return portal.createPortalURL(portalPart);
			}
		}
	}

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(VelocityTemplateProcessor.class);

	/**
	 * portlet config for this template processor instance
	 */
	private PortletConfig portletConfig;

	/**
	 * Render request - may be null
	 */
	private RenderRequest renderRequest;

	/**
	 * Render response - may be null
	 */
	private RenderResponse renderResponse;

	/**
	 * Shared by all instances: each render records its output length here, and new writers are
	 * sized from these samples.
	 */
	private static final SizeCounter stringWriterCounter = new SizeCounter("VelocityTemplateProcessor StringWriter Counter");

	/**
	 * Region for the template processor cache.
	 */
	private static final String CACHE_REGION = "elbedor-velocity-template-processor";

	/**
	 * Template processor cache.
	 */
	private PortalCache cache;

	/**
	 * Whether or not the velocity template cache is enabled.
	 */
	private boolean settingAllowCaching = false;

	/**
	 * Create an instance of the template processor for the given template manager
	 * @param manager template manager
	 * @param portletConfig portlet config
	 */
	public VelocityTemplateProcessor(TemplateManager manager, PortletConfig portletConfig) {
		this(manager, portletConfig, null, null);
	}

	/**
	 * Create an instance of the template processor for the given template manager
	 * @param manager template manager
	 * @param portletConfig portlet config
	 * @param renderRequest render request
	 * @param renderResponse render response
	 */
	public VelocityTemplateProcessor(TemplateManager manager, PortletConfig portletConfig, RenderRequest renderRequest,
			RenderResponse renderResponse) {
		this.templateManager = manager;
		this.portletConfig = portletConfig;
		this.renderRequest = renderRequest;
		this.renderResponse = renderResponse;

		init();
	}

	/**
	 * Init this processor
	 */
	private void init() {
		// init velocity context map
		velocityContext = new HashMap();

		// Keys reserved against put() and putAll(); only the keys matter, the empty values are
		// never read. The render methods themselves write "portal" directly into velocityContext,
		// bypassing this check.
		privateObjects = new HashMap();
		privateObjects.put("portal", "");
		privateObjects.put("i18n", "");

		try {
			// On failure cache stays null, and the caching branch in
			// internalTranslateTemplateSource is skipped.
			cache = PortalCache.getCache(CACHE_REGION);
		} catch (PortalCacheException e) {
			logger.error("Unable to retrieve cache for template processor.", e);
		}
		// Caching is off unless the template manager's parameters enable velocity.allow_caching.
		settingAllowCaching = ObjectTransformer.getBoolean(templateManager.getParameters().get("velocity.allow_caching"), false);

		logger.info("caching of templates is " + (settingAllowCaching ? "enabled" : "disabled"));
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#put(java.lang.String, java.lang.Object)
	 */
	public void put(String key, Object object) throws PrivateKeyException {
		// Any other key silently replaces an existing entry of the same name.
		if (privateObjects.containsKey(key)) {
			throw new PrivateKeyException("\"" + key + "\"" + " is a private object and cannot be overwritten."
					+ "Please use a different name !");
		}
		velocityContext.put(key, object);
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#putAll(java.util.Map)
	 */
	public void putAll(Map map) throws PrivateKeyException {
		if (map == null) {
			return;
		}
		// Every private key is checked before anything is copied, so a rejected map leaves the
		// context unchanged. A null map is ignored.
		Iterator iter = privateObjects.keySet().iterator();

		while (iter.hasNext()) {

			String key = (String) iter.next();

			if (map.containsKey(key)) {
				throw new PrivateKeyException("{" + key + "}" + " is a private object and cannot be overwritten."
						+ "Please use a different name !");
			}
		}
		velocityContext.putAll(map);
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getContext()
	 */
	public Map getContext() {
		// Shallow copy: adding or removing keys on the result does not affect rendering, but the
		// objects inside are shared.
		Map contextCopy = new HashMap(velocityContext);

		return contextCopy;
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#reset()
	 */
	public void reset() {
		// Clears everything, including the providers, imps and "ctx" that rendering left in the
		// context.
		velocityContext.clear();
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getOutput(java.lang.String)
	 */
	public String getOutput(String templateId) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(templateId, (ElbedorPortlet) null);

		// Without a module, the template is rendered in the context of the current portal.
		return translateTemplateSource(template, Portal.getCurrentPortal(), template.getDescription());
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getOutput(java.util.Map)
	 */
	public String getOutput(Map map) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(map, (ElbedorPortlet) null);

		return translateTemplateSource(template, Portal.getCurrentPortal(), template.getDescription());
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getOutput(java.util.Map[])
	 */
	public String getOutput(Map[] maps) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(maps, (ElbedorPortlet) null);

		return translateTemplateSource(template, Portal.getCurrentPortal(), template.getDescription());
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getTemplate(java.lang.String)
	 */
	public String getTemplate(String templateId) throws TemplateNotFoundException {
		return templateManager.getTemplateSource(templateId, (ElbedorPortlet) null);
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getTemplate(java.util.Map)
	 */
	public String getTemplate(Map map) throws TemplateNotFoundException {
		return templateManager.getTemplateSource(map, (ElbedorPortlet) null);
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getTemplate(java.util.Map[])
	 */
	public String getTemplate(Map[] maps) throws TemplateNotFoundException {
		return templateManager.getTemplateSource(maps, (ElbedorPortlet) null);
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getOutputForSource(java.lang.String)
	 */
	public String getOutputForSource(String templateSource) throws TemplateNotFoundException {
		return getOutputForSource(templateSource, Portal.getCurrentPortal());
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getOutput(java.lang.String, com.elbedor.api.portalnode.portlet.ElbedorPortlet)
	 */
	public String getOutput(String templateId, ElbedorPortlet module) throws TemplateNotFoundException {

		Template template = templateManager.getTemplate(templateId, module);

		// No plugin, so $plugin keeps whatever an earlier call put there.
		return translateTemplateSource(template, module, null, template.getDescription());

	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getOutput(java.util.Map, com.elbedor.api.portalnode.portlet.ElbedorPortlet)
	 */
	public String getOutput(Map map, ElbedorPortlet module) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(map, module);

		return translateTemplateSource(template, module, null, template.getDescription());
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getOutput(java.util.Map[], com.elbedor.api.portalnode.portlet.ElbedorPortlet)
	 */
	public String getOutput(Map[] maps, ElbedorPortlet module) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(maps, module);

		return translateTemplateSource(template, module, null, template.getDescription());
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getTemplate(java.lang.String, com.elbedor.api.portalnode.portlet.ElbedorPortlet)
	 */
	public String getTemplate(String templateId, ElbedorPortlet module) throws TemplateNotFoundException {
		return this.templateManager.getTemplateSource(templateId, module);
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getTemplate(java.util.Map, com.elbedor.api.portalnode.portlet.ElbedorPortlet)
	 */
	public String getTemplate(Map map, ElbedorPortlet module) throws TemplateNotFoundException {
		return templateManager.getTemplateSource(map, module);
	}

	/**
	 * @see com.elbedor.portalnode.templateengine.PortletTemplateProcessor#getTemplate(java.util.Map[], com.elbedor.api.portalnode.portlet.ElbedorPortlet)
	 */
	public String getTemplate(Map[] maps, ElbedorPortlet module) throws TemplateNotFoundException {
		return templateManager.getTemplateSource(maps, module);
	}

	/**
	 * Translate a template (template source + module/plugin context)
	 * @param templateSource template source
	 * @param module module to be used for articles/imps/portal objects/i18n
	 * @param plugin additional plugin parameters
	 * @param logTag tag which will be used in the logs/profiler
	 * @param useWrapperTemplate use the rendered-template-wrapper-template
	 * @return output of the rendered template (encoded)
	 * @throws TemplateNotFoundException
	 */
	private String translateTemplateSource(String templateSource, ElbedorPortlet module, ElbedorPlugin plugin, String logTag,
			boolean useWrapperTemplate) throws TemplateNotFoundException {
		// The inner content is rendered first and handed to the wrapper template as $content. Any
		// failure, including a missing wrapper template, falls back to the unwrapped output. If
		// the failure happens after the content was rendered, the content is rendered a second
		// time.
		if (useWrapperTemplate) {
			try {
				// The wrapper is looked up through the plugin when one is given, otherwise through
				// the module.
				String wrapperTemplate = plugin != null ? templateManager.getTemplateSource(wrapperTemplateMap, plugin)
						: templateManager.getTemplateSource(wrapperTemplateMap, module);
				StringWriter writer = new StringWriter(stringWriterCounter.getInitialSize());
				// The wrapper gets a fresh context, so it sees only $content and none of the
				// values in velocityContext.
				Context wrapperContext = new VelocityContext();
				wrapperContext.put("content", translateTemplateSource(templateSource, module, plugin, logTag));
				Velocity.evaluate(wrapperContext, writer, logTag, wrapperTemplate);
				// Records the wrapped output length so later writers start at a fitting size.
				stringWriterCounter.addSample(writer.getBuffer().length());
				return writer.toString();
			} catch (Exception ex) {
				NodeLogger.getLogger(getClass()).warn("could not find the wrapper template", ex);
				return translateTemplateSource(templateSource, module, plugin, logTag);
			}
		} else {
			return translateTemplateSource(templateSource, module, plugin, logTag);
		}
	}

	/**
	 * Translate a given template (in the context of a portal)
	 * @param template template
	 * @param portal portal in which context the template should be processed
	 * @param logTag tag which will be used in the logs/profiler
	 * @throws TemplateNotFoundException
	 */
	private String translateTemplateSource(Template template, Portal portal, String logTag) throws TemplateNotFoundException {
		try {
			RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");

			StringWriter writer = new StringWriter(stringWriterCounter.getInitialSize());

			try {
				// The providers replace any from an earlier call in the shared context and stay
				// there until reset().
				PortalProvider portalProvider = new PortalProvider(portal);
				JavaxProvider javaxProvider = new JavaxProvider();

				velocityContext.put("portal", portalProvider);
				velocityContext.put("javax", javaxProvider);

				// we now add all imps that are available to the context !
				FormatterManager formatterManager = portal.getFormatterManager();

				List usedImps = null;

				// In compatibility mode every available imp is exposed as a top-level variable
				// named by its id. An id equal to an existing key overwrites that entry. The imps
				// are collected so they can be handed back after rendering.
				if (templateManager.isCompatibilityMode()) {
					usedImps = new Vector();

					Iterator it = formatterManager.getAvailableImps().keySet().iterator();

					while (it.hasNext()) {
						String impId = (String) it.next();

						// The imp is taken from the portal's formatter manager and handed back
						// there after rendering.
						ElbedorImpInterface imp = formatterManager.getImp(impId, portal, null); // we initialize the imp without object id and key

						if (imp != null) {
							velocityContext.put(impId, imp);

							usedImps.add(imp);
						}
					}
				}

				try {
					RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate", logTag);
					// Velocity's VelocityContext(Map) keeps the given map as its storage rather
					// than a copy. The "ctx" entry, and anything a template sets, therefore lands
					// in velocityContext and remains there after rendering. Registering "ctx" lets
					// templates reach the context object itself.
					VelocityContext ctx = new VelocityContext(velocityContext);

					ctx.put("ctx", ctx);
					// The template is loaded by its internal id, so the configured resource loader
					// must resolve that id; UTF-8 is the encoding used to read it.
					Velocity.mergeTemplate(template.getInternalId(), "UTF-8", ctx, writer);
					stringWriterCounter.addSample(writer.getBuffer().length());
				} finally {
					RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate", logTag);

					if (templateManager.isCompatibilityMode()) {
						Iterator iter = usedImps.iterator();

						while (iter.hasNext()) {
							ElbedorImpInterface imp = (ElbedorImpInterface) iter.next();

							formatterManager.returnImp(imp);
						}
					}
					// Releases imps the template fetched lazily through $portal.imp.
					portalProvider.cleanup();
				}
			} catch (ResourceNotFoundException ex) {
				throw new TemplateNotFoundException(ex);
			} catch (Exception ex) {
				NodeLogger.getLogger(getClass()).error("Error while rendering template", ex);
			}
			return writer.toString();
		} finally {
			RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");
		}
	}

	/**
	 * Render a given template source in the given portal
	 * @param templateSource template source
	 * @param portal portal in which context the template should be processed
	 * @param logTag tag which will be used in the logs/profiler
	 * @return output of the rendered template (encoded)
	 */
	private String translateTemplateSource(String templateSource, Portal portal, String logTag, boolean allowCaching) {
		// This overload declares no checked exception. A missing template and all other errors are
		// logged, and the output written so far is returned.
		StringWriter writer = new StringWriter(stringWriterCounter.getInitialSize());

		try {
			RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");
			PortalProvider portalProvider = new PortalProvider(portal);

			JavaxProvider javaxProvider = new JavaxProvider();

			velocityContext.put("portal", portalProvider);
			velocityContext.put("javax", javaxProvider);

			// we now add all imps that are available to the context !
			FormatterManager formatterManager = portal.getFormatterManager();

			List usedImps = null;

			if (templateManager.isCompatibilityMode()) {
				usedImps = new Vector();

				Iterator it = formatterManager.getAvailableImps().keySet().iterator();

				while (it.hasNext()) {
					String impId = (String) it.next();

					ElbedorImpInterface imp = formatterManager.getImp(impId, portal, null); // we initialize the imp without object id and key

					if (imp != null) {
						velocityContext.put(impId, imp);

						usedImps.add(imp);
					}
				}
			}

			try {
				internalTranslateTemplateSource(templateSource, logTag, writer, allowCaching);
			} finally {
				if (templateManager.isCompatibilityMode()) {
					Iterator iter = usedImps.iterator();

					while (iter.hasNext()) {
						ElbedorImpInterface imp = (ElbedorImpInterface) iter.next();

						formatterManager.returnImp(imp);
					}
				}
				portalProvider.cleanup();
			}
		} catch (Exception ex) {
			NodeLogger.getLogger(getClass()).error("Error while rendering template", ex);
		} finally {
			RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");
		}
		return writer.toString();
	}

	/**
	 * Render a template in the given module/plugin context
	 * @param templateSource template source
	 * @param module module used for imp processing / object resolving and i18n
	 * @param plugin plugin from which the translation was called (may be null)
	 * @param logTag tag which will be used in the logs/profiler
	 * @return output of the rendered template (encoded)
	 * @throws TemplateNotFoundException
	 */
	private String translateTemplateSource(String templateSource, ElbedorPortlet module, ElbedorPlugin plugin, String logTag)
			throws TemplateNotFoundException {
		try {
			RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");
			StringWriter writer = new StringWriter(stringWriterCounter.getInitialSize());
			try {
				// module must not be null; its portlet context backs the providers and the imps.
				PortalProvider portalProvider = new PortalProvider(module.getElbedorPortletContext());
				JavaxProvider javaxProvider = new JavaxProvider();
				velocityContext.put("portal", portalProvider);
				velocityContext.put("javax", javaxProvider);
				// The module is exposed under both names, so templates may use either $portlet or
				// $module.
				velocityContext.put("portlet", module);
				velocityContext.put("module", module);
				if (plugin != null) {
					velocityContext.put("plugin", plugin);
				}
				// Position is added only when the request context has one; otherwise any earlier
				// value stays.
				Map position = PortletRequestContext.getPosition();
				if (position != null) {
					velocityContext.put("position", position);
				}

				ElbedorPortletContext context = module.getElbedorPortletContext();
				FormatterManager formatterManager = context.getFormatterManager();
				List usedImps = null;
				if (templateManager.isCompatibilityMode()) {
					usedImps = new Vector();

					Iterator it = formatterManager.getAvailableImps().keySet().iterator();

					while (it.hasNext()) {
						String impId = (String) it.next();

						// Here imps come from the portlet context, not the formatter manager, so
						// they must be returned through the same context.
						ElbedorImpInterface imp = module.getElbedorPortletContext().getImp(impId);

						if (imp != null) {
							velocityContext.put(impId, imp);

							usedImps.add(imp);
						}
					}
				}

				// Caching is always requested here, but still requires velocity.allow_caching and
				// a cache.
				try {
					internalTranslateTemplateSource(templateSource, logTag, writer, true);
				} finally {
					if (templateManager.isCompatibilityMode()) {
						Iterator iter = usedImps.iterator();

						while (iter.hasNext()) {
							ElbedorImpInterface imp = (ElbedorImpInterface) iter.next();

							module.getElbedorPortletContext().returnImp(imp);
						}
					}
					portalProvider.cleanup();
				}
			} catch (ResourceNotFoundException ex) {
				// Unlike the other overloads, the Velocity exception is not kept as the cause
				// here.
				throw new TemplateNotFoundException();
			} catch (Exception ex) {
				NodeLogger.getLogger(getClass()).error("Error while rendering template", ex);
			}
			return writer.toString();
		} finally {
			RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");
		}
	}

	/**
	 * Evaluate the template source into the writer, using the template cache if caching is allowed
	 * @param templateSource
	 * @param logTag
	 * @param writer
	 * @param allowCaching
	 * @throws ResourceNotFoundException
	 * @throws ParseErrorException
	 * @throws Exception
	 * @throws MethodInvocationException
	 * @throws IOException
	 */
	private void internalTranslateTemplateSource(String templateSource, String logTag, StringWriter writer, boolean allowCaching)
			throws ResourceNotFoundException, ParseErrorException, Exception, MethodInvocationException, IOException {
		try {
			// logTag becomes the cache group, the string resource name and the profiler tag, so an
			// empty tag is replaced by "tmp" to give the loader a usable name.
			if (StringUtils.isEmpty(logTag)) {
				logTag = "tmp";
			}
			RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate", logTag);
			VelocityContext ctx = new VelocityContext(velocityContext);
			ctx.put("ctx", ctx);
			org.apache.velocity.Template template = null;
			// The parsed template is cached only when three things hold: velocity.allow_caching is
			// on, the caller allows caching, and the cache region was obtained in init().
			// Otherwise the source is parsed again on every call.
			if (settingAllowCaching && allowCaching && cache != null) {
				// Cached templates are grouped by logTag and keyed by the full source text.
				// Identical source rendered under two tags is parsed and cached twice. All
				// getOutputForSource calls use the tag "template", so they share one group.
				SerializableVelocityTemplateWrapper wrapper = (SerializableVelocityTemplateWrapper) cache.getFromGroup(logTag,
						templateSource);
				if (wrapper != null) {
					template = wrapper.getTemplate();
				}
				if (template == null) {
					RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/parse", logTag);
					// The StringResourceLoader repository is shared by every thread, and logTag
					// doubles as the resource name. The source is registered, loaded and removed
					// again while holding the repository's lock, so two threads rendering under
					// the same tag cannot load each other's source. This path only works if
					// Velocity is configured with StringResourceLoader.
					StringResourceRepository rep = StringResourceLoader.getRepository();
					synchronized (rep) {
						rep.putStringResource(logTag, templateSource);
						template = Velocity.getTemplate(logTag);
						rep.removeStringResource(logTag);
					}
					RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/parse", logTag);

					// Only reached after a fresh parse, so the cache is written once per source
					// until the entry is evicted.
					cache.putIntoGroup(logTag, templateSource, new SerializableVelocityTemplateWrapper(template));
				}
				if (template != null) {
					RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/render", logTag);
					template.merge(ctx, writer);
					RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/render", logTag);
				} else {
					// Callers catch this together with every other Exception, log it and return
					// the partial output.
					throw new NodeException("Unable to convert template source into a template.");
				}
			} else {
				// The uncached path parses and renders in one call, using logTag only as the
				// template name in messages.
				Velocity.evaluate(ctx, writer, logTag, templateSource);
			}
			// Sampled only when rendering succeeded.
			stringWriterCounter.addSample(writer.getBuffer().length());
		} finally {
			RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate", logTag);
		}
	}

	/**
	 * Translate/process a template
	 * @param template template
	 * @param portlet portlet for which the template should be processed
	 * @param plugin plugin from which the template was requested (may be null)
	 * @param logTag tag which will be used in the logs/profiler
	 * @return output of the rendered template (encoded)
	 * @throws TemplateNotFoundException
	 */
	private String translateTemplateSource(Template template, ElbedorPortlet portlet, ElbedorPlugin plugin, String logTag)
			throws TemplateNotFoundException {
		try {
			RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");
			StringWriter writer = new StringWriter(stringWriterCounter.getInitialSize());
			try {
				PortalProvider portalProvider = new PortalProvider(portlet.getElbedorPortletContext());
				JavaxProvider javaxProvider = new JavaxProvider();
				velocityContext.put("portal", portalProvider);
				velocityContext.put("javax", javaxProvider);
				velocityContext.put("portlet", portlet);
				velocityContext.put("module", portlet);
				if (plugin != null) {
					velocityContext.put("plugin", plugin);
				}
				Map position = PortletRequestContext.getPosition();
				if (position != null) {
					velocityContext.put("position", position);
				}

				ElbedorPortletContext context = portlet.getElbedorPortletContext();
				FormatterManager formatterManager = context.getFormatterManager();
				List usedImps = null;
				if (templateManager.isCompatibilityMode()) {
					usedImps = new Vector();

					Iterator it = formatterManager.getAvailableImps().keySet().iterator();

					while (it.hasNext()) {
						String impId = (String) it.next();

						ElbedorImpInterface imp = portlet.getElbedorPortletContext().getImp(impId);

						if (imp != null) {
							velocityContext.put(impId, imp);

							usedImps.add(imp);
						}
					}
				}
				try {
					RuntimeProfiler.beginMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate", logTag);
					VelocityContext ctx = new VelocityContext(velocityContext);
					ctx.put("ctx", ctx);
					Velocity.mergeTemplate(template.getInternalId(), "UTF-8", ctx, writer);
					stringWriterCounter.addSample(writer.getBuffer().length());
				} finally {
					RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translate/evaluate", logTag);
					if (templateManager.isCompatibilityMode()) {
						Iterator iter = usedImps.iterator();

						while (iter.hasNext()) {
							ElbedorImpInterface imp = (ElbedorImpInterface) iter.next();

							portlet.getElbedorPortletContext().returnImp(imp);
						}
					}
					portalProvider.cleanup();
				}
			} catch (ResourceNotFoundException ex) {
				throw new TemplateNotFoundException(ex);
			} catch (Exception ex) {
				NodeLogger.getLogger(getClass()).error("Error while rendering template", ex);
			}
			return writer.toString();
		} finally {
			RuntimeProfiler.endMark("TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource");
		}
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getOutput(java.lang.String, com.elbedor.api.portalnode.plugin.ElbedorPlugin)
	 */
	public String getOutput(String templateId, ElbedorPlugin plugin) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(templateId, plugin);

		// plugin must not be null; its module supplies the portlet context.
		return translateTemplateSource(template, plugin.getModule(), plugin, template.getDescription());
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getOutput(java.util.Map, com.elbedor.api.portalnode.plugin.ElbedorPlugin)
	 */
	public String getOutput(Map map, ElbedorPlugin plugin) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(map, plugin);

		return translateTemplateSource(template, plugin.getModule(), plugin, template.getDescription());
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getOutput(java.util.Map[], com.elbedor.api.portalnode.plugin.ElbedorPlugin)
	 */
	public String getOutput(Map[] maps, ElbedorPlugin plugin) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(maps, plugin);

		return translateTemplateSource(template, plugin.getModule(), plugin, template.getDescription());
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getTemplate(java.lang.String, com.elbedor.api.portalnode.plugin.ElbedorPlugin)
	 */
	public String getTemplate(String templateId, ElbedorPlugin plugin) throws TemplateNotFoundException {
		return this.templateManager.getTemplateSource(templateId, plugin);
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getTemplate(java.util.Map, com.elbedor.api.portalnode.plugin.ElbedorPlugin)
	 */
	public String getTemplate(Map map, ElbedorPlugin plugin) throws TemplateNotFoundException {
		return templateManager.getTemplateSource(map, plugin);
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getTemplate(java.util.Map[], com.elbedor.api.portalnode.plugin.ElbedorPlugin)
	 */
	public String getTemplate(Map[] maps, ElbedorPlugin plugin) throws TemplateNotFoundException {
		return templateManager.getTemplateSource(maps, plugin);
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getOutputForSource(java.lang.String, com.elbedor.api.portalnode.portlet.ElbedorPortlet)
	 */
	public String getOutputForSource(String templateSource, ElbedorPortlet portlet) throws TemplateNotFoundException {
		// The fixed tag "template" is also the cache group for source rendering.
		return translateTemplateSource(templateSource, portlet, null, "template");
	}

	/**
	 * @see com.elbedor.api.portalnode.templateengine.TemplateProcessor#getOutputForSource(java.lang.String, com.elbedor.api.portalnode.plugin.ElbedorPlugin)
	 */
	public String getOutputForSource(String templateSource, ElbedorPlugin plugin) throws TemplateNotFoundException {
		return translateTemplateSource(templateSource, plugin.getModule(), plugin, "template");
	}

	/**
	 * Return the rendered template source
	 * @param templateSource template source
	 * @param portal portal
	 * @return rendered result (encoded)
	 */
	public String getOutputForSource(String templateSource, Portal portal) {
		// Caching is allowed by default; it still requires velocity.allow_caching.
		return getOutputForSource(templateSource, portal, true);
	}

	/**
	 * Return the rendered template source
	 * @param templateSource template source
	 * @param portal portal
	 * @param allowCaching whether the parsed template may be cached
	 * @return rendered result (encoded)
	 */
	public String getOutputForSource(String templateSource, Portal portal, boolean allowCaching) {
		// Rendered in the portal's scope, so no $portlet, $module, $plugin or $position is set.
		return translateTemplateSource(templateSource, portal, "template", allowCaching);
	}

	/**
	 * Return the output of the given template in the scope of a portal
	 * @param map template id
	 * @param portal portal in which the template will be processed
	 * @return output of the template
	 * @throws TemplateNotFoundException
	 */
	public String getOutput(Map map, Portal portal) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(map, (ElbedorPortlet) null);

		return translateTemplateSource(template, portal, template.getDescription());
	}

	/**
	 * Return the output of the given template in the scope of a portal
	 * @param map Array of templates id
	 * @param portal portal in which the template will be processed
	 * @return output of the template
	 * @throws TemplateNotFoundException
	 */
	public String getOutput(Map[] maps, Portal portal) throws TemplateNotFoundException {
		Template template = templateManager.getTemplate(maps, (ElbedorPortlet) null);

		return translateTemplateSource(template, portal, template.getDescription());
	}

	/**
	 * Create a new specification item
	 * @param key attribute name
	 * @param value attribute value
	 * @return the specification item
	 */
	public TemplateProcessor.SpecificationItem getSpecificationItem(String key, String value) {
		// The item is an inner class and so holds a reference to this processor.
		return new VelocitySpecificationItem(key, value);
	}

	/**
	 * Return the output of the template matching the given specification items in the scope of a portal
	 * @param mandatoryItems mandatory specification items
	 * @param optionalItems optional specification items
	 * @param portal portal in which the template will be processed
	 * @return output of the template
	 * @throws TemplateNotFoundException
	 */
	public String getOutput(TemplateProcessor.SpecificationItem[] mandatoryItems, TemplateProcessor.SpecificationItem[] optionalItems,
			Portal portal) throws TemplateNotFoundException {
		// No portlet is passed, so the lookup is not tied to a portlet.
		Template template = templateManager.getTemplate(mandatoryItems, optionalItems, null);

		return translateTemplateSource(template, portal, template.getDescription());
	}

	/**
	 * Velocity specification item is a simple key/value combination for identifying templates
	 */
	public class VelocitySpecificationItem implements TemplateProcessor.SpecificationItem {

		/**
		 * specification key
		 */
		protected String key;

		/**
		 * specification value
		 */
		protected String value;

		/**
		 * Create an instance of the specification item with given name and value
		 * @param key specification key
		 * @param value specification value
		 */
		public VelocitySpecificationItem(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * @see TemplateProcessor.SpecificationItem#getKey()
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @see TemplateProcessor.SpecificationItem#getValue()
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Null key or value counts as 0. Swapping key and value gives the same hash, which is
			// allowed, since equals compares them by position.
			return (key != null ? key.hashCode() : 0) + (value != null ? value.hashCode() : 0);
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			// Items of any SpecificationItem class compare equal when key and value match.
			if (obj instanceof TemplateProcessor.SpecificationItem) {
				return StringUtils.isEqual(key, ((TemplateProcessor.SpecificationItem) obj).getKey())
						&& StringUtils.isEqual(value, ((TemplateProcessor.SpecificationItem) obj).getValue());
			} else {
				return false;
			}
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();

			// A null key or value is printed as "null", for example "null: x".
			buffer.append(key).append(": ").append(value);
			return buffer.toString();
		}
	}
}
