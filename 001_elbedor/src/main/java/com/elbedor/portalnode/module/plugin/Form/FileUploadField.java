/*
 * Renders a bare file input; the constructor's value is stored but never written into the HTML.
 */
package com.elbedor.portalnode.module.plugin.Form;

/**
 * A file upload field.
 */
public class FileUploadField extends AbstractFormElement {

	public FileUploadField(String name, String value) {
		super(name);
		setValues(new String[] { value });
	}

	public String render() {
		return "<input type=\"file\" name=\"" + escape(name) + "\"/>";
	}
}
