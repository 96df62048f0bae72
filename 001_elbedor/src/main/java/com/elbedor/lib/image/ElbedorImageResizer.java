package com.elbedor.lib.image;

import com.elbedor.lib.log.NodeLogger;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Crops and resizes images (JDK imaging). An image that cannot be read or written is given back
 * unchanged.
 */
public class ElbedorImageResizer {

	/**
	 * Resize the image proportionally to fit into the given size (never larger than the original)
	 * @param binary image data
	 * @param maxWidth maximum width (0: no limit)
	 * @param maxHeight maximum height (0: no limit)
	 * @param imageType type of the written image (png, jpeg, gif, ...)
	 * @return data of the resized image
	 */
	public static byte[] resize(byte[] binary, int maxWidth, int maxHeight, String imageType) {
		BufferedImage image = read(binary);

		if (image == null || (maxWidth <= 0 && maxHeight <= 0)) {
			return binary;
		}
		double scale = 1;

		if (maxWidth > 0) {
			scale = Math.min(scale, (double) maxWidth / image.getWidth());
		}
		if (maxHeight > 0) {
			scale = Math.min(scale, (double) maxHeight / image.getHeight());
		}
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));

		if (width == image.getWidth() && height == image.getHeight()) {
			return binary;
		}
		BufferedImage target = new BufferedImage(width, height, imageType(image, imageType));
		Graphics2D g = target.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return write(target, imageType, binary);
	}

	/**
	 * Crop the image
	 * @param binary image data
	 * @param left left edge of the cut (pixels)
	 * @param top top edge of the cut (pixels)
	 * @param width width of the cut (pixels)
	 * @param height height of the cut (pixels)
	 * @param imageType type of the written image
	 * @return data of the cropped image
	 */
	public static byte[] crop(byte[] binary, float left, float top, float width, float height, String imageType) {
		BufferedImage image = read(binary);

		if (image == null) {
			return binary;
		}
		int x = Math.max(0, Math.min(Math.round(left), image.getWidth() - 1));
		int y = Math.max(0, Math.min(Math.round(top), image.getHeight() - 1));
		int w = width > 0 ? Math.min(Math.round(width), image.getWidth() - x) : image.getWidth() - x;
		int h = height > 0 ? Math.min(Math.round(height), image.getHeight() - y) : image.getHeight() - y;
		BufferedImage target = new BufferedImage(w, h, imageType(image, imageType));
		Graphics2D g = target.createGraphics();

		g.drawImage(image.getSubimage(x, y, w, h), 0, 0, null);
		g.dispose();
		return write(target, imageType, binary);
	}

	private static BufferedImage read(byte[] binary) {
		try {
			return binary != null ? ImageIO.read(new ByteArrayInputStream(binary)) : null;
		} catch (IOException e) {
			NodeLogger.getNodeLogger(ElbedorImageResizer.class).warn("Could not read image", e);
			return null;
		}
	}

	/**
	 * Image type of the target: with alpha channel unless written as JPEG
	 */
	private static int imageType(BufferedImage image, String imageType) {
		boolean jpeg = "jpeg".equalsIgnoreCase(imageType) || "jpg".equalsIgnoreCase(imageType);

		return image.getColorModel().hasAlpha() && !jpeg ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
	}

	private static byte[] write(BufferedImage image, String imageType, byte[] original) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			if (!ImageIO.write(image, imageType, out)) {
				NodeLogger.getNodeLogger(ElbedorImageResizer.class).warn("No image writer for type {" + imageType + "}");
				return original;
			}
		} catch (IOException e) {
			NodeLogger.getNodeLogger(ElbedorImageResizer.class).warn("Could not write image", e);
			return original;
		}
		return out.toByteArray();
	}
}
