package com.elbedor.portalnode.portal;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.genericexceptions.MissingConfigurationException;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portalpages.entities.PortletEntitiesProvider;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Initializer of the portal: reads the initializer section of the portal configuration
 * (parameters <code>template</code>: file of the master template, <code>portletentities</code>:
 * file of the portlet entities used with portal pages (default: the master template),
 * <code>upload.maxfilesize</code>, <code>upload.sizethreshold</code>, <code>upload.repositorypath</code>
 * and <code>requestinformation.&lt;key&gt;</code>: class of a {@link RequestInformationProvider}).
 * Relative file names are relative to the configuration path.
 */
public class ElbedorPortalInitializer extends PortalInitializer {

	private static NodeLogger logger = NodeLogger.getNodeLogger(ElbedorPortalInitializer.class);

	private PortalWrapper wrapper;

	private File templateFile;

	private long templateLastModified = 0;

	private File portletEntitiesFile;

	private long portletEntitiesLastModified = 0;

	private PortletEntitiesProvider portletEntities;

	private long maxFileSize = 10 * 1024 * 1024;

	private int sizeThreshold = 100 * 1024;

	private String repositoryPath;

	private Map<String, RequestInformationProvider> requestInformationProvider = new HashMap<String, RequestInformationProvider>();

	/**
	 * Create the initializer
	 * @param wrapper portal wrapper
	 */
	public ElbedorPortalInitializer(PortalWrapper wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * Read the configuration
	 * @param wrapper portal wrapper
	 * @param configuration portal configuration
	 */
	public void init(PortalWrapper wrapper, PortalConfiguration configuration) {
		this.wrapper = wrapper;
		Map<String, String> params = configuration.getInitializerParameters();
		if (params.get("template") != null) {
			templateFile = getFile(params.get("template"));
		}
		String entities = params.get("portletentities");
		portletEntitiesFile = entities != null ? getFile(entities) : templateFile;
		maxFileSize = ObjectTransformer.getLong(params.get("upload.maxfilesize"), maxFileSize);
		sizeThreshold = ObjectTransformer.getInt(params.get("upload.sizethreshold"), sizeThreshold);
		repositoryPath = ObjectTransformer.getString(params.get("upload.repositorypath"), PortalWrapper.getTemporaryDirectory().getAbsolutePath());
		for (Iterator<Map.Entry<String, String>> i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> entry = i.next();
			if (entry.getKey().startsWith("requestinformation.")) {
				try {
					requestInformationProvider.put(entry.getKey().substring("requestinformation.".length()), (RequestInformationProvider) Class.forName(
							entry.getValue()).getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					logger.error("Error while creating request information provider " + entry.getValue(), e);
				}
			}
		}
	}

	private File getFile(String name) {
		File file = new File(name);
		return file.isAbsolute() ? file : new File(PortalConfiguration.getConfigurationPath(), name);
	}

	private static String read(File file) throws MissingConfigurationException {
		if (file == null) {
			throw new MissingConfigurationException("no template configured in the initializer section");
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MissingConfigurationException("template " + file.getAbsolutePath() + " cannot be read: " + e.getMessage());
		}
	}

	/**
	 * @see PortalInitializer#getTemplate(PortalWrapper)
	 */
	public String getTemplate(PortalWrapper wrapper) throws MissingConfigurationException {
		String source = read(templateFile);
		templateLastModified = templateFile.lastModified();
		return source;
	}

	/**
	 * @param wrapper portal wrapper
	 * @return true when the template file changed since it was read
	 */
	public boolean hasTemplateChanged(PortalWrapper wrapper) {
		return templateFile != null && templateLastModified != 0 && templateFile.lastModified() != templateLastModified;
	}

	/**
	 * @return the portlet entities (for portal pages)
	 */
	public synchronized PortletEntitiesProvider getPortletEntities() {
		if (portletEntities == null || portletEntitiesFile.lastModified() != portletEntitiesLastModified) {
			try {
				portletEntitiesLastModified = portletEntitiesFile != null ? portletEntitiesFile.lastModified() : 0;
				portletEntities = new PortletEntitiesProvider(read(portletEntitiesFile), wrapper);
			} catch (MissingConfigurationException e) {
				logger.error("Error while reading the portlet entities", e);
			}
		}
		return portletEntities;
	}

	/**
	 * Check whether the portlet entities file was modified and tell the portal
	 * @param portal portal
	 * @return true if the portal must create its template anew
	 */
	public boolean checkPortletEntitiesForModification(Portal portal) {
		PortletEntitiesProvider before = portletEntities;
		PortletEntitiesProvider current = getPortletEntities();
		return current != before && before != null && portal.portletEntitiesFileChanged(current);
	}

	/**
	 * Called when the portal is shut down
	 */
	public void destroy() {
		portletEntities = null;
	}

	/**
	 * @return maximum size of uploaded files
	 */
	public long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * @return size above which uploads are stored on disk
	 */
	public int getSizeThreshold() {
		return sizeThreshold;
	}

	/**
	 * @return directory for uploaded files
	 */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * @return the request information providers by key
	 */
	public Map getRequestInformationProvider() {
		return requestInformationProvider;
	}
}
