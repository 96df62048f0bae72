package com.elbedor.contentnode.rest.model.response;

import com.elbedor.contentnode.rest.model.Image;

/**
 * REST response holding one image.
 */
public class ImageLoadResponse extends GenericResponse {
	private static final long serialVersionUID = 358501239L;

	private Image image;

	/**
	 * Get the image
	 * @return image
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Set the image
	 * @param image image
	 */
	public void setImage(Image image) {
		this.image = image;
	}
}
