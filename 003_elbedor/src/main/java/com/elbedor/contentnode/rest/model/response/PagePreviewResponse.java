package com.elbedor.contentnode.rest.model.response;

/**
 * Response holding the rendered preview of a page
 */
public class PagePreviewResponse extends GenericResponse {
	private static final long serialVersionUID = 185914463L;

	private String preview;

	/**
	 * Get the rendered preview
	 * @return rendered preview
	 */
	public String getPreview() {
		return preview;
	}

	/**
	 * Set the rendered preview
	 * @param preview rendered preview
	 */
	public void setPreview(String preview) {
		this.preview = preview;
	}
}
