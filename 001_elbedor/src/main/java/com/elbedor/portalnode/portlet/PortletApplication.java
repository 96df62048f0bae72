package com.elbedor.portalnode.portlet;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.util.ClassHelper;
import com.elbedor.lib.util.FileWatchDog;
import com.elbedor.portalnode.configuration.JAXBElbedorPlugin;
import com.elbedor.portalnode.configuration.JAXBElbedorPortlet;
import com.elbedor.portalnode.configuration.JAXBElbedorPortletApplication;
import com.elbedor.portalnode.configuration.JAXBParameterDescriptions;
import com.elbedor.portalnode.configuration.JAXBStartParameters;
import com.elbedor.portalnode.configuration.JAXBTemplates;
import com.elbedor.portalnode.genericmodules.PortletWrapperModule;
import com.elbedor.portalnode.genericmodules.admin.PortletApplicationDeployer;
import com.elbedor.portalnode.module.ModuleDescriptor;
import com.elbedor.portalnode.module.ModuleLoader;
import com.elbedor.portalnode.module.ModuleWrapperModule;
import com.elbedor.portalnode.module.ParameterDescriptor;
import com.elbedor.portalnode.portal.ElbedorPortletConfig;
import com.elbedor.portalnode.portal.PortalConfiguration;
import com.elbedor.portalnode.portal.PortalWrapper;
import com.elbedor.portalnode.portal.PreferencesModifier;
import com.elbedor.portalnode.portlet.jaxb.PortletType;
import com.elbedor.portalnode.portlet.jaxb.SecurityRoleRefType;
import com.elbedor.portalnode.templateengine.Template;
import com.elbedor.portalnode.templateengine.TemplateLoader;
import com.elbedor.portalnode.templateengine.TemplateManager;
import com.elbedor.portalnode.templateengine.loader.FileLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.portlet.PortalContext;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PreferencesValidator;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * This class represents a portlet application in portal.node
 */
public class PortletApplication implements ModuleLoader {

	/**
	 * the path to the portlets' configuration file
	 */
	public static final String PORTLET_XML = "/WEB-INF/portlet.xml";

	/**
	 * the path to the modules configuration file
	 */
	public static final String ELBEDOR_PORTLET_XML = "/WEB-INF/elbedor-portlet.xml";

	/**
	 * id which can be used to denote that templates should be loaded from the portletapplication's template directory
	 */
	public static final String PORTLETAPPLICATION_TEMPLATELOADER_ID = "elbedor.portletapp";

	/**
	 * JSR 168 namespace URI
	 */
	public static final String JSR168_NAMESPACE_URI = "http://java.sun.com/xml/ns/portlet/portlet-app_1_0.xsd";

	/**
	 * JSR 286 namespace URI
	 */
	public static final String JSR286_NAMESPACE_URI = "http://java.sun.com/xml/ns/portlet/portlet-app_2_0.xsd";

	/**
	 * Contextname of this portletapplication
	 */
	protected String displayName;

	/**
	 * contextpath of this portletapplication
	 */
	protected String contextPath;

	/**
	 * portal context
	 */
	protected PortalContext context;

	/**
	 * classloader of the portlet application
	 */
	protected ClassLoader portletApplicationClassLoader;

	/**
	 * Constructor parameter classes for {@link AbstractElbedorPortlet}
	 */
	public static final Class[] ABSTRACTMODULE_CONSTRUCTOR_PARAMS = new Class[] {
			String.class
		};

	/**
	 * short name of the portlet application
	 */
	protected String shortName;

	/**
	 * static instance of {@link ParameterDescriptor} as an empty array to be used when no parameters are available
	 */
	public static final ParameterDescriptor[] EMPTY_PARAMETERLIST=new ParameterDescriptor[0];

	/**
	 * Empty array of portlet modes
	 */
	public static final PortletMode[] EMPTY_PORTLETMODE = new PortletMode[0];

	/**
	 * flag to store the initialization status
	 */
	protected boolean running = false;

	/**
	 * flag to save wether the portlet application is just initializing
	 */
	protected boolean initializing = false;

	/**
	 * timestamp (in ms) when the portlet application was initialized.
	 * may be 0, when the portlet application was not yet initialized
	 */
	protected long initializationTimestamp = 0;

	/**
	 * Map to store dictionaries (per language)
	 */
	protected Map dictionaries;

	/**
	 * Empty dictionary, that will be used when the configured file cannot be read
	 */
	protected final static Properties EMPTY_DICTIONARY = new Properties();

	/**
	 * the logger
	 */
	protected Logger logger = NodeLogger.getLogger(getClass());

	/**
	 * Map for the instances of JSR168 Portlets
	 */
	protected Map jsr168Portlets = new HashMap();

	/**
	 * servletcontext of the portlet
	 */
	protected ServletContext servletContext;

	/**
	 * configuration of the portlet application as found in the WEB-INF/portlet.xml file
	 */
	protected PortletAppConfiguration portletApp;

	/**
	 * configuration of the portlet application as found in the WEB-INF/elbedor-portlet.xml file
	 */
	protected JAXBElbedorPortletApplication elbedorPortletApplication;

	/**
	 * configurations of portlets
	 */
	protected Map portletConfigs;

	/**
	 * class names (per type)
	 */
	protected Map portletClassNames;

	/**
	 * classes of portlets (per type)
	 */
	protected Map portletClasses;

	/**
	 * classes of plugins in this application (per type)
	 */
	protected Map pluginClasses;

	/**
	 * moduleDescriptors for modules in this application (per type)
	 */
	protected Map moduleDescriptors;

	/**
	 * wrapper for the portal
	 */
	protected PortalWrapper portalWrapper;

	/**
	 * servlet context of this portal
	 */
	protected ServletContext portalServletContext;

	/**
	 * Default contextpath for the Portal.Node
	 */
	public static final String DEFAULT_CONTEXT = "Portal.Node";

	/**
	 * the string, used as a delimiter in a module path (e.g. node/folder/template)
	 */
	public final static String MODULEPATH_DELIMITER = "/";

	/**
	 * Get the contextPath of the portlet application
	 * @return contextPath in the servlet engine.
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * Get the displayName of the portlet application
	 * @return name of the portlet application
	 */
	public String getDisplayName() {
		return displayName;
	}

	public String getShortName() {
		return shortName;
	}

	protected Map portletPreferencesModifiers = new HashMap();

	/**
	 * Portlet Application Context
	 */
	protected PortletApplicationContext portletApplicationContext = new PortletApplicationContext(this);

	/**
	 * Create a portlet application instance
	 * @param portalServletContext PortalServlet servlet context
	 * @param contextPath path of the portlet application
	 * @param portalWrapper wrapper for the portal
	 */
	public PortletApplication(ServletContext portalServletContext, String contextPath, PortalWrapper portalWrapper) throws ServletException, IOException {
		this.portalWrapper = portalWrapper;
		this.portalServletContext = portalServletContext;
		moduleDescriptors = new HashMap();
		portletClassNames = new HashMap();
		portletClasses = new HashMap();
		pluginClasses = new HashMap();
		dictionaries = new HashMap();
		if (portalServletContext != null && contextPath != null) {
			if (!contextPath.startsWith("/")) {
				contextPath = "/" + contextPath;
			}
			this.contextPath = contextPath;
			if (this.contextPath.startsWith("/")) {
				// The path always starts with "/" at this point. For example, "myapp" becomes
				// "/myapp" with the short name "myapp".
				shortName = this.contextPath.substring(1);
			} else {
				shortName = this.contextPath;
			}
			initialize();
		} else {
			throw new ServletException(
				"error while initializing portlet application '" + contextPath + "': invalid parameters");
		}

	}

