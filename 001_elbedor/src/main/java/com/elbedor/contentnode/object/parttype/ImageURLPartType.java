package com.elbedor.contentnode.object.parttype;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Value;

/**
 * Part type of links to images (type 6)
 */
public class ImageURLPartType extends UrlPartType {

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public ImageURLPartType(Value value) {
		super(value);
	}

	/**
	 * Get the linked image
	 * @return image or null
	 * @throws NodeException
	 */
	public ImageFile getTargetImage() throws NodeException {
		return getTarget(ImageFile.class);
	}

	/**
	 * Link the value to the image
	 * @param target image
	 */
	public void setTargetImage(ImageFile target) {
		setTarget((NodeObject) target);
	}
}
