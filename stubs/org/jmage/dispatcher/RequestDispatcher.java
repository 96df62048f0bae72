/*
 * Stand-in for JMage (not served by any Maven registry): the members the portal calls, doing the
 * work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package org.jmage.dispatcher;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.jmage.ImageRequest;
import org.jmage.JmageException;
import org.jmage.filter.FilterException;
import org.jmage.filter.ImageFilter;

/**
 * Runs an image request: reads the image, applies the filter chains in order and encodes the
 * result. Built in chains: "resize" (properties WIDTH and/or HEIGHT, keeping the aspect ratio
 * when only one is given) and "grayscale"; any other chain name is the class name of an
 * {@link ImageFilter}.
 */
public class RequestDispatcher {

	public void dispatch(ImageRequest request) throws JmageException {
		BufferedImage image;

		try (InputStream in = request.getImageURI().toURL().openStream()) {
			image = ImageIO.read(in);
		} catch (IOException e) {
			throw new JmageException("could not read image " + request.getImageURI(), e);
		}
		if (image == null) {
			throw new JmageException("unsupported image format: " + request.getImageURI());
		}
		URI[] chains = request.getFilterChainURI();
		Properties properties = request.getFilterChainProperties();

		for (int i = 0; chains != null && i < chains.length; i++) {
			String chain = chains[i].getSchemeSpecificPart();
			Properties chainProperties = properties;

			if (properties.get(chain) instanceof Properties) {
				chainProperties = (Properties) properties.get(chain);
			}
			image = getFilter(chain).filter(image, chainProperties);
		}
		String format = request.getEncodingFormat() != null ? request.getEncodingFormat() : "png";
		int slash = format.indexOf('/');

		if (slash > 0) {
			format = format.substring(0, slash);
		}
		if ("jpeg".equalsIgnoreCase(format) || "jpg".equalsIgnoreCase(format)) {
			image = toRGB(image);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			if (!ImageIO.write(image, format, out)) {
				throw new JmageException("unsupported encoding format: " + format);
			}
		} catch (IOException e) {
			throw new JmageException("could not encode image", e);
		}
		request.setEncoded(out.toByteArray());
	}

	/**
	 * Get the filter of a chain
	 * @param chain chain name
	 * @return filter
	 * @throws JmageException
	 */
	protected ImageFilter getFilter(String chain) throws JmageException {
		if ("resize".equals(chain)) {
			return RequestDispatcher::resize;
		} else if ("grayscale".equals(chain)) {
			return (image, properties) -> {
				BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

				gray.getGraphics().drawImage(image, 0, 0, null);
				return gray;
			};
		}
		try {
			return (ImageFilter) Class.forName(chain).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new JmageException("unknown filter chain " + chain, e);
		}
	}

	/**
	 * Scale the image to the properties WIDTH and/or HEIGHT
	 * @param image image
	 * @param properties properties
	 * @return scaled image
	 * @throws FilterException
	 */
	public static BufferedImage resize(BufferedImage image, Properties properties) throws FilterException {
		int width = Integer.parseInt(properties.getProperty("WIDTH", "0"));
		int height = Integer.parseInt(properties.getProperty("HEIGHT", "0"));

		if (width <= 0 && height <= 0) {
			throw new FilterException("resize needs WIDTH or HEIGHT");
		}
		if (width <= 0) {
			width = Math.max(1, image.getWidth() * height / image.getHeight());
		} else if (height <= 0) {
			height = Math.max(1, image.getHeight() * width / image.getWidth());
		}
		return scale(image, width, height);
	}

	/**
	 * Scale the image to the given size
	 * @param image image
	 * @param width width
	 * @param height height
	 * @return scaled image
	 */
	public static BufferedImage scale(BufferedImage image, int width, int height) {
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D g = scaled.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	private static BufferedImage toRGB(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();

		g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
		g.dispose();
		return rgb;
	}
}
