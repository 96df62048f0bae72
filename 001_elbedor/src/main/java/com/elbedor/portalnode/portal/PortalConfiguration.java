package com.elbedor.portalnode.portal;

import com.elbedor.lib.genericexceptions.UnavailableException;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.auth.AnonymousDefinitionSTRUCT;
import com.elbedor.portalnode.auth.AnonymousUserSTRUCT;
import com.elbedor.portalnode.auth.AuthenticationResult;
import com.elbedor.portalnode.auth.AuthenticationSTRUCT;
import com.elbedor.portalnode.datasources.DatasourceSectionInformation;
import com.elbedor.portalnode.datasources.DatasourceXMLHandler;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The portal configuration: the file &lt;configuration path&gt;/&lt;name&gt;.portal.xml with its
 * sections (parameters, properties, template-section, datasource-section, languages,
 * formatter-section, logger-section, admin-section, expressionparser-section, pages-section,
 * bookmarks, urlmapping-section, authentication, initializer). Parameter values may contain
 * system properties as ${name} or ${name:default}. The configuration path is the
 * system property <code>com.elbedor.portalnode.portalconfpath</code>, else the context init
 * parameter <code>portal.configpath</code>, else the web application's <code>WEB-INF/config/</code>.
 */
public class PortalConfiguration {

	/**
	 * Name of the system property holding the configuration path
	 */
	public static final String CONFPATH_PROPERTY = "com.elbedor.portalnode.portalconfpath";

	private static NodeLogger logger = NodeLogger.getNodeLogger(PortalConfiguration.class);

	private static Map<String, PortalConfiguration> configurations = new HashMap<String, PortalConfiguration>();

	private static String configurationPath;

	private static Map parameters = new Properties();

	private static final Pattern SYSTEM_PROPERTY = Pattern.compile("\\$\\{([^}:]+)(:([^}]*))?\\}");

	private Element root;

	private Properties portalParameters = new Properties();

	private Properties portalProperties = new Properties();

	private DatasourceSectionInformation datasource;

	private AuthenticationResult authentication;

	/**
	 * Get the configuration with the given name (loaded once)
	 * @param name name of the configuration ("default")
	 * @param ctx servlet context of the portal
	 * @return configuration
	 * @throws FileNotFoundException if the configuration file does not exist
	 * @throws UnavailableException if the configuration file cannot be read
	 */
	public static synchronized PortalConfiguration getConfig(String name, ServletContext ctx) throws FileNotFoundException, UnavailableException {
		PortalConfiguration config = configurations.get(name);
		if (config == null) {
			if (configurationPath == null) {
				String path = System.getProperty(CONFPATH_PROPERTY);
				if (path == null && ctx != null) {
					path = ctx.getInitParameter("portal.configpath");
				}
				if (path == null && ctx != null) {
					path = ctx.getRealPath("/WEB-INF/config/");
				}
				if (path == null) {
					throw new FileNotFoundException("no configuration path for the portal configuration");
				}
				configurationPath = path.endsWith(File.separator) ? path : path + File.separator;
			}
			File file = new File(configurationPath + name + ".portal.xml");
			if (!file.isFile()) {
				throw new FileNotFoundException("portal configuration " + file.getAbsolutePath() + " not found");
			}
			config = new PortalConfiguration(file);
			configurations.put(name, config);
			if ("default".equals(name)) {
				parameters = config.getPortalParameters();
			}
		}
		return config;
	}

	/**
	 * @return the configuration path (ends with a separator)
	 */
	public static String getConfigurationPath() {
		return configurationPath;
	}

	/**
	 * @return parameters of the default configuration
	 */
	public static Map getParameters() {
		return parameters;
	}

