package com.elbedor.portalnode.portal;

import com.elbedor.api.lib.auth.ElbedorUser;
import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.lib.resolving.ResolverContextHandler;
import com.elbedor.api.lib.upload.FileUploadProvider;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.DatasourceFactory;
import com.elbedor.lib.datasource.DatasourceProviderInterface;
import com.elbedor.lib.datasource.LDAPDatasource;
import com.elbedor.lib.datasource.WrapDatasource;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.expressionparser.functions.FunctionRegistry;
import com.elbedor.lib.expressionparser.functions.FunctionRegistryException;
import com.elbedor.lib.genericexceptions.MissingConfigurationException;
import com.elbedor.lib.genericexceptions.UnavailableException;
import com.elbedor.lib.i18n.ReloadableProperties;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.lib.upload.FileUploadProviderImpl;
import com.elbedor.lib.util.ClassHelper;
import com.elbedor.lib.util.FileUtil;
import com.elbedor.lib.util.FileWatchDog;
import com.elbedor.portalnode.PortalServlet;
import com.elbedor.portalnode.UpdateChecker;
import com.elbedor.portalnode.administration.JAXBadminSectionType;
import com.elbedor.portalnode.auth.AuthenticatedUser;
import com.elbedor.portalnode.auth.AuthenticationResult;
import com.elbedor.portalnode.datasources.DatasourceFactoryLoader;
import com.elbedor.portalnode.expressionparser.JAXBexpressionparserSectionType;
import com.elbedor.portalnode.expressionparser.JAXBfunctionType;
import com.elbedor.portalnode.formatter.FormatterManager;
import com.elbedor.portalnode.genericmodules.GetContentIDFunction;
import com.elbedor.portalnode.genericmodules.admin.PortletApplicationDeployer;
import com.elbedor.portalnode.module.ModuleLoader;
import com.elbedor.portalnode.module.ModuleLoaderImpl;
import com.elbedor.portalnode.portal.bookmarks.Bookmarks;
import com.elbedor.portalnode.portalpages.PortalPagesConfiguration;
import com.elbedor.portalnode.portlet.ModuleLoaderWrapper;
import com.elbedor.portalnode.portlet.PortletApplication;
import com.elbedor.portalnode.portlet.PortletConfiguration;
import com.elbedor.portalnode.templateengine.TemplateManager;
import com.elbedor.portalnode.urlmapping.JAXBurlmappingSectionType;
import com.elbedor.portalnode.urlmapping.URLMappingConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.portlet.PortalContext;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class makes the implementation of the portal independent
 * from the portal framework.
 */
public class PortalWrapper implements DatasourceProviderInterface, BeautifulURLProvider {

	/**
	 * providing datasources
	 */
	private HashMap datasourceFactories = null;

	/**
	 * configuration parameters
	 */
	private Properties portalParameters = null;

	/**
	 * portal properties
	 */
	private Properties portalProperties = null;

	/**
	 * servletcontext
	 */
	private ServletContext ctx = null;

	/**
	 * Formatter Manager
	 */
	private FormatterManager formatterManager;

	/**
	 * Template Manager
	 */
	private TemplateManager templateManager;

	/**
	 * bean for handling languages
	 */
	private Map languages;

	private Language defaultLanguage;

	private Scheduler scheduler;

	/**
	 * @return the formatterManager
	 */
	public FormatterManager getFormatterManager() {
		return this.formatterManager;
	}

	/**
	 * @param formatterManager
	 *            the formatterManager to set
	 */
	private void setFormatterManager(FormatterManager formatterManager) {
		this.formatterManager = formatterManager;
	}

	/**
	 * Get the specified language
	 * @param id ID of the language
	 * @return the specified language (or null, if not found)
	 */
	public Language getLanguage(String id) {
		return (Language) this.languages.get(id);
	}

	/**
	 * Get all languages
	 * @return HashMap containing all languages
	 */
	public Map getLanguages() {
		return this.languages;
	}

	/**
	 * Get the default language
	 * @return the default language (or null, if no default language is set)
	 */
	public Language getDefaultLanguage() {
		return defaultLanguage;
	}

	/**
	 * PortalContext object.
	 */
	protected PortalContext portalContext;

	/**
	 * all created and not yet destroyed portletconfigs
	 */
	protected Map portletConfigs;

	/**
	 * portal deployer classname
	 */
	protected String deployerClassName;

	/**
	 * portal deployer parameters
	 */
	protected Map deployerParameters = new HashMap();

	/**
	 * template engine 2 active?
	 */
	protected boolean templateEngine2 = false;

	/**
	 * template engine 2 compatibility mode active?
	 */
	protected boolean templateEngine2CompatibilityMode = false;

	/**
	 * bookmark menu
	 */
	protected Bookmarks bookmarks;

	/**
	 * Support Objects for Portals.
	 */
	private static class Portals {
		Portal anonymous;

		Portal loggedin;

		/**
		 * Set the portal for anonymous users
		 * @param anonymous anonymous portal
		 */
		public void setAnonymous(Portal anonymous) {
			this.anonymous = anonymous;
		}

		/**
		 * Set the portal for logged in users
		 * @param loggedin logged in portal
		 */
		public void setLoggedin(Portal loggedin) {
			this.loggedin = loggedin;
		}

		/**
		 * Get the portal for anonymous users
		 * @return anonymous portal
		 */
		public Portal getAnonymous() {
			return anonymous;
		}

		/**
		 * Get the portal for logged in users
		 * @return logged in portal
		 */
		public Portal getLoggedin() {
			return loggedin;
		}
	}

	// workhorse classes for portlets
	private ModuleLoader portalModuleLoader = null;

	// propertie for template
	private PortalTemplate template = null;

	// Initializer for Portalnode
	private ElbedorPortalInitializer Initializer = null;

	private static final String PORTALS_ATTRIBUTENAME = "javax.portlet.portals";

	private static final String SYNC_ATTRIBUTENAME = "javax.portlet.sync";

	private int runningCount = 0;

	private Logger logger = NodeLogger.getLogger(getClass());

	/**
	 * Singleton instance of PortalWrapper.
	 */
	private static PortalWrapper instance = null;

	private PortalPagesConfiguration portalPagesConfiguration;

	private URLMappingConfiguration urlMappingConfiguration;

	/** whether the portalpages feature is active or not */
	protected boolean portalPages = false;

	/** whether the URL mappings feature is active or not */
	protected boolean urlMappings = false;

	/** whether JSR 168 compliant namespaces (resulting in a null request attribute) shall be used or not */
	protected boolean jsr168CompliantNamespaces = false;

	/** whether the session shall be kept on login */
	protected boolean keepSessionOnLogin = false;

	/** Directory for temporary data storage */
	private final static File TEMPDIR = new File(StringUtils.resolveSystemProperties("${java.io.tmpdir}/elbedor"));

	/**
	 * Static initializer to make sure the temporary directory exists.
	 */
	static {
		// If the directory cannot be created, this is only logged, and the class still loads.
		if (!TEMPDIR.exists() && !TEMPDIR.mkdirs()) {
			NodeLogger.getNodeLogger(PortalWrapper.class).error("Could not create temporary directory {" + TEMPDIR.getAbsolutePath() + "}.");
		}
	}

	/**
	 * Get the instance of the PortalWrapper
	 * @return instance of PortalWrapper
	 */
	public static final PortalWrapper getInstance() {
		return instance;
	}

