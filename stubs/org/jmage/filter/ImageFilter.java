/*
 * Stand-in for JMage (not served by any Maven registry): the members the portal calls, doing the
 * work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package org.jmage.filter;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * A filter of a filter chain. Filter chains are named "chain:name" where name is one of the
 * built in filters (resize, grayscale) or the class name of an ImageFilter.
 */
public interface ImageFilter {

	/**
	 * Filter the image
	 * @param image source image
	 * @param properties filter properties
	 * @return filtered image
	 * @throws FilterException
	 */
	BufferedImage filter(BufferedImage image, Properties properties) throws FilterException;
}
