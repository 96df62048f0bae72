package com.elbedor.portalnode.templateengine;

import com.elbedor.api.portalnode.templateengine.TemplateNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One template: found by its id or by its classification (class map); its source is given
 * inline or loaded by a template loader. The internal id is unique and names the template as
 * Velocity resource.
 */
public class Template {

	private static final AtomicLong sequence = new AtomicLong();

	private String id;

	private Map classMap;

	private String loaderId;

	private Properties properties;

	private TemplateLoader templateLoader;

	private String alternativeSource;

	private String internalId;

	private String description;

	private long created = System.currentTimeMillis();

	/**
	 * Create a template
	 * @param id id (may be null)
	 * @param classMap classification (may be empty)
	 * @param loaderId id of the loader (null for inline source)
	 * @param properties parameters of the template
	 */
	public Template(String id, Map classMap, String loaderId, Properties properties) {
		this.id = id;
		this.classMap = classMap != null ? classMap : new HashMap();
		this.loaderId = loaderId;
		this.properties = properties != null ? properties : new Properties();
		this.internalId = "elbedortemplate" + sequence.incrementAndGet();
		this.description = "template " + (id != null ? id : String.valueOf(this.classMap));
	}

	/**
	 * Create a template that only shows a message (used for missing templates)
	 * @param message message
	 * @param id requested id
	 * @param classMap requested classification
	 * @param classMaps requested classification sequence
	 * @return template
	 */
	public static Template getEmptyInstance(String message, String id, Map classMap, Map[] classMaps) {
		Template template = new Template(id, classMap, null, null);
		template.setAlternativeSource(message);
		template.description = "missing template " + (id != null ? id : classMap != null ? String.valueOf(classMap) : Arrays.toString(classMaps));
		return template;
	}

	public String getId() {
		return id;
	}

	public String getLoaderId() {
		return loaderId;
	}

	/**
	 * @return parameters of the template
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param templateLoader loader of the source
	 */
	public void setTemplateLoader(TemplateLoader templateLoader) {
		this.templateLoader = templateLoader;
	}

	/**
	 * @param source inline source (used when there is no loader)
	 */
	public void setAlternativeSource(String source) {
		this.alternativeSource = source;
	}

	/**
	 * @return source of the template (from the loader, else the inline source)
	 * @throws TemplateNotFoundException if the loader cannot load the source
	 */
	public String getSource() throws TemplateNotFoundException {
		if (templateLoader != null) {
			try {
				return templateLoader.getTemplateSource(this);
			} catch (TemplateNotFoundException e) {
				// the inline source is the default while the loader has none
				if (alternativeSource == null) {
					throw e;
				}
			}
		}
		return alternativeSource != null ? alternativeSource : "";
	}

	/**
	 * @return time of the last modification of the source
	 */
	public long getLastModified() {
		return templateLoader != null ? templateLoader.getLastModified(this) : created;
	}

	/**
	 * @return the key the template is found under: its classification if given, else its id
	 */
	public Object getClassificationObject() {
		return !classMap.isEmpty() ? (Object) classMap : id;
	}

	/**
	 * @return unique internal id
	 */
	public String getInternalId() {
		return internalId;
	}

	/**
	 * @return description for logs
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description description for logs
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public String toString() {
		return description;
	}
}