	/**
	 * Initializes the Singleton instance of the portalwrapper.
	 * @param configuration instance of PortalConfiguration to create the portalwrapper from
	 * @param ctx application servlet context
	 * @throws MissingConfigurationException
	 * @throws UnavailableException
	 */
	public static final PortalWrapper initializeInstance(PortalConfiguration configuration, ServletContext ctx) throws MissingConfigurationException,
			UnavailableException {
		// register the portal resolver context
		ResolverContextHandler.registerContext("portal", new PortalResolverContext());

		// Each call replaces the singleton. getInstance returns null until the first call, and the
		// "portal" resolver context is registered before construction starts.
		instance = new PortalWrapper(configuration, ctx);
		return instance;
	}

	/**
	 * Creates a new instance of PortalWrapper.
	 * @param ctx servletcontext of the surrounding application
	 * @throws UnavailableException is thrown if some files and dirs are lost.
	 */
	protected PortalWrapper(PortalConfiguration configuration, ServletContext ctx) throws MissingConfigurationException, UnavailableException {
		// remove all old files from the temporary directory
		FileUtil.cleanDirectory(getTemporaryDirectory());

		this.ctx = ctx;

		// open the PortalContext to provide Informations about
		// the Portal via PortletRequests
		this.portalContext = new ElbedorPortalContext();

		// initalize some vars
		this.portalParameters = configuration.getPortalParameters();

		this.portalProperties = configuration.getPortalProperties();

		this.portletConfigs = new HashMap();

		try {
			// JAXBHelper is initialized before any configuration section below is unmarshalled
			// through it. A failure is only logged, and construction goes on.
			JAXBHelper.init(null);
		} catch (JAXBException e) {
			this.logger.fatal("Error while initializing the JAXBHelper", e);
		}

		SchedulerFactory schedulerFactory = new StdSchedulerFactory();

		try {
			// The scheduler has to be running before checkUpdates hands it a job. When it cannot
			// be created, only an error is logged.
			this.scheduler = schedulerFactory.getScheduler();
			this.scheduler.start();
		} catch (SchedulerException ex) {
			this.logger.error("error while creating scheduler", ex);
		}

		// The update check runs only when portal.update.check is exactly "true" and the product
		// name is not "CN".
		if ("true".equals(this.portalParameters.getProperty("portal.update.check")) && (!"CN".equals(PortalServlet.getProductName()))) {
			this.checkUpdates(this.scheduler, ctx);
		}

		// set the template engine 2 active switch
		this.templateEngine2 = ObjectTransformer.getBoolean(this.portalParameters.getProperty("portal.template.templateengine2"), this.templateEngine2);

		// set the template engine 2 compatibility mode switch
		this.templateEngine2CompatibilityMode = ObjectTransformer.getBoolean(this.portalParameters.getProperty("portal.templateengine2.compatibilitymode"),
				this.templateEngine2CompatibilityMode);

		// initialize the template manager
		this.templateManager = TemplateManager.getInstance();
		this.templateManager.init(configuration.getVelocityConfiguration(), this);

		// read the datasource configuration
		this.datasourceFactories = new HashMap();
		// datasourceFactories is created just before this call, since the loader receives this
		// wrapper and setDatasourceFactory writes into that map.
		DatasourceFactoryLoader.load(this, configuration.getDatasource());

		// read the language section
		this.loadLanguage(configuration.getLanguageSection());

		// read the formatter section
		try {
			// A failing formatter section only prints the stack trace, and formatterManager then
			// stays null.
			this.setFormatterManager(new FormatterManager(configuration.getFormatterSection(), this));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Register Loggerproperties
		this.initDebugLevels(configuration.getLogSection());

		// initialize the module loader
		this.getModuleLoader();

		// read the administration section
		String administrationSection = configuration.getAdministrationSection();
		if (administrationSection != null) {
			try {
				JAXBContext context = JAXBContext.newInstance("com.elbedor.portalnode.administration");
				Unmarshaller unmarshaller = context.createUnmarshaller();
				// Validation is switched on, so a section that does not match the schema ends in
				// the JAXBException handler. It is only logged, and deployerClassName stays null.
				try {
					unmarshaller.setValidating(true);
				} catch (UnsupportedOperationException e) {
					// the JAXB 2 runtime has no DTD validation; the section is read without it
				}
				Object object = unmarshaller.unmarshal(new InputSource(new StringReader(administrationSection)));

				if (object instanceof JAXBadminSectionType) {
					JAXBadminSectionType adminSection = (JAXBadminSectionType) object;

					if (adminSection.isSetDeployer()) {
						JAXBadminSectionType.DeployerType deployerType = adminSection.getDeployer();
						this.deployerClassName = deployerType.getClassName();

						// check for parameters
						if (deployerType.isSetParametersContainer()) {
							JAXBadminSectionType.DeployerType.ParametersType.ParameterType[] parameters = deployerType.getParametersContainer().getParameters();

							// add the parameters to the deployer parameters
							// map
							for (int i = 0; i < parameters.length; i++) {
								// With duplicate parameter ids, the later value replaces the
								// earlier one.
								this.deployerParameters.put(parameters[i].getId(), parameters[i].getValue());
							}
						}
					}
				}
			} catch (JAXBException ex) {
				NodeLogger.getLogger(this.getClass()).error(
						"error while parsing administration-section: " + ex.getMessage() + " - [" + administrationSection + "]", ex);
			}
		}

		// read the expressionparser section
		FunctionRegistry functionRegistry = FunctionRegistry.getInstance();
		// make sure the ldap and cn datasource classes are loaded
		try {
			// Class.forName with initialize set to true runs the static initializers of both
			// datasource classes now, before checkFunctionRegistration below, instead of at first
			// use. A missing class is ignored.
			Class.forName(LDAPDatasource.class.getName(), true, this.getClass().getClassLoader());
			Class.forName(CNDatasource.class.getName(), true, this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {}
		// register portal.node functions with the framework
		try {
			// getContentID is registered before the configured functions, so it is available even
			// without an expressionparser section.
			functionRegistry.registerFunction(GetContentIDFunction.class.getName());
		} catch (FunctionRegistryException e) {
			this.logger.error("Error while registering function getContentID", e);
		}
		String expressionParserSection = configuration.getExpressionParserSection();
		if (expressionParserSection != null) {
			try {
				Object object = JAXBHelper.unmarshall("com.elbedor.portalnode.expressionparser", new InputSource(new StringReader(expressionParserSection)));

				if (object instanceof JAXBexpressionparserSectionType) {
					JAXBexpressionparserSectionType expressionparserSection = (JAXBexpressionparserSectionType) object;

					if (expressionparserSection.isSetFunctions()) {
						JAXBfunctionType[] functions = expressionparserSection.getFunctions().getFunction();

						// add the functions to the expressionparser
						for (int i = 0; i < functions.length; i++) {
							try {
								// A function that fails to register is logged and skipped. The
								// remaining functions are still registered.
								functionRegistry.registerFunction(functions[i].getClassName());
							} catch (FunctionRegistryException e) {
								this.logger.error("Error while registering function {" + functions[i].getClassName() + "} for expressionparser", e);
							}
						}
					}
				}
			} catch (JAXBException e) {
				this.logger.error("Error while parsing expressionparser-section: ", e);
			}
		}

		// check, whether the portalpages feature shall be active
		this.portalPages = ObjectTransformer.getBoolean(this.portalParameters.getProperty("portal.pages"), this.portalPages);

		if (this.portalPages) {
			// read the pages section

			String pagesSection = configuration.getPagesSection();
			if (pagesSection != null) {
				try {
					Object object = JAXBHelper.unmarshall("com.elbedor.portalnode.portalpages", new InputSource(new StringReader(pagesSection)));

					if (object instanceof PortalPagesConfiguration) {
						this.portalPagesConfiguration = (PortalPagesConfiguration) object;
						this.portalPagesConfiguration.init();
					}
				} catch (JAXBException e) {
					this.logger.error("Error while parsing pages-section: ", e);
				}
			} else {
				// Turning the flag off here means the template parse at the end of the constructor
				// runs instead of the page configuration.
				this.portalPages = false;
				this.logger.warn("The feature portal pages was activated but not configured. This feature will be disabled.");
			}
		}

		// read the bookmarks
		Element bookmarksSection = configuration.getBookmarksSection();
		if (bookmarksSection != null) {
			try {
				this.bookmarks = (Bookmarks) JAXBHelper.unmarshall("com.elbedor.portalnode.portal.bookmarks", bookmarksSection);
			} catch (JAXBException e) {
				this.logger.error("Error while parsing bookmarks", e);
			}
		}

		// check whether all functions are registered
		functionRegistry.checkFunctionRegistration();

		// check, whether URL mappings are active
		this.urlMappings = ObjectTransformer.getBoolean(this.portalParameters.getProperty("portal.urlmappings"), this.urlMappings);

		if (this.urlMappings) {
			String urlMappingsSection = configuration.getURLMappingSection();
			if (urlMappingsSection != null) {
				// read the urlmapping section
				try {
					Object object = JAXBHelper.unmarshall("com.elbedor.portalnode.urlmapping", new InputSource(new StringReader(urlMappingsSection)));

					if (object instanceof JAXBurlmappingSectionType) {
						this.urlMappingConfiguration = new URLMappingConfiguration((JAXBurlmappingSectionType) object);
					}
				} catch (JAXBException e) {
					this.logger.error("Error while parsing urlmapping-section: ", e);
				}
			}

			// configure the dispatch filter for URL mappings
			System.setProperty("com.elbedor.portalnode.dispatchfilter.active", "true");

			// apply the parameters that might have been set
			String ignore = ObjectTransformer.getString(this.portalParameters.getProperty("portal.urlmappings.ignore"), null);

			if (ignore != null) {
				System.setProperty("com.elbedor.portalnode.dispatchfilter.ignore", ignore);
			}

			String match = ObjectTransformer.getString(this.portalParameters.getProperty("portal.urlmappings.match"), null);

			if (match != null) {
				System.setProperty("com.elbedor.portalnode.dispatchfilter.match", match);
			}

			String rewrite = ObjectTransformer.getString(this.portalParameters.getProperty("portal.urlmappings.rewrite"), null);

			if (rewrite != null) {
				System.setProperty("com.elbedor.portalnode.dispatchfilter.rewrite", rewrite);
			}
		}

		// check whether to generate JSR168 compliant namespaces
		this.jsr168CompliantNamespaces = ObjectTransformer.getBoolean(this.portalParameters.getProperty("portal.namespace.compliance"),
				this.jsr168CompliantNamespaces);

		// check whether the session shall be kept
		this.keepSessionOnLogin = ObjectTransformer.getBoolean(this.portalParameters.getProperty("portal.keepsessiononlogin"), this.keepSessionOnLogin);

		this.Initializer = new ElbedorPortalInitializer(this);

		this.Initializer.init(this, configuration);
		if (!this.isPortalPages()) {
			try {
				// With portal pages off, the master template is parsed at startup. A missing or
				// broken template then makes the constructor throw MissingConfigurationException
				// instead of failing on the first request.
				this.getTemplate(); // init the template
			} catch (MissingConfigurationException e) {
				// missing configuration or error in templateparser will
				// make portalnode unusable
				throw e;
			}
		}
	}

	/**
	 * schedule an update-check job
	 * @param scheduler
	 * @param context
	 */
	private void checkUpdates(Scheduler scheduler, ServletContext context) {
		JobDetail jobDetail = new JobDetail("productUpdateChecker", Scheduler.DEFAULT_GROUP, UpdateChecker.class);

		jobDetail.getJobDataMap().put("license", PortalServlet.getLicense(context));
		jobDetail.getJobDataMap().put("product", context.getInitParameter("product"));
		// A SimpleTrigger built only from a name and a group fires once, right away, and does not
		// repeat.
		Trigger simpleTrigger = new SimpleTrigger("productUpdateCheck", Scheduler.DEFAULT_GROUP);

		try {
			scheduler.scheduleJob(jobDetail, simpleTrigger);
		} catch (SchedulerException ex) {
			this.logger.warn("error while scheduling job '" + jobDetail.getFullName() + "'", ex);
		}
	}

	/**
	 * Load a dictionary from a given path
	 * @param path path to the dictionary
	 * @param warn if true, only warnings will be shown in the log file
	 * @return the loaded properties, or empty properties if loading the
	 * dictionary failed
	 */
	private Properties loadDictionary(String path, boolean warn) {
		// Never returns null. Any failure, including a missing file, gives empty Properties,
		// logged at warn level when warn is true and at info level otherwise.
		File dicfile = new File(path);
		Properties dictionary = null;
		BufferedReader reader = null;
		try {
			StringBuffer fileContent = new StringBuffer();
			// The file is read as UTF-8 line by line, and every line ending becomes "\n".
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(dicfile), "utf-8"));
			String readLine = null;

			while ((readLine = reader.readLine()) != null) {
				fileContent.append(readLine).append("\n");
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Writer outWriter = new OutputStreamWriter(out, "iso-8859-1");

			// Properties.load(InputStream) decodes bytes as ISO-8859-1, so characters outside that
			// charset have to reach it as escape sequences. encodeWithUnicode is applied before
			// the text is written in that charset.
			outWriter.write(StringUtils.encodeWithUnicode(fileContent.toString()));
			outWriter.flush();

			byte[] binData = out.toByteArray();

			dictionary = new Properties();
			dictionary.load(new ByteArrayInputStream(binData));
		} catch (Exception e) {
			Logger logger = NodeLogger.getLogger(this.getClass());
			if (warn)
				logger.warn("loading dictionary failed '" + path + "'", e);
			else if (logger.isInfoEnabled())
				NodeLogger.getLogger(this.getClass()).info("loading dictionary failed '" + path + "'", e);
			dictionary = new Properties();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
		return dictionary;
	}

	/**
	 * Load the languages from the configuration
	 * @param document
	 */
	public void loadLanguage(String document) {
		// The map is replaced, not cleared, so loading starts from no languages.
		this.languages = new HashMap();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A missing section throws inside the try. It lands in the generic catch and falls
			// back to English, like a parse error.
			if (document == null) {
				throw new MissingConfigurationException("no language section found.");
			}

			Document doc = builder.parse(new ByteArrayInputStream(document.getBytes()));

			NodeList n = doc.getElementsByTagName("languages");
			// The first languages element must carry a default attribute. Without it this lookup
			// throws, and the whole section falls back to English.
			String defaultLangId = n.item(0).getAttributes().getNamedItem("default").getNodeValue();

			NodeList languageNodes = doc.getElementsByTagName("language");

			for (int i = 0; i < languageNodes.getLength(); i++) {
				Element lang = (Element) languageNodes.item(i);
				String id = lang.getAttributes().getNamedItem("id").getNodeValue();

				String dic = this.ctx.getRealPath("META-INF/dictionaries/portal." + id + ".property");

				String cdic = PortalConfiguration.getConfigurationPath();

				cdic = cdic + "dictionaries/portal." + id + ".property";

				// The parameter is given in seconds and turned into milliseconds, so 30 gives
				// 30000. When it is unset, the default -1 becomes -1000.
				int dictionaryCheckInterval = ObjectTransformer.getInt(PortalConfiguration.getParameters().get("portal.dictionaries.modificationCheckInterval"), -1)
						* 1000;

				// Two watched files are used: the outer one is the dictionary under the
				// configuration path, the nested one the dictionary under META-INF/dictionaries of
				// the web application.
				Properties dictionary = new ReloadableProperties(new FileWatchDog(new File(cdic), dictionaryCheckInterval), new ReloadableProperties(
						new FileWatchDog(new File(dic), dictionaryCheckInterval)));

				String locl = lang.hasAttribute("locale") ? lang.getAttribute("locale") : null;

				if (locl != null) {
					// "de_AT" splits into two parts and gives Locale("de", "AT"). Four or more
					// parts match no case and leave loc null.
					String[] loclParts = locl.split("_");
					Locale loc = null;

					switch (loclParts.length) {
					// language only
					case 1:
						loc = new Locale(loclParts[0]);
						break;
					// language and country
					case 2:
						loc = new Locale(loclParts[0], loclParts[1]);
						break;
					// language, country and variant
					case 3:
						loc = new Locale(loclParts[0], loclParts[1], loclParts[2]);
						break;
					}

					Language language = new Language(id, loc, new DictionaryWrapper(loc, dictionary));

					this.languages.put(language.getId(), language);
					// When ids repeat, the later language replaces the earlier map entry, and the
					// last one matching the default id becomes the default.
					if (language.getId().equals(defaultLangId)) {
						this.defaultLanguage = language;
					}
				} else {
					this.logger.error("Unable to create locale and language from locale string {" + locl + "}");
				}
			}

			// in the case that no language is set,
			// load the default language
			if (this.languages.isEmpty()) {
				this.loadDefaultLanguage();
			}

			// in the case that no default language is set,
			// set it to the first language
			if (this.defaultLanguage == null) {
				this.setDefaultLanguage();
			}
		} catch (SAXException e) {
			NodeLogger.getLogger(this.getClass()).error(
					"error parsing language section, assuming en: " + e.getMessage() + " - [" + document + "]", e);
			// Languages put into the map before the error stay there, and English is added to
			// them.
			this.loadDefaultLanguage();
		} catch (Exception e) {
			NodeLogger.getLogger(this.getClass()).error("error parsing language section, assuming en.", e);
			this.loadDefaultLanguage();
		}
	}

	/**
	 * load the english default language
	 */
	private void loadDefaultLanguage() {
		String dicpath = this.ctx.getRealPath("META-INF/dictionaries/portal.en.property");

		Properties dic = this.loadDictionary(dicpath, true);
		// The English fallback is a plain Properties loaded once, without a file watch. A missing
		// file gives an empty dictionary.
		Language language = new Language("en", new Locale("en"), dic);

		this.languages.put(language.getId(), language);
		this.setDefaultLanguage();
	}

	/**
	 * Sets the default language to the first language in the map.
	 */
	private void setDefaultLanguage() {
		try {
			if (this.defaultLanguage == null) {
				// "First" means first in HashMap iteration order, which is not the order of the
				// configuration. The lookup runs only while no default is set. An empty map throws
				// NoSuchElementException, which is logged as fatal.
				Map.Entry entry = (Map.Entry) languages.entrySet().iterator().next();

				Language first = (Language) entry.getValue();

				this.defaultLanguage = first;
			}
		} catch (Exception e) {
			NodeLogger.getLogger(this.getClass()).fatal("error setting default language", e);
		}
	}

	/**
	 * shut down the scheduler and close the existing datasources.
	 */
	public void destroy() {
		// Shutdown order: shutdown(true) waits for running jobs to finish, then the initializer is
		// destroyed, then the datasource factories are closed, and finally the temporary directory
		// is emptied, as the constructor also does at startup.
		try {
			this.scheduler.shutdown(true);
		} catch (SchedulerException ex) {
			NodeLogger.getLogger(this.getClass()).error("error while shutting down the scheduler", ex);
		}
		this.Initializer.destroy();

		// close the datasourcefactories
		Iterator it = this.datasourceFactories.values().iterator();

		while (it.hasNext()) {
			DatasourceFactory factory = (DatasourceFactory) it.next();

			// Null entries in the factory map are skipped.
			if (factory != null) {
				factory.close();
			}
		}

		// remove all files from the temporary directory
		FileUtil.cleanDirectory(getTemporaryDirectory());
	}

	/**
	 * Helper routine deliviering a unique session synchronisation object.
	 */
	private synchronized Object getSessionSyncObject(HttpSession session) {

		// This method is synchronized on the wrapper, so two concurrent first requests of the same
		// session cannot each create their own lock object. The thread that enters first stores
		// the object, and the other one reads it back from the session.
		Object obj = session.getAttribute(SYNC_ATTRIBUTENAME);

		if (obj != null) {
			return obj;
		}

		obj = new Object();
		session.setAttribute(SYNC_ATTRIBUTENAME, obj);

		return obj;
	}

	/**
	 * take care of the authentication.
	 */
	private Portal doAuth(HttpServletRequest request, HttpServletResponse response, PortalConfiguration pConfig, Portals portals) {
		// check the user

		RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

		try {
			AuthenticationResult auth = pConfig.getAuthentication();

			auth.setDatasourceProvider(this);

			HashMap postSessionVariables = new HashMap();
			AuthenticatedUser realUser = auth.getUser(request, response, postSessionVariables);

			Logger logger = NodeLogger.getLogger(this.getClass());

			if (realUser != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("authentication found user class '" + realUser.getClass() + "', id '" + realUser.getId() + "'");
				}
				// only when the user is logged in we accept him,
				// otherwise we set him back to null, so that we
				// switch to anonymous mode
				if (!realUser.isLoggedIn()) {
					realUser = null;
				}
			}

			// if user is null the anonymous user should be used
			AuthenticatedUser userInfo;

			// A user whose authentication reports not logged in ends up here as well, because
			// realUser was reset to null above.
			if (realUser == null) {
				userInfo = auth.getAnonymousUser(request);
				if (logger.isDebugEnabled()) {
					String tmp = "";

					if (userInfo != null) {
						tmp = "class '" + userInfo.getClass() + "' id '" + userInfo.getId() + "'";
					} else {
						tmp = "userInfo 'null'";
					}

					logger.debug("fallback to anonymous user " + tmp);
				}
			} else {
				userInfo = realUser;
			}

			// With keepSessionOnLogin the anonymous portal is turned into the logged-in one on
			// login. Otherwise getPortalInstance keeps the two apart and creates the logged-in
			// portal separately.
			if (isKeepSessionOnLogin()) {
				return getPortalInstanceKeepSession(request, portals, userInfo, postSessionVariables, auth);
			} else {
				return getPortalInstance(request, portals, userInfo, postSessionVariables, auth);
			}
		} finally {
			RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/doAuth", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
		}
	}

	/**
	 * create a portal instance for a new user or when the session was
	 * invalidated
	 * @param request HTTP servlet request
	 * @param user user object
	 * @param loggedIn true when creating a logged in portal, false for anonymous
	 * portals
	 * @return new portal instance
	 */
	private Portal createPortalInstance(HttpServletRequest request, AuthenticatedUser user, AuthenticationResult auth, boolean loggedIn) {
		// Template errors are logged as fatal and the portal is still returned. If getting the
		// user template fails, no portal template is set on it.
		Portal portal = new Portal(this);

		// The "l." and "a." prefixes keep the attributes of the logged-in and the anonymous portal
		// apart inside the one HTTP session. Both portals can then share a session without
		// overwriting each other's values.
		portal.setSession(new PrefixSessionHandler(loggedIn ? "l." : "a.", request.getSession()));
		portal.setUser(user);
		portal.setAuthenticationResult(auth);
		try {
			try {
				String getTemplateMark = loggedIn ? "Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/logIn/getTemplate"
						: "Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal/getTemplate";
				RuntimeProfiler.beginMark(getTemplateMark, request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

				// With portal pages the user template comes from the initializer's portlet
				// entities, otherwise from the master template.
				UserPortalTemplate userPortalTemplate = this.isPortalPages() ? this.Initializer.getPortletEntities().getUserTemplate(portal,
						this.getModuleLoader()) : this.getTemplate().getUserTemplate(portal, this.getModuleLoader());

				RuntimeProfiler.endMark(getTemplateMark, request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
				portal.setPortalTemplate(userPortalTemplate);
				String initTemplateMark = loggedIn ? "Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/logIn/initTemplate"
						: "Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal/initTemplate";
				RuntimeProfiler.beginMark(initTemplateMark, request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
				// modules read their module parameters in init(), which needs the current portal with its request
				portal.setHttpRequest(request);
				portal.setAsCurrentPortal();
				userPortalTemplate.initTemplate(this.getModuleLoader());
				RuntimeProfiler.endMark(initTemplateMark, request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
			} catch (UnavailableException e1) {
				NodeLogger.getLogger(this.getClass()).fatal("error loading template", e1);
			}
		} catch (MissingConfigurationException e) {
			NodeLogger.getLogger(this.getClass()).fatal("missing configuration", e);
		}

		// call loadStoredSettings() to initialize bookmarks
		portal.loadStoredSettings();

		return portal;
	}

	/**
	 * get a portal instance that keeps the session on login
	 * @param request http servlet request
	 * @param portals portals object
	 * @param user user object
	 * @param postSessionVariables map with session variables that shall be set after login
	 * @param auth authentication result
	 * @return portal instance
	 */
	private Portal getPortalInstanceKeepSession(HttpServletRequest request, Portals portals, AuthenticatedUser user, HashMap postSessionVariables,
			AuthenticationResult auth) {
		Portal portal = null;

		// On logout with kept sessions, the logged-in portal is destroyed and dropped before the
		// anonymous one is looked up. This way it does not outlive the logout.
		if (user.isAnonymous()) {
			// user is anonymous, but may be still logged in?
			portal = portals.getLoggedin();
			if (portal != null) {
				// destroy the logged in portal
				portal.destroy();
				portals.setLoggedin(null);
				portal = null;
			}

			// get the portal for an anonymous user
			portal = portals.getAnonymous();

			if (portal == null) {
				// no portal found for an anonymous user, create a new one
				portal = this.createPortalInstance(request, user, auth, false);
				portals.setAnonymous(portal);
			} else {
				// existing anonymous portal found
				if ((this.isPortalPages()) && this.Initializer.checkPortletEntitiesForModification(portal)) {
					// switch to new portal pages configuration
					portal.resetEventBroker();
					createUserPortalTemplate(portal, request);
				}
			}
		} else {
			// user is logged in
			Iterator itSessionVar = postSessionVariables.keySet().iterator();
			HttpSession session = request.getSession();

			while (itSessionVar.hasNext()) {
				String key = (String) itSessionVar.next();

				session.setAttribute(key, postSessionVariables.get(key));
			}

			portal = portals.getLoggedin();
			if (portal == null) {
				// no portal for a logged in user found, create a new one
				portal = createdLoggedInPortal(request, portals, user, auth);
			} else {
				// check whether the stored user object is the same as the
				// authenticated user
				AuthenticatedUser oldUser = portal.getUser();
				// A different user id in the same session means another user logged in. The
				// replacement comes from the anonymous slot if one exists, otherwise it is created
				// new.
				if (!StringUtils.isEqual(oldUser.getId(), user.getId())) {
					// user changed, create a new portal
					portal = createdLoggedInPortal(request, portals, user, auth);
				}

				if (this.isPortalPages()) {
					if (Initializer.checkPortletEntitiesForModification(portal)) {
						// switch to new portal pages configuration
						portal.resetEventBroker();
						createUserPortalTemplate(portal, request);
					}
				}
			}
		}

		return portal;
	}

	/**
	 * get the portal to be used, when logging a user in
	 * @param request http servlet request
	 * @param portals portals object
	 * @param user user object
	 * @param auth authentication result
	 * @return portal instance
	 */
	private Portal createdLoggedInPortal(HttpServletRequest request, Portals portals, AuthenticatedUser user, AuthenticationResult auth) {
		Portal portal = portals.getAnonymous();

		if (portal != null) {
			// reuse anonymous portal (this keeps the session)
			portal.setSession(new PrefixSessionHandler("l.", request.getSession()));
			portal.setUser(user);
			portal.setAuthenticationResult(auth);

			// Cache entries kept under this session id are cleared, so nothing cached while the
			// user was anonymous is served after login.
			PortletCache.clearCache(request.getSession().getId());

			// reinitialize the settings from the datasource
			portal.loadStoredSettings();

			// The portal is moved from the anonymous slot to the logged-in slot, not copied.
			// Afterwards no anonymous portal exists, and an anonymous request creates a new one.
			portals.setAnonymous(null);
			portals.setLoggedin(portal);
			// The login event flag is set in both branches, so a login is signalled whether the
			// portal was reused or newly created.
			portal.setTriggerLoginEvent(true);

			if (this.isPortalPages()) {
				if (this.Initializer.checkPortletEntitiesForModification(portal)) {
					portal.resetEventBroker();
					createUserPortalTemplate(portal, request);
				}
			}
		} else {
			// no anonymous portal exists, create a new one
			portal = createPortalInstance(request, user, auth, true);
			portals.setLoggedin(portal);
			portal.setTriggerLoginEvent(true);
		}

		return portal;
	}

	/**
	 * get a portal instance
	 * @param request http servlet request
	 * @param portals portals object
	 * @param user authenticated user object
	 * @param postSessionVariables map with session variables
	 * @param auth authentication result
	 * @return portal instance
	 */
	private Portal getPortalInstance(HttpServletRequest request, Portals portals, AuthenticatedUser user, HashMap postSessionVariables, AuthenticationResult auth) {
		RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

		try {
			Portal portal;

			if (user.isAnonymous()) {

				// user is not logged in try to find a portal
				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal", request
							.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

					portal = portals.getAnonymous();

					if (portal == null) {
						// create new portal
						if (this.logger.isDebugEnabled()) {
							this.logger.debug("Creating new anonymous portal");
						}
						portal = createPortalInstance(request, user, auth, false);
						portals.setAnonymous(portal);
					} else if ((this.isPortalPages()) && (this.Initializer.checkPortletEntitiesForModification(portal))) {
						// if stored userportal is modified, we need a new one
						portal.resetEventBroker();
						createUserPortalTemplate(portal, request);
					}
				} finally {
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal", request
							.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
				}
			} else {
				// in case of a user change we must recreate a new
				// portal otherwise we cannot reinitalize the storage
				// of the properties.

				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/logIn", request
							.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

					portal = portals.getLoggedin();
					ElbedorUser oldUser = null;

					if (portal != null) {
						oldUser = portal.getUser();
					}

					if (oldUser == null) {
						this.loadSession(user, request, portals);
					} else {
						String oldId = oldUser.getId();
						String id = user.getId();

						// When either id is null the users cannot be compared. Both portals are
						// then discarded, as if the user had changed.
						if ((oldId == null) || (id == null)) {
							this.loadSession(user, request, portals);
						} else {
							if (!oldId.equals(id)) {
								// The ids differ, so both portals are dropped. The new user never
								// gets the previous user's portal or its stored settings.
								portals.setAnonymous(null);
								portals.setLoggedin(null);
							}
						}
					}

					// Store the user to the session
					Iterator itSessionVar = postSessionVariables.keySet().iterator();
					HttpSession session = request.getSession();

					while (itSessionVar.hasNext()) {
						String key = (String) itSessionVar.next();

						session.setAttribute(key, postSessionVariables.get(key));
					}

					// This is read again because the checks above may have cleared the logged-in
					// slot.
					portal = portals.getLoggedin();

					if (portal == null) {
						// Create newPortal for new User
						// Also the transient Objects
						// will be newly created if so
						// session objects are not shared
						if (this.logger.isDebugEnabled()) {
							this.logger.debug("Creating new loggedin portal");
						}
						portal = createPortalInstance(request, user, auth, true);
						portals.setLoggedin(portal);
						portal.setTriggerLoginEvent(true);
					} else if ((this.isPortalPages()) && (this.Initializer.checkPortletEntitiesForModification(portal))) {
						// if stored userportal is modified, we need a new one
						portal.resetEventBroker();
						createUserPortalTemplate(portal, request);
					}
				} finally {
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/logIn", request
							.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
				}
			}

			return portal;
		} finally {
			RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
		}

	}

	/**
	 * create template with layout for a user
	 * @param portal portal object
	 * @param request http servlet request
	 */
	private void createUserPortalTemplate(Portal portal, HttpServletRequest request) {
		// Any exception is only logged. If getUserTemplate fails, the portal keeps its previous
		// template. If initTemplate fails, the new template is already set.
		try {
			RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal/getTemplate", request
					.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
			UserPortalTemplate userPortalTemplate = this.isPortalPages() ? this.Initializer.getPortletEntities().getUserTemplate(portal, this.getModuleLoader()) : this
					.getTemplate().getUserTemplate(portal, this.getModuleLoader());

			RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal/getTemplate", request
					.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

			portal.setPortalTemplate(userPortalTemplate);

			RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal/initTemplate", request
					.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

			userPortalTemplate.initTemplate(this.getModuleLoader());

			RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/setUser/createPortal/initTemplate", request
					.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
		} catch (Exception e) {
			this.logger.fatal("error loading template", e);
		}
	}

	/**
	 * @param user
	 * @param request
	 * @param portals
	 */
	private void loadSession(ElbedorUser user, HttpServletRequest request, Portals portals) {
		// Makes sure a session exists before both portals are reset.
		request.getSession();

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("Resetting portals");
		}

		portals.setAnonymous(null);
		portals.setLoggedin(null);

		if (this.logger.isDebugEnabled()) {
			this.logger.debug("New User: " + user.toString());
		}
	}

	/**
	 * this method sets the security level for the user and passes the request,
	 * response and output stream to a portal object corresponding to the user.
	 * @param request servlet request
	 * @param response servlet response
	 * @param context servlet context
	 * @param binaryOutStream binary out
	 * @param textOut result buffer
	 * @return result code of the portal lifecycle
	 * @throws PortletException
	 * @throws IOException
	 */
	public int doLifeCycle(HttpServletRequest request, HttpServletResponse response, ServletContext context, OutputStream binaryOutStream,
			StringBuffer textOut) throws PortletException, IOException {
		if (ElbedorPortletURL.isAjaxReloadRequest(request)) {
			HttpSession httpSession = request.getSession(false);

			// in cases where an incoming ajax request creates a new session we return an ajax reload action
			if (httpSession == null || httpSession.isNew()) {
				try {
					JSONArray array = new JSONArray();
					JSONObject reloadCall = new JSONObject();

					reloadCall.put("functionName", "ELBEDOR.invalidSession");
					array.put(reloadCall);
					textOut.append(array.toString());
					response.setContentType("application/javascript");
					// This returns before the session lock is taken and before runningCount is
					// raised, so there is nothing to undo.
					return 2;
				} catch (JSONException e) {// should never happen
				}
			}
		}

		RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

		Logger logger = NodeLogger.getLogger(this.getClass());
		Portal portal = null;

		HttpSession session = request.getSession();
		Object sync = this.getSessionSyncObject(session);

		// First we need to be shure that no other thread of the same
		// session synchonized the access to the session objects.
		// For the case that the same user is logged in several
		// times in different browser windows, the session must
		// be locked.

		RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/syncwait", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
		// All requests of one session are serialized on that session's sync object. Only one
		// thread of a session at a time touches its Portals pair and the portals in it. Requests
		// of different sessions still run in parallel.
		synchronized (sync) {
			RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/syncwait",
					request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
			// runningCount is one field shared by all sessions. The debug line therefore shows how
			// many requests are inside their session lock across the whole portal. It is
			// decremented in the finally block on every exit path.
			synchronized (this) {
				this.runningCount++;
			}
			int ret = 0;

			try {
				long timeStart = System.currentTimeMillis();

				if (logger.isDebugEnabled()) {
					logger.debug("---------> Starting synchronized request. parallel [" + this.runningCount + "] [" + request.getRequestURI() + "?"
							+ request.getQueryString() + "]");
				}

				Portals p = (Portals) session.getAttribute(PORTALS_ATTRIBUTENAME);

				if (p == null) {

					// Check if the template has changed
					if (this.logger.isDebugEnabled()) {
						this.logger.debug("Detected new session {" + session.getId() + "}! Creating new portal");
					}

					// The template is only checked when a session starts. Clearing the cached
					// template makes the next getTemplate call parse it again, while existing
					// sessions keep the portals they were built with.
					if (this.Initializer.hasTemplateChanged(this)) {
						this.template = null;
					}

					try {
						PortalConfiguration pConfig = PortalConfiguration.getConfig("default", context);

						p = new Portals();

						portal = doAuth(request, response, pConfig, p);
					} catch (FileNotFoundException e) {
						NodeLogger.getLogger(this.getClass()).fatal("portalconfiguration file missing", e);
						throw new PortletException("portalconfiguration file missing", e);
					} catch (UnavailableException e) {
						NodeLogger.getLogger(this.getClass()).fatal("error in portalconfiguration", e);
						throw new PortletException("error in portalconfiguration", e);
					}
				} else {
					try {
						PortalConfiguration pConfig = PortalConfiguration.getConfig("default", context);

						portal = doAuth(request, response, pConfig, p);
					} catch (FileNotFoundException e) {
						NodeLogger.getLogger(this.getClass()).fatal("portalconfiguration file missing", e);
						throw new PortletException("portalconfiguration file missing", e);
					} catch (UnavailableException e) {
						NodeLogger.getLogger(this.getClass()).fatal("error in portalconfiguration", e);
						throw new PortletException("error in portalconfiguration", e);

					}
				}

				if (this.logger.isDebugEnabled()) {
					this.logger.debug("User for this request: " + portal.getUser().toString());
				}

				try {
					RuntimeProfiler.beginMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle", request
							.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));

					ret = portal.doLifeCycle(request, response, context, binaryOutStream, textOut);
				} finally {
					RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle/Portal.doLifeCycle", request
							.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
				}

				// Because it is possible that the session was
				// killed from the code itself, we simply try to
				// access the session again and if not possible
				// to create a new one.

				if (response.isCommitted()) {
					// It is not allowed to store portals to the
					// session when the response is already commited
					// Such behaviour causes inconsistencys in the
					// Internal Response Buffer !
				} else {
					try {
						// Calling isNew() on an invalidated session throws IllegalStateException.
						// This is how an invalidation done during the portal lifecycle is detected
						// here; a live session is left as it is.
						session.isNew();
					} catch (IllegalStateException e) {
						session = request.getSession(true);

						// when this session was invalidated then make sure
						// to reset all loggedin portals
						p.setLoggedin(null);

						if (this.logger.isDebugEnabled()) {
							this.logger.debug("Session was invalidated, new session {" + session.getId() + "} created");
						}

						// the anonymous portal stays valid, update it's session prefix
						Portal anonymousPortal = p.getAnonymous();

						if (anonymousPortal != null) {
							// The anonymous portal is rebound to the new session with the "a."
							// prefix. Without this it would keep using the invalidated session.
							anonymousPortal.setSession(new PrefixSessionHandler("a.", session));
						}
					}

					if (this.logger.isDebugEnabled()) {
						this.logger.debug("Storing portals {" + p + "} into session");
					}

					// The Portals object is stored on every request whose response is not yet
					// committed. A Portals created for a new session exists only for this request
					// until it is stored here.
					session.setAttribute(PORTALS_ATTRIBUTENAME, p);
				}
				if (logger.isDebugEnabled()) {
					long time = System.currentTimeMillis() - timeStart;

					logger.debug("---------> Sync-request done [" + time + "ms].");
				}
			} catch (RuntimeException e) {
				throw e;
			} finally {
				synchronized (this) {
					this.runningCount--;
				}
				RuntimeProfiler.endMark("Elbedor/PortalServlet.do/process/PortalWrapper.doLifeCycle", request.getAttribute(PortalServlet.REQUESTCOUNTATTRIBUTE));
			}

			return ret;
		}
	}