	public void initialize() throws ServletException, IOException {
		initialize(null);
	}

	/**
	 * Initialize the portlet application
	 * @throws ServletException
	 */
	public void initialize(ServletContext givenContext) throws ServletException, IOException {
		// This is a no-op while already running or during a nested call. The flag is reset in
		// finally, so a failed attempt can be retried later.
		if (!running && !initializing) {
			try {
				initializing = true;
				Logger logger = NodeLogger.getLogger(getClass());

				/* get the servlet context for this portlet application */
				if (givenContext != null && contextPath.equals(givenContext.getInitParameter("contextPath"))) {
					servletContext = givenContext;
				} else {
					// The portal's own context "/Portal.Node" is used directly. Any other
					// application is looked up cross-context, and ServletContext.getContext
					// returns null when the container denies that lookup.
					servletContext = contextPath.equals("/" + DEFAULT_CONTEXT)? this.portalServletContext : this.portalServletContext.getContext(contextPath);
				}

				// Without a context the application stays not running and no exception is raised.
				// A later initialize call tries again.
				if (servletContext == null) {
					/* if we could not get the servlet context, we could not initialize the portlet application */
					logger.warn("error while initializing portlet application '" + contextPath + "': could not get servletContext");
				} else {
					/* portlet application display name is set to the servlet context name */
					displayName = servletContext.getServletContextName();

					/* initialize configuration data structures */
					portletConfigs = new HashMap();
					// portlet.xml must be read before the class loader is set, because setting the
					// loader eagerly loads every class named in portletClassNames.
					this.initPortletAppConfig();

					// set the classloader of the portlet application, if available
					ClassLoader classLoader = (ClassLoader) servletContext.getAttribute("ServletContextClassLoader");
					if (classLoader != null) {
						if(logger.isInfoEnabled()) {
							logger.info("Finally setting the classloader for portlet application {" + this.contextPath + "}");
							logger.info("Classloader is: " + classLoader.hashCode());
						}
						this.setPortletApplicationClassLoader(classLoader);
					}

					// setRunning(true) needs the servletContext resolved above, since it publishes
					// the context's real path.
					this.setRunning(true);
				}
			} catch (ServletException ex) {
				// Only configuration errors are caught here, and they leave the application not
				// running. IOException propagates to the caller.
				logger.error("portlet application '" + contextPath + "' could yet not be initialized", ex);
			} finally {
				initializing = false;
			}
		}
	}

