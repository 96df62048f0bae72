package com.elbedor.contentnode.rest.model.response;

import java.util.Map;

/**
 * Response holding a rendered page (or template), with the tagmap properties
 */
public class PageRenderResponse extends GenericResponse {
	private static final long serialVersionUID = 4053001370L;

	private String content;

	private String inheritedContent;

	private Map<String, String> properties;

	private Map<String, String> inheritedProperties;

	private String time;

	/**
	 * Get the rendered content
	 * @return rendered content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Set the rendered content
	 * @param content rendered content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Get the rendered content of the inherited (master) page
	 * @return rendered content of the inherited (master) page
	 */
	public String getInheritedContent() {
		return inheritedContent;
	}

	/**
	 * Set the rendered content of the inherited (master) page
	 * @param inheritedContent rendered content of the inherited (master) page
	 */
	public void setInheritedContent(String inheritedContent) {
		this.inheritedContent = inheritedContent;
	}

	/**
	 * Get the rendered tagmap entries
	 * @return rendered tagmap entries
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Set the rendered tagmap entries
	 * @param properties rendered tagmap entries
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * Get the rendered tagmap entries of the inherited (master) page
	 * @return rendered tagmap entries of the inherited (master) page
	 */
	public Map<String, String> getInheritedProperties() {
		return inheritedProperties;
	}

	/**
	 * Set the rendered tagmap entries of the inherited (master) page
	 * @param inheritedProperties rendered tagmap entries of the inherited (master) page
	 */
	public void setInheritedProperties(Map<String, String> inheritedProperties) {
		this.inheritedProperties = inheritedProperties;
	}

	/**
	 * Get the rendering time
	 * @return rendering time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * Set the rendering time
	 * @param time rendering time
	 */
	public void setTime(String time) {
		this.time = time;
	}
}
