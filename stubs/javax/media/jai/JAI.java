/*
 * Stand-in for Java Advanced Imaging (JAI, not served by any Maven registry): the members the
 * portal calls, doing the work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Creates images by operation name. Supported operations: "stream" (source 0 is an InputStream)
 * and "fileload" (parameter 0 is a file name).
 */
public final class JAI {

	private JAI() {
	}

	public static PlanarImage create(String operation, ParameterBlock parameters, RenderingHints hints) {
		try {
			BufferedImage image;

			if ("stream".equalsIgnoreCase(operation)) {
				Object source = parameters.getNumSources() > 0 ? parameters.getSource(0) : parameters.getObjectParameter(0);

				image = ImageIO.read((InputStream) source);
			} else if ("fileload".equalsIgnoreCase(operation)) {
				image = ImageIO.read(new File(String.valueOf(parameters.getObjectParameter(0))));
			} else {
				throw new IllegalArgumentException("operation " + operation + " is not supported");
			}
			if (image == null) {
				throw new IllegalArgumentException("unsupported image format");
			}
			return new PlanarImage(image);
		} catch (IOException e) {
			throw new RuntimeException("could not read image", e);
		}
	}
}
