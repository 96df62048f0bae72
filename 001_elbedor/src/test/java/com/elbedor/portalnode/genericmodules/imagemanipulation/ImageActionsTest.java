/*
 * Exercises FilterImageAction and GetImageInformationAction, calling them by class name through
 * PluggableActionInvoker. A 40x20 PNG, red on its left half and blue on its right half, is written
 * once to a temp file, and all tests read it. The filter tests pass a file path, a filter chain
 * and its prefixed parameters. They then decode the byte array returned as "image" and check its
 * size, one sample color, and the FileInformation. The information test reads the width and height
 * parameters, then checks that a missing file makes the action return false.
 */
package com.elbedor.portalnode.genericmodules.imagemanipulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.upload.FileInformation;
import com.elbedor.api.portalnode.action.PluggableActionInvoker;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test the image actions: scaling, cropping and reading the size of an image.
 */
public class ImageActionsTest {
	/**
	 * Static and written only in createImage, so every test reads the same unchanged image.
	 */
	private static File imageFile;

	@BeforeClass
	public static void createImage() throws Exception {
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();

		g.setColor(Color.RED);
		// The split at x = 20 lets the crop test select exactly the blue half.
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.BLUE);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		imageFile = File.createTempFile("image", ".png");
		// The file is removed when the JVM exits, not after each test.
		imageFile.deleteOnExit();
		ImageIO.write(image, "png", imageFile);
	}

	/**
	 * Scale to width 20 keeps the aspect ratio
	 */
	@Test
	public void testScale() throws Exception {
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		request.setParameter("filePath", imageFile.getAbsolutePath());
		// filterChain names the filter, and its settings use the "filterChain." prefix, as WIDTH
		// does on the next line.
		request.setParameter("filterChain", "resize");
		request.setParameter("filterChain.WIDTH", "20");
		assertTrue(PluggableActionInvoker.invokeAction("com.elbedor.portalnode.genericmodules.imagemanipulation.FilterImageAction", request, response));
		BufferedImage result = ImageIO.read(new ByteArrayInputStream((byte[]) response.getParameter("image")));

		// Only the width is given. Scaling 40x20 to width 20 gives a height of 20 * 20 / 40 = 10,
		// so the aspect ratio is kept.
		assertEquals(20, result.getWidth());
		assertEquals(10, result.getHeight());
		// With no encoding parameter, the output stays PNG, as both the content type here and the
		// decodable bytes show.
		assertEquals("image/png", ((FileInformation) response.getParameter("fileinformation")).getContentType());
	}

	/**
	 * Crop the right half, then scale it, encoded as jpeg
	 */
	@Test
	public void testCropAndResize() throws Exception {
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		request.setParameter("filePath", imageFile.getAbsolutePath());
		// cropandresize switches on the crop step, which reads the "cropChain." parameters. x = 20
		// with width 20 selects the right 20x20 square of the image.
		request.setParameter("cropandresize", "true");
		request.setParameter("cropChain.x", "20");
		request.setParameter("cropChain.width", "20");
		request.setParameter("filterChain", "resize");
		// The 20x20 crop scaled to height 10 gives 20 * 10 / 20 = 10 in width, hence the 10x10
		// result.
		request.setParameter("filterChain.HEIGHT", "10");
		request.setParameter("encoding", "jpeg");
		assertTrue(PluggableActionInvoker.invokeAction("com.elbedor.portalnode.genericmodules.imagemanipulation.FilterImageAction", request, response));
		BufferedImage result = ImageIO.read(new ByteArrayInputStream((byte[]) response.getParameter("image")));

		assertEquals(10, result.getWidth());
		assertEquals(10, result.getHeight());
		// The pixel is sampled in the middle; the loose thresholds allow for JPEG's lossy color
		// shift.
		Color color = new Color(result.getRGB(5, 5));

		assertTrue("right half is blue", color.getBlue() > 200 && color.getRed() < 50);
		// The file name's extension follows the requested encoding.
		assertTrue(((FileInformation) response.getParameter("fileinformation")).getFileName().endsWith(".jpeg"));
	}

	/**
	 * Read the size; a missing file fails
	 */
	@Test
	public void testImageInformation() throws Exception {
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		// This action reads the lowercase key "filepath", whereas the filter action reads
		// "filePath".
		request.setParameter("filepath", imageFile.getAbsolutePath());
		assertTrue(PluggableActionInvoker.invokeAction("com.elbedor.portalnode.genericmodules.imagemanipulation.GetImageInformationAction", request, response));
		// The width and height come back as integers; they are compared with autoboxed 40 and 20.
		assertEquals(40, response.getParameter("width"));
		assertEquals(20, response.getParameter("height"));

		request.setParameter("filepath", imageFile.getAbsolutePath() + ".missing");
		// The same request and response are reused, and only the path changes to a file that does
		// not exist.
		assertFalse(PluggableActionInvoker.invokeAction("com.elbedor.portalnode.genericmodules.imagemanipulation.GetImageInformationAction", request, response));
	}
}