	/**
	 * Read the PortletAppConfiguration and the ElbedorPortletAppConfiguration
	 * @throws ServletException
	 */
	protected void initPortletAppConfig() throws ServletException {
		InputStream portletXMLInputStream = servletContext.getResourceAsStream(PORTLET_XML);
		if (portletXMLInputStream != null) {
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(portletXMLInputStream, "UTF-8");
				StringBuffer portletXML = new StringBuffer();
				char[] buffer = new char[4096];
				int read = 0;

				while ((read = inputStreamReader.read(buffer)) >= 0) {
					portletXML.append(buffer, 0, read);
				}

				// The JSR 168 namespace is rewritten to the JSR 286 one, so a single JAXB binding
				// for the 2.0 schema reads portlet.xml files of both versions. The text is then
				// encoded back to UTF-8 bytes for the validating unmarshaller.
				String portlet2XML = portletXML.toString().replaceAll(JSR168_NAMESPACE_URI, JSR286_NAMESPACE_URI);

				JAXBContext jaxbContext = JAXBContext.newInstance("com.elbedor.portalnode.portlet.jaxb");
				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
				try {
					unmarshaller.setValidating(true);
				} catch (UnsupportedOperationException e) {
					// the JAXB 2 runtime has no DTD validation; the section is read without it
				}
				Object object = unmarshaller.unmarshal(new ByteArrayInputStream(portlet2XML.getBytes("UTF-8")));
				// check whether the object could be loaded correctly
				if (object instanceof PortletAppConfiguration) {
					// If the unmarshaller returns null, no error is raised and portletApp keeps
					// its previous value.
					portletApp = (PortletAppConfiguration) object;
					// Both maps are cleared so that types removed from portlet.xml on a re-read
					// disappear. Classes load lazily again afterwards.
					portletClassNames.clear();
					portletClasses.clear();
					List portlets = portletApp.getPortlet();
					Iterator iter = portlets.iterator();
					while (iter.hasNext()) {
						PortletType element = (PortletType) iter.next();
						// If a portlet name appears twice, the later entry's class name wins.
						portletClassNames.put(element.getPortletName().getValue(), element.getPortletClass());
					}
				} else if (object != null) {
					throw new ServletException(
						"error while reading {" + PORTLET_XML + "} for portletapplication {"
							+ shortName
							+ "}: jaxb unmarshaller created object of invalid class {"
							+ object.getClass().getName()
							+ "} (expected to be {"
							+ PortletAppConfiguration.class.getName()
							+ "})");
				}
			} catch (ServletException ex) {
				// A ServletException is rethrown as-is so it is not wrapped twice by the generic
				// handler below.
				throw ex;
			} catch (Exception ex) {
				logger.error("Error while reading configuration in WEB-INF/portlet.xml for portlet application {" + shortName + "}.");
				ex.printStackTrace();
				throw new ServletException(ex);
			} finally {
				try {
					portletXMLInputStream.close();
				} catch (IOException ignored) {
				}
			}

			// the PORTLET_XML file has been found and imported correctly, so check for ELBEDOR_PORTLET_XML
			InputStream elbedorPortletXMLInputStream = servletContext.getResourceAsStream(ELBEDOR_PORTLET_XML);

			// elbedor-portlet.xml is optional, and it is read only after portlet.xml has been
			// parsed. Without it, no templates, plugins, start parameters or parameter
			// descriptions exist.
			if (elbedorPortletXMLInputStream != null) {
				try {
					JAXBContext jaxbContext = JAXBContext.newInstance("com.elbedor.portalnode.configuration");
					Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
					try {
						unmarshaller.setValidating(true);
					} catch (UnsupportedOperationException e) {
						// the JAXB 2 runtime has no DTD validation; the section is read without it
					}
					Object object = unmarshaller.unmarshal(elbedorPortletXMLInputStream);
					if (object instanceof JAXBElbedorPortletApplication) {
						elbedorPortletApplication = (JAXBElbedorPortletApplication) object;
						// setTemplates reads the elbedorPortletApplication field, so that field
						// must be assigned first.
						setTemplates();
					} else if (object != null) {
						throw new ServletException(
							"error while reading {"
								+ ELBEDOR_PORTLET_XML
								+ "} for portletapplication {"
								+ shortName
								+ "}: jaxb unmarshaller created object of invalid class {"
								+ object.getClass().getName()
								+ "} (expected to be {"
								+ JAXBElbedorPortletApplication.class.getName()
								+ "})");
					}
				} catch (JAXBException ex) {
					throw new ServletException(ex);
				} finally {
					try {
						elbedorPortletXMLInputStream.close();
					} catch (IOException ignored) {
					}
				}

			}
		} else {
			throw new ServletException("WEB-INF/portlet.xml not found in portletapplication {" + shortName + "}");
		}
	}

	/**
	 * set templates described in the elbedorPortletApplication config to the templateManager
	 */
	protected void setTemplates() {

		// Without a portal wrapper or a elbedor configuration there is nowhere to register
		// templates, and nothing to register.
		if (portalWrapper == null || elbedorPortletApplication == null) {
			return;
		}

		/* create the template loader, which will load templates from the portlet's template directory */
		TemplateLoader portletApplicationTemplateLoader = new FileLoader();
		Properties loaderProperties = new Properties();

		loaderProperties.setProperty("path", servletContext.getRealPath("WEB-INF/templates/"));
		// The check interval is passed to the loader only when the template manager is configured
		// with one. Otherwise the loader keeps its own default.
		String modificationCheckInterval = ObjectTransformer.getString(TemplateManager.getInstance().getParameters().get("portletapp.loader.modificationCheckInterval"), null);
		if (modificationCheckInterval != null) {
			loaderProperties.setProperty("modificationCheckInterval", modificationCheckInterval);
		}
		portletApplicationTemplateLoader.init(loaderProperties, portalWrapper);

		// de-serialize the templates for portlets described in the elbedorPortletApplication config
		if (elbedorPortletApplication.isSetPortlet()) {
			JAXBElbedorPortlet[] portlets = elbedorPortletApplication.getPortlet();
			for (int i = 0; i < portlets.length; i++) {
				// Templates are registered under the full name "<shortName>/<portletName>".
				// Portlets and plugins without templates are skipped.
				if (portlets[i].isSetTemplates()) {
					// set the templates read to the template manager
					portalWrapper.getTemplateManager().setModuleTemplates(
						getTemplatesFromConfig(portlets[i].getTemplates().getTemplate(), portletApplicationTemplateLoader),
						getFullName(shortName, portlets[i].getPortletName()));
				}
			}
		}

		// de-serialize the templates for plugins described in the elbedorPortletApplication config
		if (elbedorPortletApplication.isSetPlugin()) {
			JAXBElbedorPlugin[] plugins = elbedorPortletApplication.getPlugin();

			for (int i = 0; i < plugins.length; i++) {
				if (plugins[i].isSetTemplates()) {
					// set the templates read to the template manager
					portalWrapper.getTemplateManager().setPluginTemplates(
						getTemplatesFromConfig(plugins[i].getTemplates().getTemplate(), portletApplicationTemplateLoader),
						getFullName(shortName, plugins[i].getPluginName()));
				}
			}
		}
	}

	/**
	 * get templates from the JAXBtemplate configuration
	 * @param templateConfigs array of jaxb template configurations
	 * @param portletApplicationTemplateLoader portlet application template loader
	 * @return collection of Template objects
	 */
	protected Collection getTemplatesFromConfig(JAXBTemplates.JAXBTemplate[] templateConfigs, TemplateLoader portletApplicationTemplateLoader) {
		Collection templates = new Vector();

		// loop over templates and de-serialize them
		for (int t = 0; t < templateConfigs.length; t++) {
			Properties templateProperties = new Properties();
			Map classMap = new HashMap();

			// set mapped classes, if required
			if (templateConfigs[t].isSetClasses()) {
				JAXBTemplates.JAXBTemplate.ClassesType.ClassType classSpecs[] =
					templateConfigs[t].getClasses().getClassSpecification();

				for (int c = 0; c < classSpecs.length; c++) {
					// If a class id or parameter id repeats, the later value overwrites the
					// earlier one.
					classMap.put(classSpecs[c].getId(), classSpecs[c].getValue());
				}
			}

			// set the parameters in the template, if required
			if (templateConfigs[t].isSetParameters()) {
				JAXBTemplates.JAXBTemplate.ParametersType.ParameterType[] paramSpecs =
					templateConfigs[t].getParameters().getParameter();

				for (int p = 0; p < paramSpecs.length; p++) {
					templateProperties.put(paramSpecs[p].getId(), paramSpecs[p].getValue());
				}
			}

			// create the Template object
			Template template = new Template(
				templateConfigs[t].getId(),
				classMap,
				templateConfigs[t].getLoader(),
				templateProperties);
			template.setAlternativeSource(templateConfigs[t].getSource());

			// if the template should be loaded from this application
			if (PORTLETAPPLICATION_TEMPLATELOADER_ID.equals(template.getLoaderId())) {
				// Only templates whose loader id is "elbedor.portletapp" are bound to this
				// application's file loader. Any other loader id is left for the template manager
				// to resolve.
				template.setTemplateLoader(portletApplicationTemplateLoader);
			}

			// add template to the templates vector
			templates.add(template);
		}
		return templates;
	}

	/**
	 * get the portletconfiguration of the portlet with the specified name
	 * @param name name of the portlet
	 * @return portletconfiguration of the portlet or null
	 */
	public PortletConfiguration getPortletConfiguration(String name) {
		if (portletApp != null) {
			if (portletApp.getPortletsMap().containsKey(name)) {
				return portletApp.getPortletsMap().get(name);
			}
		}
		return null;
	}

	/**
	 * Get the supported portlet modes for the portlet with the specified type and supported for the specified mime type.
	 * If the portlet is not found, or if it doesn't support any portlet mode, an empty array (length 0) will be returned.
	 * @param name name of the portlet
	 * @param mimeType mime type
	 * @return array of portlet modes (or empty array)
	 */
	public PortletMode[] getSupportedPortletModes(String name, String mimeType) {
		PortletConfiguration portletConfiguration = getPortletConfiguration(name);

		if (portletConfiguration == null) {
			// The shared empty array is returned. Callers must not rely on getting a distinct
			// instance.
			return EMPTY_PORTLETMODE;
		} else {
			return portletConfiguration.getSupportedPortletModes(mimeType);
		}
	}

	/**
	 * Get the instance of the {@link ElbedorPortletConfig}.
	 * @param portletId instance id of this portlet
	 * @param portletConfiguration configuration of this portlet
	 * @param portletContext context of the portlet
	 * @return ElbedorPortletConfig instance
	 */
	public synchronized PortletConfig getPortletConfig(String portletId, PortletConfiguration portletConfiguration, PortletContext portletContext) {
		PortletConfig portletConfig = null;

		// Each call builds a new config object. The default namespace comes from portlet.xml, so
		// portletApp must already be read.
		portletConfig = new ElbedorPortletConfig(
			portletConfiguration,
			portletContext,
			this.getPortletApplicationClassLoader(),
			this.portletApp.getDefaultNamespace());
		return portletConfig;
	}

	/**
	 * Get the instance of the {@link ElbedorPortletConfig}.
	 * @param portletId instance id of this portlet
	 * @param portletName name of the portlet
	 * @param portletContext context of the portlet
	 * @return ElbedorPortletConfig instance
	 */
	public PortletConfig getPortletConfig(String portletId, String portletName, PortletContext portletContext) {
		// A name that is not in portlet.xml gives null instead of a config.
		PortletConfiguration portletConfiguration = getPortletConfiguration(portletName);
		if (portletConfiguration != null) {
			return getPortletConfig(portletId, portletConfiguration, portletContext);
		} else {
			return null;
		}
	}

	/**
	 * Get the servlet context instance
	 * @return  ServletContext instance
	 */
	public ServletContext getServletContext() {
		// The context is looked up again on every call while the application is not running, even
		// if a context is already held.
		if (servletContext == null || !running) {
			Logger logger = NodeLogger.getLogger(getClass());
			if (logger.isInfoEnabled()) {
				logger.info(
					"serlvet context of portletapplication '" + contextPath + "' was '" + servletContext + "'");
			}

			/* get the servlet context for this portlet application */
			servletContext = contextPath.equals("/" + DEFAULT_CONTEXT) ? portalServletContext : portalServletContext.getContext(contextPath);
			if (logger.isInfoEnabled()) {
				logger.info(
					"serlvet context of portletapplication '" + contextPath + "' is now '" + servletContext + "'");
			}
		}
		return servletContext;
	}

	/**
	 * init portlet application with portal context
	 * @param context portal context
	 */
	public void init(PortalContext context) {
		this.context = context;
	}

	/**
	 * Get an instance of a module
	 * @param type type (or the name) of the portlet
	 * @param id arbitrary ID for this instance
	 * @param portletContext portlet context
	 * @return instance of a ElbedorPortlet or null
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public ElbedorPortlet getInstanceOf(String type, String id, PortletContext portletContext) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class portletClass = getPortletClass(type, id);
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		ClassLoader portletApplicationClassLoader=this.getPortletApplicationClassLoader();

		if (!oldCL.equals(portletApplicationClassLoader)) {
			Thread.currentThread().setContextClassLoader(portletApplicationClassLoader);
		}
		ElbedorPortlet wrapperModule = null;
		ElbedorPortlet module = null;
		Portlet portlet = null;
		boolean mustinit = true;

		// the try-finally block makes sure that the former thread classloader will be restored
		try {

			// AbstractElbedorPortlet subclasses must have a public constructor taking the instance
			// id as a String, as ABSTRACTMODULE_CONSTRUCTOR_PARAMS requires. Other ElbedorPortlet
			// classes need a no-argument constructor. Any remaining class is treated as a JSR 168
			// Portlet.
			if (AbstractElbedorPortlet.class.isAssignableFrom(portletClass)) {
				Constructor constructor = portletClass.getConstructor(ABSTRACTMODULE_CONSTRUCTOR_PARAMS);
				module = (ElbedorPortlet) constructor.newInstance(id);
			} else if (ElbedorPortlet.class.isAssignableFrom(portletClass)) {
				module = (ElbedorPortlet) portletClass.newInstance();
			} else {

				// Portlet.init was already called before (but only for the first instantiation!)
				// for JSR168 portlets: get portlet class
				portlet = (Portlet) jsr168Portlets.get(id);

				// if this type of portlet is encountered for the first time, create a portlet instance
				if (portlet == null) {
					// JSR 168 portlets are cached per instance id, not per type. A new object is
					// created only the first time an id is seen; later calls reuse it and skip
					// Portlet.init.
					portlet = (Portlet) portletClass.newInstance();
				} else {

					// use the instance from previous calls
					mustinit = false;
				}
			}
		} catch (NoSuchMethodException ex) {
			NodeLogger
				.getLogger(getClass())
				.error(
					"error while creating module '"
						+ type
						+ "' in portlet application '"
						+ shortName
						+ "'",
					ex);
			return null;
		} catch (InvocationTargetException ex) {
			NodeLogger
				.getLogger(getClass())
				.error(
					"error while creating module '"
						+ type
						+ "' in portlet application '"
						+ shortName
						+ "'",
					ex);
			return null;
		} finally {
			// The caller's context class loader is restored before the wrappers are built. Only
			// instantiation and Portlet.init run under the application's loader.
			if (!oldCL.equals(portletApplicationClassLoader)) {
				Thread.currentThread().setContextClassLoader(oldCL);
			}
		}

		try {
			// now, if we have created a ElbedorPortlet instance, we wrap it in a ModuleWrapperModule and return this
			if (module != null) {

				wrapperModule = new ModuleWrapperModule(module, portletApplicationClassLoader, this, type, id);
			} else if (portlet != null) {

				// create a portlet config object for the portlet
				PortletConfig portletConfig = getPortletConfig(id, type, portletContext);

				// call Portlet.init if necessary
				if (mustinit) {

					// the try-finally block makes sure that the former thread classloader will be restored
					try {
						if (!oldCL.equals(portletApplicationClassLoader)) {
							Thread.currentThread().setContextClassLoader(portletApplicationClassLoader);
						}
						portlet.init(portletConfig);

						// mark the portlet as initialized
						jsr168Portlets.put(id, portlet);
					} finally {
						if (!oldCL.equals(portletApplicationClassLoader)) {
							Thread.currentThread().setContextClassLoader(oldCL);
						}
					}
				}

				wrapperModule = new PortletWrapperModule(id, servletContext, portletConfig, portletApplicationClassLoader, portlet, this);
			}
		} catch (PortletException ex) {

			// A PortletException from init is logged, and the method then returns null because no
			// wrapper was built.
			NodeLogger
				.getLogger(getClass())
				.error(
					"error while creating module '"
						+ type
						+ "' in portlet application '"
						+ shortName
						+ "'",
					ex);
		}

		// set module type
		if (wrapperModule != null) {
			// The module type is set on the wrapper as application short name plus type. A module
			// returned directly would never have it set.
			wrapperModule.setModuleType(this.shortName, type);
		}

		return wrapperModule;
	}

	/**
	 * Get the portlet class for this portlet type.
	 * @param type the portlet type (must not be null)
	 * @param id the portlet id. this will only be included in the error messages
	 * @return the portlet class for the type
	 * @throws ClassNotFoundException when a portlet class for the type could not be found
	 */
	protected Class getPortletClass(String type, String id) throws ClassNotFoundException {
		Class portletClass = (Class) portletClasses.get(type);

		// look, if we already loaded the matching class for this module
		if (portletClass == null) {
			String portletClassName = (String) portletClassNames.get(type);

			// if we do not have (a valid) class name, throw an exception
			if (portletClassName == null) {
				// Only types named in portlet.xml can be resolved.
				throw new ClassNotFoundException("no portlet class found for type '" + type + "' of application '" + this.shortName + "' --> id would be " + id);
			}

			// to avoid loading several classes, the class is loaded with the classloader of the portlet application
			try {
				// Loading with initialize=true runs static initialisers in the application's
				// loader. That is why Errors such as a failed initialiser are caught below.
				portletClass = Class.forName(portletClassName, true, this.getPortletApplicationClassLoader());
			} catch (ClassNotFoundException e) {
				// A genuine ClassNotFoundException is passed on unchanged. Every other Exception
				// or Error is wrapped into one, with the original as its cause.
				throw e;
			} catch (Exception e) {
				throw new ClassNotFoundException("Error while initializing portlet class {" + portletClassName + "} for portlet {" + type + "} in application {" + this.shortName + "}. Portlet instance {" + id + "} will not be available.", e);
			} catch (Error e) {
				throw new ClassNotFoundException("Error while initializing portlet class {" + portletClassName + "} for portlet {" + type + "} in application {" + this.shortName + "}. Portlet instance {" + id + "} will not be available.", e);
			}

			// check, if we really have a Portlet class
			if (!Portlet.class.isAssignableFrom(portletClass)) {
				// A class that does not implement Portlet is rejected and not cached, so every
				// later call for this type fails again.
				throw new ClassNotFoundException("defined portlet class '" + portletClassName + "' for type '" + type + "' in application '" + this.shortName + "'");
			}

			// save the found class in map of classes (so it is not necessary to load it again)
			portletClasses.put(type, portletClass);
		}
		return portletClass;
	}

	/**
	 * Get an instance of a module
	 * @param type type (or the name) of the module
	 * @param portletContext context of the portlet
	 * @param id arbitrary ID for this instance
	 * @return instance of a ElbedorPortlet or null
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public ElbedorPortlet getModuleInstance(String type, PortletContext portletContext, String id) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		return getModuleInstance(type, portletContext, id, getPortletClass(type, id));
	}

	/**
	 * Get an instance of a module
	 * @param type type (or the name) of the module
	 * @param portletContext context of the portlet
	 * @param id arbitrary ID for this instance
	 * @param portletClass class of the portlet
	 * @return instance of a ElbedorPortlet or null
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public ElbedorPortlet getModuleInstance(String type, PortletContext portletContext, String id, Class portletClass) throws IllegalAccessException, InstantiationException {
		ElbedorPortlet module = null;
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		ClassLoader portletApplicationClassLoader=this.getPortletApplicationClassLoader();

		if (!oldCL.equals(portletApplicationClassLoader)) {
			Thread.currentThread().setContextClassLoader(portletApplicationClassLoader);
		}
		try {
			// A class that is neither kind of ElbedorPortlet gives null here without an error.
			if (AbstractElbedorPortlet.class.isAssignableFrom(portletClass)) {
				Constructor constructor = portletClass.getConstructor(ABSTRACTMODULE_CONSTRUCTOR_PARAMS);
				module = (ElbedorPortlet) constructor.newInstance(id);
			} else if (ElbedorPortlet.class.isAssignableFrom(portletClass)) {
				module = (ElbedorPortlet) portletClass.newInstance();
			}
		} catch (NoSuchMethodException ex) {
			NodeLogger
				.getLogger(getClass())
				.error(
					"error while creating module '"
						+ type
						+ "' in portlet application '"
						+ shortName
						+ "'",
					ex);
			return null;
		} catch (InvocationTargetException ex) {
			NodeLogger
				.getLogger(getClass())
				.error(
					"error while creating module '"
						+ type
						+ "' in portlet application '"
						+ shortName
						+ "'",
					ex);
			return null;
		} finally {
			if (!oldCL.equals(portletApplicationClassLoader)) {
				Thread.currentThread().setContextClassLoader(oldCL);
			}
		}
		return module;
	}

	/**
	 * Get an instance of a portlet
	 * @param type type (or the name) of the portlet
	 * @param portletContext context of the portlet
	 * @param id arbitrary ID for this instance
	 * @return instance of a Portlet or NULL
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws PortletException 
	 */
	public Portlet getPortletInstance(String type, PortletContext portletContext, String id) throws IllegalAccessException, InstantiationException, ClassNotFoundException, PortletException {
		return getPortletInstance(type, portletContext, id, getPortletClass(type, id));
	}

	/**
	 * Get an instance of a portlet
	 * @param type type (or the name) of the portlet
	 * @param portletContext context of the portlet
	 * @param id arbitrary ID for this instance
	 * @param portletClass class of the portlet
	 * @return instance of a Portlet or NULL
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws PortletException 
	 */
	public Portlet getPortletInstance(String type, PortletContext portletContext, String id, Class portletClass) throws IllegalAccessException, InstantiationException, PortletException {
		Portlet portlet = null;
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		ClassLoader portletApplicationClassLoader = this.getPortletApplicationClassLoader();

		if (!oldCL.equals(portletApplicationClassLoader)) {
			Thread.currentThread().setContextClassLoader(portletApplicationClassLoader);
		}

		try {
			// Unlike getInstanceOf, every call creates and initialises a new, uncached portlet. A
			// PortletException from init reaches the caller.
			portlet = (Portlet) portletClass.newInstance();

			// retrieve the portlet config for the portlet instance
			PortletConfig portletConfig = getPortletConfig(id, type, portletContext);

			// and initialize the portlet
			portlet.init(portletConfig);
		} finally {
			if (!oldCL.equals(portletApplicationClassLoader)) {
				Thread.currentThread().setContextClassLoader(oldCL);
			}
		}
		return portlet;
	}

	/**
	 * Get the parameter descriptor for the module with the specified type
	 * @param type type (or the name) of the module
	 * @param ParameterName name of the parameter
	 * @return ParameterDescriptor for this parameter or null
	 */
	public ParameterDescriptor getDescriptor(String type, String ParameterName) {
		ModuleDescriptor moduleDescriptor = getModuleDescriptor(type);
		if (moduleDescriptor != null) {
			return moduleDescriptor.getParameterDescriptor(ParameterName);
		} else {
			return null;
		}
	}

	/**
	 * Get configured start parameters of the portlet specified by the given type/name.
	 * @param portletName portlet type
	 * @return mapping of parameter names to parameter value (maybe empty)
	 */
	public Map getStartParameters(String portletName) {
		Map startParametersMap = new HashMap();
		// The result is an empty map when the portlet is not in portlet.xml or elbedor-portlet.xml
		// was not read.
		if (this.getPortletsMap().containsKey(portletName) && this.elbedorPortletApplication != null) {

			JAXBElbedorPortlet elbedorPortlets[] = this.elbedorPortletApplication.getPortlet();

			JAXBElbedorPortlet specifiedPortlet = null;

			// retrieve specified Portlet from elbedorPortletApplication conf
			for (int i = 0; i < elbedorPortlets.length; i++) {
				// The first elbedor-portlet.xml entry with this name is used.
				if (portletName.equals(elbedorPortlets[i].getPortletName())) {
					specifiedPortlet = elbedorPortlets[i];
					break;
				}
			}
			// process StartParameters description
			if (specifiedPortlet != null && specifiedPortlet.isSetStartParameters()) {
				JAXBStartParameters startParameters = specifiedPortlet.getStartParameters();
				JAXBStartParameters.JAXBStartParameter[] paramList = startParameters.getParameter();
				for (int i = 0; i < paramList.length; i++) {
					// If a start parameter name repeats, the last value wins.
					startParametersMap.put(paramList[i].getName(), paramList[i].getValue());
				}
			}
			return startParametersMap;

		} else {
			return startParametersMap;
		}
	}

	/**
	 * Get the module descriptor of the module with the given type
	 * @param type module type
	 * @return module descriptor or null
	 */
	public ModuleDescriptor getModuleDescriptor(String type) {

		ModuleDescriptor moduleDescriptor = null;

		// Descriptors built below are not stored in moduleDescriptors, so they are rebuilt on
		// every call.
		if (moduleDescriptors.containsKey(type)) {
			moduleDescriptor = (ModuleDescriptor) moduleDescriptors.get(type);
		} else if (this.getPortletsMap().containsKey(type)) {
			// A portlet without a parameter description gets a descriptor with no parameters.
			// Unknown types get null.
			ParameterDescriptor[] parameterDescriptors = EMPTY_PARAMETERLIST;

			if (this.elbedorPortletApplication != null) {
				JAXBElbedorPortlet elbedorPortlets[] = this.elbedorPortletApplication.getPortlet();
				JAXBElbedorPortlet specifiedPortlet = null;

				// retrieve specified Portlet from elbedorPortletApplication conf
				for (int i = 0; i < elbedorPortlets.length; i++) {
					if (type.equals(elbedorPortlets[i].getPortletName())) {
						specifiedPortlet = elbedorPortlets[i];
						break;
					}
				}

				// process ParameterDescription
				if (specifiedPortlet != null && specifiedPortlet.isSetParameterDescription()) {
					JAXBParameterDescriptions.JAXBParameterDefinition paramDefs[] = specifiedPortlet.getParameterDescription().getParameterDefinition();
					parameterDescriptors = new ParameterDescriptor[paramDefs.length];

					for (int i = 0; i < paramDefs.length; i++) {
						parameterDescriptors[i] = ParameterDescriptor.createDescriptor(paramDefs[i].getName(), paramDefs[i].getType(), paramDefs[i].getValue(), paramDefs[i].getDefault(), "false");
					}
				}
			}
			moduleDescriptor = ModuleDescriptor.createModuleDescriptor(parameterDescriptors);
		}
		return moduleDescriptor;
	}

	/**
	 * get a Map with all portlet configurations for this application (by portlet name)
	 * @return Map with portlet configurations
	 */
	protected Map getPortletsMap() {
		// Without a parsed portlet.xml this is an empty, immutable map, so lookups simply miss.
		return portletApp != null ? portletApp.getPortletsMap() : Collections.EMPTY_MAP;
	}

	/**
	 * Create a plugin with the specified type and return the instance
	 * @param pluginType type of the plugin to create
	 * @return new plugin instance or null (if plugin of specified type could not be created)
	 */
	public ElbedorPlugin createPlugin(String pluginType) {
		ElbedorPlugin instance = null;
		Class pluginClass = null;
		JAXBElbedorPlugin pluginConf = null;
		ClassLoader portletApplicationClassLoader=this.getPortletApplicationClassLoader();

		if (this.elbedorPortletApplication != null && this.elbedorPortletApplication.isSetPlugin()) {
			JAXBElbedorPlugin[] plugins = this.elbedorPortletApplication.getPlugin();

			for (int i = 0; i < plugins.length; i++) {
				if (pluginType.equals(plugins[i].getPluginName())) {
					pluginConf = plugins[i];
					break;
				}
			}
		}

		// Only plugins declared in elbedor-portlet.xml can be created.
		if (pluginConf == null) {
			return null;
		}

		// The class is cached per plugin type, and only after it passed the ElbedorPlugin check. A
		// new instance is still created on every call.
		if (pluginClasses.containsKey(pluginType)) {
			pluginClass = (Class) pluginClasses.get(pluginType);
		} else {
			String className = pluginConf.getPluginClass();

			try {
				pluginClass = Class.forName(className, true, portletApplicationClassLoader);
			} catch (ClassNotFoundException ex) {
				NodeLogger.getLogger(getClass()).error(
					"error while creating plugin '" + pluginType + "'",
					ex);
				return null;
			}

			if (!(ElbedorPlugin.class.isAssignableFrom(pluginClass))) {
				NodeLogger.getLogger(getClass()).error(
					"error while creating plugin '"
						+ pluginType
						+ "': pluginClass should be ElbedorPlugin but is '"
						+ pluginClass.getName()
						+ "'");
				return null;
			}
			pluginClasses.put(pluginType, pluginClass);
		}

		try {

			// create an instance of the plugin and add it to list of plugins
			instance = (ElbedorPlugin) pluginClass.newInstance();
			instance.setPluginName(shortName, pluginType);

			// set the start parameters of the instance
			if (pluginConf.isSetStartParameters()) {
				JAXBStartParameters.JAXBStartParameter[] startParameters =
					pluginConf.getStartParameters().getParameter();

				for (int i = 0; i < startParameters.length; i++) {
					// Each start parameter is applied through its setter on its own. A failing
					// setter is ignored, so one bad parameter does not drop the plugin.
					try {
						ClassHelper.invokeSetter(
							instance,
							startParameters[i].getName(),
							startParameters[i].getValue());
					} catch (Exception ignored) {
						;
					}
				}
			}
		} catch (Exception ex) {
			// If setPluginName throws, the instance created so far is still returned. Only a
			// failed newInstance yields null.
			NodeLogger.getLogger(getClass()).error(
				"error while creating plugin '" + pluginType + "'",
				ex);
		}
		return instance;
	}

	/**
	 * get servletcontext for the specified portlet
	 * @return ServletContext for the portlet
	 */
	public ServletContext getPortletServletContext(String portletName) {
		// Every portlet of this application shares the application's context, whatever the name.
		return servletContext;
	}

	/**
	 * Get the classloader of this portlet application
	 * @return classloader of the portlet application
	 */
	public ClassLoader getPortletApplicationClassLoader() {
		// The loader is fetched lazily from the "ServletContextClassLoader" attribute. That fetch
		// also triggers the eager class loading in setPortletApplicationClassLoader.
		if (this.portletApplicationClassLoader == null && this.servletContext != null) {
			this.setPortletApplicationClassLoader((ClassLoader) this.servletContext.getAttribute("ServletContextClassLoader"));
		}

		return portletApplicationClassLoader;
	}

	/**
	 * set the classloader of this portlet application
	 * @param portletApplicationClassLoader classloader of the portlet application
	 */
	public void setPortletApplicationClassLoader(
		ClassLoader portletApplicationClassLoader) {
		this.portletApplicationClassLoader = portletApplicationClassLoader;
		
		// A null loader is stored but leaves the timestamp and the class caches untouched.
		if (portletApplicationClassLoader == null) {
			return;
		}
		// This timestamp is the one isValid compares against. Portlet instances created before the
		// class loader was last set count as outdated.
		this.initializationTimestamp = System.currentTimeMillis();
		// Classes cached under a previous loader are dropped, so every type is loaded again
		// through the new loader.
		portletClasses.clear();
		/* load the classes of all portlets to make the portletclasses available for the application manager */
		Iterator iter = portletClassNames.keySet().iterator();
		while (iter.hasNext()) {
			String type = (String) iter.next();
			try {
				// The class for every configured type is loaded eagerly. The id is only used in
				// error messages, so null is fine here. A failing type is logged and does not stop
				// the others from loading.
				getPortletClass(type, null);
			} catch (Exception e) {
				this.logger.error("Error while initializing the portletapplication {" + this.shortName + "}", e);
			}
		}
	}
	
	public boolean isValid (long portletInitTimestamp) {
		// A portlet is valid only if it was initialised at or after the latest class loader
		// switch. For example, a loader set at 1000 ms accepts 1000 and rejects 999. While the
		// timestamp is still 0, no portlet is valid.
		return (portletInitTimestamp >= this.initializationTimestamp && this.initializationTimestamp > 0);
	}

	/**
	 * returns an empty list, because this portlet application cannot contain other portlet applications.
	 */
	public PortletApplication[] getPortletApplications() {
		return ModuleLoader.EMPTY_APPLIST;
	}

	/**
	 * does nothing, because this portlet application cannot contain other portlet applications.
	 */
	public void registerNewPortletApplication(String contextPath) {
	}

	/**
	 * does nothing, because this portlet application cannot contain other portlet applications.
	 */
	public void unregisterPortletApplication(String contextPath) {
	}

	/**
	 * returns false, because this portlet application cannot contain other portlet applications.
	 */
	public boolean isPortletApplication(String contextPath) {
		return false;
	}

	/**
	 * Get the flag whether the portlet application is running
	 * @return true, if the portlet application is running, false if not
	 */
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Set the running flag. By setting the running flag to false, this application gets
	 * in stopped state.
	 * @param running new running property.
	 */
	public void setRunning(boolean running) {
		this.running = running;

		if (this.running) {
			// While running, the system property "com.elbedor.portalnode.apps.<shortName>.path"
			// holds the application's real path.
			System.setProperty("com.elbedor.portalnode.apps." + this.shortName + ".path", this.servletContext.getRealPath(""));
		} else {
			// When stopping, the property is blanked rather than removed.
			System.setProperty("com.elbedor.portalnode.apps." + this.shortName + ".path", "");

			Iterator iterator = this.jsr168Portlets.values().iterator();
			while (iterator.hasNext()) {
				Portlet portlet = (Portlet)iterator.next();

				// Every cached JSR 168 portlet is destroyed and the cache is cleared. Later
				// instance requests therefore create and initialise new portlets.
				portlet.destroy();
			}
			this.jsr168Portlets.clear();
		}
	}

	/**
	 * Get the deployer of this portlet application
	 * @return always null
	 */
	public PortletApplicationDeployer getPortletApplicationDeployer() {
		return null;
	}

	/**
	 * Create a unmodifiable collection of the portlets in this application.
	 * @return unmodifiable collection of the portlets in this application
	 */
	public Collection getPortlets() {
		return portletApp != null ? Collections.unmodifiableCollection(portletApp.getPortlet()) : Collections.EMPTY_LIST;
	}

	/**
	 * Small helper class to store information about a portlet instance.
	 */
	protected static class PortletInstance {

		/**
		 * id of this instance
		 */
		private String id;

		/**
		 * the PortletType of this instance
		 */
		private PortletType portletType;

		/**
		 * Create a new PortletInstance object for the specified portlet type and instance id
		 * @param id id of portlet instance
		 * @param portletType portlet type
		 */
		public PortletInstance(String id, PortletType portletType) {
			this.id = id;
			this.portletType = portletType;
		}

		/**
		 * The object which is in the map, is equal to this object, if id and portletType are equal
		 * @param obj object to compare
		 * @return true if the given obj equals this instance
		 */
		public boolean equals(Object obj) {
			// Two instances are equal when both the id and the portlet type are equal. The id
			// comparison goes through StringUtils.isEqual.
			if (obj instanceof PortletInstance) {
				PortletInstance portletInstance = (PortletInstance) obj;
				return StringUtils.isEqual(id, portletInstance.id) &&
					portletType.equals(portletInstance.portletType);
			}
			return false;
		}

		/**
		 * Hashcode is built from the hashcodes of id and portletType
		 * @return hashcode of object
		 */
		public int hashCode() {
			// The hash is the sum of both hash codes, with 0 for null. It uses the same fields as
			// equals, so it stays consistent with it.
			int hashCode=0;
			hashCode+=(id != null) ? id.hashCode() : 0;
			hashCode+=(portletType != null) ? portletType.hashCode() : 0;
			return hashCode;
		}
	}

	/**
	 * Get the portletapplication with the specified name (equal to the portlet name)
	 * @param portletName name of the portlet
	 * @return portletapplication or null
	 */
	public PortletApplication getPortletApplication(String portletName) {
		return null;
	}

	/**
	 * get the short name (e.g. remove /projectname part) from a fullname
	 * @param fullName fullname (maybe including the project prefix)
	 * @return shortname (no project prefix)
	 */
	public static String getShortName(String fullName) {
		// The split happens at the first "/" only. For example, "app/mod/x" gives "mod/x" and
		// "mod" stays "mod".
		if (fullName.indexOf(MODULEPATH_DELIMITER) < 0) {
			return fullName;
		} else {
			return fullName.substring(fullName.indexOf(MODULEPATH_DELIMITER) + 1);
		}
	}

	/**
	 * get the application prefix (portlet application short name (context)) of the specified fullName
	 * @param fullName fullName (maybe including the project prefix)
	 * @return applicaton prefix (short name) or Portal.Node when no application prefix was found
	 */
	public static String getApplicationPrefix(String fullName) {
		// The prefix is everything before the first "/". For example, "app/mod" gives "app", and
		// "mod" gives "Portal.Node".
		if (fullName.indexOf(MODULEPATH_DELIMITER) < 0) {
			return DEFAULT_CONTEXT;
		} else {
			return fullName.substring(0, fullName.indexOf(MODULEPATH_DELIMITER));
		}
	}

	/**
	 * get the applicationprefix + shortname for a given shortname and an applicationprefix
	 * @param applicationPrefix application prefix
	 * @param shortName short name
	 * @return full name with application prefix
	 */
	public static String getFullName(String applicationPrefix, String shortName) {
		StringBuffer fullName = new StringBuffer();

		fullName.append(applicationPrefix);
		fullName.append(MODULEPATH_DELIMITER);

		// Any prefix already on the short name is dropped. For example, ("app", "other/mod") and
		// ("app", "mod") both give "app/mod".
		fullName.append(getShortName(shortName));
		return fullName.toString();
	}

	/**
	 * get an httpsession within the servletcontext of this portlet (e.g. /Portal.Node)
	 * @param create true if a new session should be created if necessary
	 * @param request request
	 * @return httpsession within the servletcontext of this portlet or null (if create=false and no session exists)
	 */
	public HttpSession getSession(boolean create, HttpServletRequest request) throws ServletException, IOException {
		// The session is obtained by including the invoker servlet of this application. Request
		// attributes carry the instruction in and the session back.
		HttpSession crossContextSession = null;

		// get the dispatcher to the invoker servlet
		RequestDispatcher requestDispatcher = servletContext.getNamedDispatcher("ElbedorInvokerServlet");
		// Without the named invoker servlet no session can be created, so this fails instead of
		// returning null.
		if (requestDispatcher == null) {
			throw new ServletException("error while initializing the portlet application, could not get request dispatcher");
		}

		request.setAttribute("com.elbedor.portalnode.portletmethod", InvokerServlet.METHOD_CREATESESSION);
		request.setAttribute("com.elbedor.portalnode.createsession", Boolean.valueOf(create));

		// make it look as if the invoker servlet was included directly by the portal
		// (instead of from the portlet application's servlet context)
		request.setAttribute("javax.servlet.include.context_path", "/" + DEFAULT_CONTEXT);

		// call the dispatcher
		DummyServletResponse response = new DummyServletResponse();
		// The include runs with a dummy response, so nothing the invoker writes reaches the
		// client.
		requestDispatcher.include(request, response);


		// get the created session
		Object createdObject = request.getAttribute("com.elbedor.portalnode.httpsession");

		// check whether a session was created
		if (createdObject == null) {
			// A missing session is normal when create is false. It is logged only when creation
			// was requested.
			if (create) {
				logger.error("No cross context http session could be created for portletapplication {" + this.getDisplayName() + "}!");
			}
		}
		// or check whether the object returned was a session - if not, the servllet could not created a session
		else if (!(createdObject instanceof HttpSession)) {
			logger.error("Request to ElbedorInvokerServlet to create a session for portletapplication {" + this.getDisplayName() + "} returned an object of class {" + createdObject.getClass().getName() + "}");
		} else {
			crossContextSession = (HttpSession) createdObject;
		}

		// remove the request attributes (don't bother if to remove or not - always try to remove it)
		request.removeAttribute("com.elbedor.portalnode.portletmethod");
		request.removeAttribute("com.elbedor.portalnode.createsession");
		request.removeAttribute("javax.servlet.include.context_path");
		request.removeAttribute("com.elbedor.portalnode.httpsession");

		return crossContextSession;
	}

	/**
	 * no PreferencesValidator is provided by this portlet application
	 * @return always null
	 */
	public PreferencesValidator getPreferencesValidator(String portletName) {
		return null;
	}

	/**
	 * get an PreferencesModifier instance for a portlet in this application.
	 * @param portletName portlet name
	 * @return PreferencesModifier instance
	 */
	public PreferencesModifier getPreferencesModifier(String portletName) {
		PreferencesModifier modifier = null ;

		if (portletName != null && this.elbedorPortletApplication != null) {
			// The first descriptor with this name decides, and a new modifier instance is created
			// on every call.
			for (int i = 0; i < this.elbedorPortletApplication.getPortletLength(); i++) {
				JAXBElbedorPortlet portletDescriptor = this.elbedorPortletApplication.getPortlet(i);
				if (portletName.equals(portletDescriptor.getPortletName())) {
					if (portletDescriptor.isSetPortletPreferences() &&
						portletDescriptor.getPortletPreferences().isSetPreferencesModifier()) {
						String modifierClassName = portletDescriptor.getPortletPreferences().
							getPreferencesModifier().getValue();
						try {
							// A class that cannot be loaded, or that is not a PreferencesModifier,
							// is logged and gives null.
							Class modifierClass = Class.forName(modifierClassName, true, this.getPortletApplicationClassLoader());
							if (PreferencesModifier.class.isAssignableFrom(modifierClass)) {
								modifier = (PreferencesModifier)modifierClass.newInstance();
							} else {
								throw new Exception("Configured PreferencesModifier class {" + modifierClassName + "} does not extend " + PreferencesModifier.class.getName());
							}
						} catch(Exception e) {
							this.logger.error("Error while initializing PreferencesModifier {" + modifierClassName + "} for portlet {" + portletName + "} in portletapplication {" + this.getShortName() + "}", e);
						}
					}
					return modifier;
				}
			}
		}

		return modifier;
	}

	/**
	 * Get the portletapplication context.
	 * @return portletapplication context
	 */
	public PortletApplicationContext getPortletApplicationContext() {
		return this.portletApplicationContext;
	}


	/**
	 * Get a Dictionary of dictionaries from the file /WEB-INF/dictionaries/portal.XX.property
	 * @return Dictionary from the properties, or an empty Dictionary instance, when the file could not be read.
	 */
	public Properties getDictionary(String languageId) {

		FileWatchDog dictFile = null;
		if (!dictionaries.containsKey(languageId)) {
			// One FileWatchDog is created and kept per language. The check interval is configured
			// in seconds and multiplied into milliseconds: 30 gives 30000, and an unset value
			// gives -1 * 1000.
			dictFile = new FileWatchDog(new File(this.servletContext.getRealPath("/WEB-INF/dictionaries/portal." + languageId + ".property")), ObjectTransformer.getInt(PortalConfiguration.getParameters().get("portal.dictionaries.modificationCheckInterval"), -1) * 1000);
			dictionaries.put(languageId, dictFile);
		} else {
			dictFile = (FileWatchDog) dictionaries.get(languageId);
		}

		try {
			// The shared EMPTY_DICTIONARY is passed as the fallback, so callers may receive that
			// one instance and must not modify it.
			return dictFile.getFileAsProperties(EMPTY_DICTIONARY);
		} catch (IOException e) {
			logger.error("Error while reading portletapplication dictionary from {" + dictFile.getWatchedFile().getAbsolutePath() + "}", e);
			return EMPTY_DICTIONARY;
		}
	}

	public String getMappedRole(String portletId, String role) {
		PortletConfiguration config = this.getPortletConfiguration(portletId);
		if (config != null && role != null) {
			List securityRoleRef = config.getSecurityRoleRef();
			Iterator iterator = securityRoleRef.iterator();

			while (iterator.hasNext()) {
				SecurityRoleRefType secRefType = (SecurityRoleRefType)iterator.next();
				// The role link of the first security-role-ref with this role name is returned.
				if (role.equals(secRefType.getRoleName())) {
					return secRefType.getRoleLink() != null ? secRefType.getRoleLink().getValue() : role;
				}
			}

			// Roles without a mapping, and unknown portlets, return the role unchanged.
			return role;
		}
		return role;
	}

	public List getEventProcessingPortlets(String name) {
		// Without a parsed portlet.xml there are no event processors.
		return portletApp != null ? portletApp.getEventProcessingPortlets(name) : Collections.EMPTY_LIST;
	}

	public List getEventProcessingPortlets(QName qName) {
		return portletApp != null ? portletApp.getEventProcessingPortlets(qName) : Collections.EMPTY_LIST;
	}

	public List<PortletAppConfiguration.SupportedPublicRenderParameter> setPublicRenderParamValues(String portletName,
			Map<String, String[]> renderParameters, Map<QName, String[]> publicRenderParameters)
			throws NodeException {
		// Unlike the event lookups above, these public render parameter methods assume portlet.xml
		// has been read.
		return portletApp.setPublicRenderParamValues(portletName, renderParameters, publicRenderParameters);
	}

	public Map<String, String[]> getPublicRenderParamValues(String portletName, Map<QName, String[]> publicRenderParameters)
			throws NodeException {
		return portletApp.getPublicRenderParamValues(portletName, publicRenderParameters);
	}

	public boolean isPortletSupportingPublicRenderParam(String portletName, Collection<QName> publicParameters)
			throws NodeException {
		return portletApp.isPortletSupportingPublicRenderParam(portletName, publicParameters);
	}

	public List<QName> getPublicRenderParameters(String portletName, List<String> identifiers)
			throws NodeException {
		return portletApp.getPublicRenderParameters(portletName, identifiers);
	}
}