	/**
	 * Get the parameters set in the &lt;parameters&gt; section of the portal.xml
	 * @return {@link Properties} containing portal.xml parameters
	 */
	public Properties getElbedorProperties() {
		return this.portalParameters;
	}

	/**
	 * method to store DatasourceFactory for later use
	 * @param id name of factory
	 * @param factory instance of factory
	 */
	public void setDatasourceFactory(String id, DatasourceFactory factory) {
		// A factory put under an existing id replaces the earlier one.
		this.datasourceFactories.put(id, factory);
	}

	/**
	 * Returns an unmodifiable collection with the available datasource-ids.
	 * This checks out all the registered datasources that are available by this
	 * portal.
	 * @return a collection of datasource IDs.
	 */
	public Collection getAvailableDatasources() {
		return this.getAvailableDatasources(null);
	}

	/**
	 * returns a collection with the ids of the available datasources.
	 * Fetch all datasources which are instances of the given
	 * class. If the given class is null all datasources are returned.
	 * @param datasourceClass which datasources of the given class
	 * @return set of datasource keys
	 */
	public Collection getAvailableDatasources(Class datasourceClass) {
		if (datasourceClass == null) {
			// This is a read-only view of the live key set, so factories added later show up in
			// it.
			return Collections.unmodifiableCollection(this.datasourceFactories.keySet());
		} else {
			// For a given class a new Vector is filled, which is a snapshot of the matching ids.
			Collection selectedDatasourceIds = new Vector();
			Iterator iter = this.datasourceFactories.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry) iter.next();
				DatasourceFactory factory = (DatasourceFactory) element.getValue();

				try {
					// A factory whose datasource class cannot be loaded is left out of the result.
					if (datasourceClass.isAssignableFrom(factory.getDatasourceClass())) {
						selectedDatasourceIds.add(element.getKey());
					}
				} catch (ClassNotFoundException ignored) {
					// it should not happen
				}
			}
			return selectedDatasourceIds;
		}
	}

	/**
	 * This method creates a datasource by name.
	 * @param datasourceId name of datasource
	 * @return the instance of the datasource
	 */
	public Datasource createDatasource(String datasourceId) {
		DatasourceFactory factory = (DatasourceFactory) this.datasourceFactories.get(datasourceId);

		// An unknown id gives null, not an exception.
		if (factory == null) {
			return null;
		}
		Datasource dataSource = factory.getInstance();

		// Writeable datasources are returned as they are, and all others are wrapped in a
		// WrapDatasource.
		if (dataSource instanceof WriteableDatasource) {
			return (WriteableDatasource) dataSource;
		} else {
			return new WrapDatasource(dataSource);
		}
	}

	public ModuleLoader getModuleLoader() {
		// The loader is created lazily. The constructor already calls this, so later callers and
		// the methods that read portalModuleLoader directly find it set.
		if (this.portalModuleLoader == null) {
			this.portalModuleLoader = new ModuleLoaderWrapper(this.ctx, this);
			this.portalModuleLoader.init(this.portalContext);
		}
		return this.portalModuleLoader;
	}

	/**
	 * This method creates a PortalTemplate
	 * @return The template to this PortalWrapper
	 * @throws MissingConfigurationException
	 * @throws UnavailableException
	 */
	public PortalTemplate getTemplate() throws MissingConfigurationException, UnavailableException {
		// The parsed template is cached until doLifeCycle clears it, which happens when the
		// initializer reports a changed template at the start of a session.
		if (this.template == null) {

			// Parse the Template

			try {
				this.template = this.parseTemplate();
			} catch (MissingConfigurationException e) {
				throw e;
			}

			if (this.template == null) {
				throw new IllegalStateException("Invalid Master-Template");
			}
		}
		return this.template;
	}

	/**
	 * parses the layoutTemplate provided by the initializer
	 * @return the parsed portal template
	 * @throws MissingConfigurationException
	 * @throws UnavailableException
	 */
	private PortalTemplate parseTemplate() throws MissingConfigurationException, UnavailableException {
		try {
			PortalInitializer init = this.getInitializer();
			String tpl = init.getTemplate(this);

			return new PortalTemplate(tpl, this);
		} catch (MissingConfigurationException e) {
			throw e;
		}

	}

	/**
	 * get the {@link PortalInitializer} instance for this portal
	 * @return initializer
	 */
	public ElbedorPortalInitializer getInitializer() {
		return Initializer;
	}

	/**
	 * Returns the InputStream to the requested ressource.
	 * @param requestroute of the ressource.
	 * @return InputStream to the ressouce, or null if no servlet context is set.
	 */
	public InputStream getResourceAsStream(String requestroute) {
		if (this.ctx != null) {
			return this.ctx.getResourceAsStream(requestroute);
		}
		return null;
	}

	public FileUploadProvider getFileUploadProvider(HttpServletRequest request) {
		// Every call creates a new provider with the limits from the initializer.
		// returnFileUploadProvider invalidates it again.
		FileUploadProviderImpl fileUploadProviderImpl = new FileUploadProviderImpl();

		fileUploadProviderImpl.setMaxFilesize(this.Initializer.getMaxFileSize());
		fileUploadProviderImpl.setSizeThreshold(this.Initializer.getSizeThreshold());
		fileUploadProviderImpl.setRepositoryPath(this.Initializer.getRepositoryPath());
		fileUploadProviderImpl.setHttpServletRequest(request);

		return fileUploadProviderImpl;
	}

	public void returnFileUploadProvider(FileUploadProvider fileUploadProvider) {
		fileUploadProvider.invalidate();
	}

	/**
	 * @return the templateManager
	 */
	public TemplateManager getTemplateManager() {
		return templateManager;
	}

	/**
	 * Initilizes the debug-levels of all Modules
	 * @param document logger section
	 */
	public void initDebugLevels(String document) {
		if (document ==  null) {
			return ;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(new ByteArrayInputStream(document.getBytes()));

			NodeList n = doc.getElementsByTagName("logger");

			// Each logger element needs a name attribute and a level child with text. A malformed
			// element throws, which ends the loop, and later loggers keep their levels.
			for (int i = 0; i < n.getLength(); i++) {
				Element logger = (Element) n.item(i);
				// Get the Name
				String loggerName = logger.getAttributes().getNamedItem("name").getNodeValue();

				String loggerLevel = logger.getElementsByTagName("level").item(0).getFirstChild().getNodeValue();

				// The level is also stored as a system property named after the logger.
				System.setProperty(loggerName, loggerLevel);

				Logger log = Logger.getLogger(loggerName);

				// Level.toLevel returns DEBUG for a name it does not know, for example "VERBOSE".
				log.setLevel(Level.toLevel(loggerLevel));
			}

		} catch (Exception ex) {
			Logger.getLogger(this.getClass()).warn("Problems with parsing the document in <logger> section: " + ex.getMessage() + " - [" + document + "]", ex);
		}

	}

	private Map moduleInformationMap = new HashMap();

	/**
	 * @param type
	 * @return true, if module information is available
	 */
	public boolean hasModuleInformation(String type) {
		return this.moduleInformationMap.containsKey(type);
	}

	/**
	 * @param type
	 * @return the ModuleInforamationType for the passed type
	 */
	public ModuleLoaderImpl.ModuleInformationTYPE getModuleInformation(String type) {
		return (ModuleLoaderImpl.ModuleInformationTYPE) this.moduleInformationMap.get(type);
	}

	/**
	 * @param type
	 * @param moduleinfo
	 */
	public void setModuleInformation(String type, ModuleLoaderImpl.ModuleInformationTYPE moduleinfo) {
		this.moduleInformationMap.put(type, moduleinfo);
	}

	/**
	 * Get the real path for the given relative path
	 * @param relativePath relative path
	 * @return real path, or null if no servlet context is set
	 */
	public String getRealPath(String relativePath) {
		String realPath = null;

		if (this.ctx != null) {
			realPath = this.ctx.getRealPath(relativePath);
		}

		return realPath;
	}

	/**
	 * @return quartz scheduler instance
	 */
	public Scheduler getScheduler() {
		return this.scheduler;
	}

	/**
	 * @return the portalContext
	 */
	public PortalContext getPortalContext() {
		return this.portalContext;
	}

	/**
	 * Get the PortletConfig for the given portlet from the module loader.
	 * @param portletId the unique id of the portlet
	 * @param portletName the name of the portlet
	 * @param portletContext The portlet context
	 * @return portlet config for given portlet
	 */
	public synchronized PortletConfig getPortletConfig(String portletId, String portletName, PortletContext portletContext) {

		// This is synchronized on the wrapper, the same monitor that getSessionSyncObject uses.
		return this.portalModuleLoader.getPortletConfig(portletId, portletName, portletContext);
	}

	/**
	 * Return the servlet context of the given portlet
	 * @param portletName name of the portlet
	 * @return servlet context instance
	 */
	public ServletContext getModuleServletContext(String portletName) {
		ServletContext servletContext = this.portalModuleLoader.getPortletServletContext(portletName);

		// When the module loader has no servlet context for the portlet, the portal's own servlet
		// context is returned.
		return servletContext != null ? servletContext : this.ctx;
	}

	public PortletMode[] getSupportedPortletModes(String name, String mimeType) {
		PortletConfiguration portletConfiguration = this.portalModuleLoader.getPortletConfiguration(name);

		if (portletConfiguration != null) {
			return portletConfiguration.getSupportedPortletModes(mimeType);
		} else {
			// An unknown portlet name gives the empty mode array rather than null.
			return PortletApplication.EMPTY_PORTLETMODE;
		}
	}

	/**
	 * This method creates a new instance of the deployer class. This is bound
	 * with portal administration sections.
	 * @return a new instance of the specified deployer, if no class specified
	 *         null.
	 */
	public PortletApplicationDeployer getDeployer() {
		PortletApplicationDeployer deployer = null;

		if (this.deployerClassName != null) {
			try {
				// Each call creates a new deployer instance, which needs a public no-argument
				// constructor.
				Class deployerClass = Class.forName(this.deployerClassName);

				if (!PortletApplicationDeployer.class.isAssignableFrom(deployerClass)) {
					NodeLogger.getLogger(this.getClass()).error("configured deployer class '" + deployerClass.getName() + "' is invalid");
				} else {
					deployer = (PortletApplicationDeployer) deployerClass.newInstance();

					// fill in the parameters
					Iterator i = this.deployerParameters.entrySet().iterator();

					while (i.hasNext()) {
						Map.Entry entry = (Map.Entry) i.next();

						// Each parameter id is used as the property name of the setter that
						// receives the value.
						ClassHelper.invokeSetter(deployer, entry.getKey().toString(), entry.getValue());
					}
				}
			} catch (Exception ex) {
				NodeLogger.getLogger(this.getClass()).error("error while creating deployer instance", ex);
			}
		}
		return deployer;
	}

	/**
	 * cleanup the Portals objects for the specified Session
	 * @param session HTTP session
	 */
	public static void cleanupPortals(HttpSession session) {
		if (session == null) {
			return;
		}

		Object portalsObject = session.getAttribute(PORTALS_ATTRIBUTENAME);

		// The instanceof check also covers a session without a Portals attribute.
		if (portalsObject instanceof Portals) {
			Portals portals = (Portals) portalsObject;
			// first destroy the anonymous portal
			Portal anonymous = portals.getAnonymous();

			if (anonymous != null) {
				anonymous.destroy();
			}

			// then the logged in portal
			Portal loggedin = portals.getLoggedin();

			if (loggedin != null) {
				loggedin.destroy();
			}
		}
	}

	/**
	 * @return the portalProperties
	 */
	public Properties getPortalProperties() {
		return this.portalProperties;
	}

	/**
	 * Get the value of the parameter with the given key
	 * @param parameterKey parameter key
	 * @return parameter value (or null if the parameter was not found)
	 */
	public Object getPortalParameter(String parameterKey) {
		return this.portalParameters.get(parameterKey);
	}

	/**
	 * @return true when template engine 2 active is else false
	 */
	public boolean isPortalTemplateEngine2() {
		return this.templateEngine2;
	}

	/**
	 * @return true, when the template engine compatibility mode is active
	 */
	public boolean isTemplateEngine2CompatibilityMode() {
		return this.templateEngine2CompatibilityMode;
	}

	/**
	 * Check, whether the portal pages feature is active or not
	 * @return true if portal pages are active, false if not
	 */
	public boolean isPortalPages() {
		return this.portalPages;
	}

	/**
	 * @return the portalPagesConfiguration
	 */
	public PortalPagesConfiguration getPortalPagesConfiguration() {
		return this.portalPagesConfiguration;
	}

	/**
	 * @return the urlMappingConfiguration
	 */
	public URLMappingConfiguration getUrlMappingConfiguration() {
		return this.urlMappingConfiguration;
	}

	/**
	 * Check, whether URL mappings are active or not
	 * @return true if URL mappings are active, false if not
	 */
	public boolean isUrlMappings() {
		return this.urlMappings;
	}

	/**
	 * Flag for JSR168 compliant namespaces
	 * @return true when JSR168 compliant namespaces shall be generated, false for non-compliant namespaces
	 */
	public boolean isJSR168CompliantNamespaces() {
		return this.jsr168CompliantNamespaces;
	}

	/**
	 * Flag for keeping the session on login
	 * @return return true for keeping the session, false for invalidating it
	 */
	public boolean isKeepSessionOnLogin() {
		return this.keepSessionOnLogin;
	}

	/**
	 * Get the directory for temporary data
	 * @return Temporary directory
	 */
	public static File getTemporaryDirectory() {
		return TEMPDIR;
	}

	/**
	 * Get the instance of the bookmark menu
	 * @return bookmark menu (may be null)
	 */
	public Bookmarks getBookmarks() {
		return this.bookmarks;
	}

	/**
	 * Get the anonymous portal instance for the session, if found
	 * @param session http session
	 * @return anonymous portal (this may also be null)
	 */
	public static Portal getAnonymousPortal(HttpSession session) {
		Portals p = (Portals) session.getAttribute(PORTALS_ATTRIBUTENAME);

		if (p != null) {
			return p.getAnonymous();
		} else {
			return null;
		}
	}
}
