package com.elbedor.portalnode.genericmodules.imagemanipulation;

import java.awt.image.BufferedImage;
import java.util.Properties;

import org.jmage.filter.FilterException;
import org.jmage.filter.ImageFilter;

/**
 * Filter that crops the image before the filter chain of {@link FilterImageAction} runs (parameter
 * cropandresize). Properties (given as cropChain.&lt;name&gt;): x, y (top left corner, default 0),
 * width, height (default: rest of the image).
 */
public class CropFilter implements ImageFilter {

	/**
	 * @see org.jmage.filter.ImageFilter#filter(java.awt.image.BufferedImage, java.util.Properties)
	 */
	public BufferedImage filter(BufferedImage image, Properties properties) throws FilterException {
		try {
			int x = Integer.parseInt(properties.getProperty("x", "0"));
			int y = Integer.parseInt(properties.getProperty("y", "0"));
			int width = Integer.parseInt(properties.getProperty("width", String.valueOf(image.getWidth() - x)));
			int height = Integer.parseInt(properties.getProperty("height", String.valueOf(image.getHeight() - y)));

			if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > image.getWidth() || y + height > image.getHeight()) {
				throw new FilterException("crop area " + x + "," + y + " " + width + "x" + height + " is outside the image");
			}
			return image.getSubimage(x, y, width, height);
		} catch (NumberFormatException e) {
			throw new FilterException("invalid crop parameter: " + e.getMessage());
		}
	}
}