	/**
	 * Load the configuration file
	 * @param file file
	 * @throws UnavailableException if the file cannot be parsed
	 */
	protected PortalConfiguration(File file) throws UnavailableException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			root = document.getDocumentElement();
			readProperties("parameters", portalParameters);
			readProperties("properties", portalProperties);
			String datasourceSection = getSection("datasource-section");
			datasource = datasourceSection != null ? DatasourceXMLHandler.loadDataSection(datasourceSection) : new DatasourceSectionInformation();
			authentication = readAuthentication(getElement("authentication"));
		} catch (Exception e) {
			throw new UnavailableException("Error while reading portal configuration " + file.getAbsolutePath() + ": " + e.getMessage());
		}
	}

	/**
	 * Read the &lt;parameter name=".."&gt;value&lt;/parameter&gt; children of a section into the properties
	 */
	private void readProperties(String sectionName, Properties target) {
		Element section = getElement(sectionName);
		if (section != null) {
			target.putAll(readParameters(section));
		}
	}

	/**
	 * Read the parameter children of an element
	 * @param element element
	 * @return map of the parameter names and values
	 */
	protected static Map<String, String> readParameters(Element element) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && ("parameter".equals(child.getNodeName()) || "property".equals(child.getNodeName()))) {
				Element param = (Element) child;
				String name = param.hasAttribute("name") ? param.getAttribute("name") : param.getAttribute("id");
				result.put(name, resolveSystemProperties(param.getTextContent().trim()));
			}
		}
		return result;
	}

	/**
	 * Replace ${name} and ${name:default} by the value of the system property
	 * @param value value
	 * @return value with the system properties
	 */
	protected static String resolveSystemProperties(String value) {
		Matcher matcher = SYSTEM_PROPERTY.matcher(value);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String property = System.getProperty(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group());
			matcher.appendReplacement(result, Matcher.quoteReplacement(property));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Get the first child element of the root with the given name
	 * @param name element name
	 * @return element or null
	 */
	protected Element getElement(String name) {
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName())) {
				return (Element) children.item(i);
			}
		}
		return null;
	}

	/**
	 * Get a section as XML string
	 * @param name name of the section element
	 * @return XML of the section or null if it is not configured
	 */
	protected String getSection(String name) {
		Element element = getElement(name);
		if (element == null) {
			return null;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			logger.error("Error while serializing section " + name, e);
			return null;
		}
	}

	/**
	 * Read the authentication section:
	 * &lt;authentication&gt;&lt;system id class default&gt;&lt;parameter name/&gt;&lt;mapping name/&gt;&lt;/system&gt;
	 * &lt;anonymous domain&gt;&lt;user system&gt;&lt;parameter name/&gt;&lt;/user&gt;&lt;/anonymous&gt;&lt;/authentication&gt;
	 */
	private AuthenticationResult readAuthentication(Element section) {
		List<AuthenticationSTRUCT> systems = new Vector<AuthenticationSTRUCT>();
		List<AnonymousUserSTRUCT> anonymous = new Vector<AnonymousUserSTRUCT>();
		if (section != null) {
			Map<String, AuthenticationSTRUCT> byId = new HashMap<String, AuthenticationSTRUCT>();
			NodeList systemNodes = section.getElementsByTagName("system");
			for (int i = 0; i < systemNodes.getLength(); i++) {
				Element system = (Element) systemNodes.item(i);
				AuthenticationSTRUCT auth = new AuthenticationSTRUCT();
				auth.id = system.getAttribute("id");
				auth.ClassName = system.getAttribute("class");
				auth.DefaultID = "true".equals(system.getAttribute("default"));
				auth.getParameterMap().putAll(readParameters(system));
				NodeList mappings = system.getElementsByTagName("mapping");
				for (int m = 0; m < mappings.getLength(); m++) {
					Element mapping = (Element) mappings.item(m);
					auth.getMappings().put(mapping.getAttribute("name"), mapping.getTextContent().trim());
				}
				systems.add(auth);
				byId.put(auth.id, auth);
			}
			NodeList anonymousNodes = section.getElementsByTagName("anonymous");
			for (int i = 0; i < anonymousNodes.getLength(); i++) {
				Element anon = (Element) anonymousNodes.item(i);
				AnonymousUserSTRUCT anonymousUser = new AnonymousUserSTRUCT();
				anonymousUser.Domain = anon.getAttribute("domain");
				NodeList users = anon.getElementsByTagName("user");
				for (int u = 0; u < users.getLength(); u++) {
					Element user = (Element) users.item(u);
					AnonymousDefinitionSTRUCT definition = new AnonymousDefinitionSTRUCT();
					definition.AuthenticationObjectID = user.getAttribute("system");
					definition.auth = byId.get(definition.AuthenticationObjectID);
					definition.ParameterMap = new HashMap(readParameters(user));
					anonymousUser.addAnonymousUser(definition);
				}
				anonymous.add(anonymousUser);
			}
		}
		return new AuthenticationResult(systems.toArray(new AuthenticationSTRUCT[systems.size()]), anonymous.toArray(new AnonymousUserSTRUCT[anonymous
				.size()]));
	}

	/**
	 * @return parameters of the portal (section parameters)
	 */
	public Properties getPortalParameters() {
		return portalParameters;
	}

	/**
	 * @return properties of the portal (section properties)
	 */
	public Properties getPortalProperties() {
		return portalProperties;
	}

	/**
	 * @return XML of the template section
	 */
	public String getVelocityConfiguration() {
		return getSection("template-section");
	}

	/**
	 * @return the datasource section
	 */
	public DatasourceSectionInformation getDatasource() {
		return datasource;
	}

	/**
	 * @return XML of the languages section
	 */
	public String getLanguageSection() {
		return getSection("languages");
	}

	/**
	 * @return XML of the formatter section
	 */
	public String getFormatterSection() {
		return getSection("formatter-section");
	}

	/**
	 * @return XML of the logger section
	 */
	public String getLogSection() {
		return getSection("logger-section");
	}

	/**
	 * @return XML of the administration section
	 */
	public String getAdministrationSection() {
		return getSection("admin-section");
	}

	/**
	 * @return XML of the expression parser section
	 */
	public String getExpressionParserSection() {
		return getSection("expressionparser-section");
	}

	/**
	 * @return XML of the pages section
	 */
	public String getPagesSection() {
		return getSection("pages-section");
	}

	/**
	 * @return the bookmarks element
	 */
	public Element getBookmarksSection() {
		return getElement("bookmarks");
	}

	/**
	 * @return XML of the URL mapping section
	 */
	public String getURLMappingSection() {
		return getSection("urlmapping-section");
	}

	/**
	 * @return parameters of the initializer section (template, upload settings)
	 */
	public Map<String, String> getInitializerParameters() {
		Element element = getElement("initializer");
		return element != null ? readParameters(element) : new HashMap<String, String>();
	}

	/**
	 * @return the configured authentication
	 */
	public AuthenticationResult getAuthentication() {
		return authentication;
	}
}
