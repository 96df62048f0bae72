/*
 * Stand-in for Java Advanced Imaging (JAI, not served by any Maven registry): the members the
 * portal calls, doing the work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * An image in memory.
 */
public class PlanarImage {
	private BufferedImage image;

	public PlanarImage(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public BufferedImage getAsBufferedImage() {
		return image;
	}
}
