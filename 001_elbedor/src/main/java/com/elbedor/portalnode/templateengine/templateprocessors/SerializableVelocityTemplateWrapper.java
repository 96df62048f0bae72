package com.elbedor.portalnode.templateengine.templateprocessors;

import java.io.Serializable;
import org.apache.velocity.Template;

/**
 * Holder of a parsed Velocity template for caches that require serializable values; the
 * template itself is not serialized.
 */
public class SerializableVelocityTemplateWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Template template;

	/**
	 * @param template parsed template
	 */
	public SerializableVelocityTemplateWrapper(Template template) {
		this.template = template;
	}

	/**
	 * @return the template (null after deserialization)
	 */
	public Template getTemplate() {
		return template;
	}
}
