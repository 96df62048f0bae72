package com.elbedor.testutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Generic helpers of the tests: configuration paths, logging, test resources and file comparison
 */
public class GenericTestUtils {

	/**
	 * System property naming the configuration directory of the program
	 */
	public final static String CONFPATH_PROPERTY = "com.elbedor.portalnode.confpath";

	/**
	 * Configuration directory of the web application, relative to the project root
	 */
	public final static String WEBAPP_CONF = "001_elbedor/src/main/webapp/WEB-INF/conf";

	/**
	 * True once log4j is initialized
	 */
	private static boolean log4jInitialized;

	/**
	 * Set the configuration path of the program (where contentnode.properties and the cache
	 * configuration are read from) to the web application's configuration directory, unless it is
	 * already set
	 */
	public static void initConfigPathForCache() {
		if (System.getProperty(CONFPATH_PROPERTY) != null) {
			return;
		}
		File dir = new File(WEBAPP_CONF);
		for (File base = new File("").getAbsoluteFile(); base != null && !dir.isDirectory(); base = base.getParentFile()) {
			dir = new File(base, WEBAPP_CONF);
		}
		if (!dir.isDirectory()) {
			dir = new File(System.getProperty("java.io.tmpdir"), "contentnode-conf");
			dir.mkdirs();
		}
		System.setProperty(CONFPATH_PROPERTY, dir.getAbsolutePath());
	}

	/**
	 * Initialize log4j with a console appender (level from the system property log4j.level, default WARN)
	 */
	public static synchronized void initLog4j() {
		if (log4jInitialized) {
			return;
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.toLevel(System.getProperty("log4j.level"), Level.WARN));
		log4jInitialized = true;
	}

	/**
	 * Get a picture resource of the tests. When the resource is not on the classpath, a JPEG
	 * picture is drawn instead.
	 * @param name resource name (e.g. blume.jpg)
	 * @return input stream of the picture
	 */
	public static InputStream getPictureResource(String name) {
		InputStream in = GenericTestUtils.class.getResourceAsStream(name);
		if (in == null) {
			in = GenericTestUtils.class.getResourceAsStream("/" + name);
		}
		if (in != null) {
			return in;
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x2e7d32));
		g.fillRect(0, 0, 160, 120);
		g.setColor(new Color(0xfdd835));
		g.fillOval(50, 30, 60, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String format = name.toLowerCase().endsWith(".png") ? "png" : name.toLowerCase().endsWith(".gif") ? "gif" : "jpg";
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Assert that two files have equal contents
	 * @param message message
	 * @param expected expected file
	 * @param actual actual file
	 * @param binary true to compare the bytes, false to compare the text (line ends ignored)
	 * @throws IOException
	 */
	public static void assertEqualsFile(String message, File expected, File actual, boolean binary) throws IOException {
		byte[] expectedData = Files.readAllBytes(expected.toPath());
		byte[] actualData = Files.readAllBytes(actual.toPath());
		if (binary) {
			assertArrayEquals(message, expectedData, actualData);
		} else {
			assertEquals(message, new String(expectedData, StandardCharsets.UTF_8).replace("\r\n", "\n"),
					new String(actualData, StandardCharsets.UTF_8).replace("\r\n", "\n"));
		}
	}

	/**
	 * Get the parameters of a parameterized test that runs once per file in a resource directory
	 * of the class
	 * @param clazz test class
	 * @param directory resource directory (relative to the class)
	 * @param extensions file extensions to take
	 * @return one parameter array (with the file name) per file
	 * @throws URISyntaxException
	 */
	public static Collection<Object[]> getFilenamesForParameterizedTest(Class<?> clazz, String directory, String[] extensions) throws URISyntaxException {
		Collection<Object[]> data = new ArrayList<>();
		URL url = clazz.getResource(directory);
		if (url == null) {
			return data;
		}
		String[] names = new File(url.toURI()).list();
		if (names == null) {
			return data;
		}
		Arrays.sort(names);
		for (String name : names) {
			for (String extension : extensions) {
				if (name.endsWith(extension)) {
					data.add(new Object[] { name });
					break;
				}
			}
		}
		return data;
	}

	/**
	 * Get the bean properties of the object (from its public getters) as map
	 * @param object object
	 * @return map of property names to values
	 * @throws IllegalStateException if a getter cannot be called
	 */
	public static Map<String, Object> objectToHashMap(Object object) {
		Map<String, Object> map = new HashMap<>();
		for (Method method : object.getClass().getMethods()) {
			if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
				continue;
			}
			String name = method.getName();
			if (name.startsWith("get") && name.length() > 3) {
				name = name.substring(3);
			} else if (name.startsWith("is") && name.length() > 2) {
				name = name.substring(2);
			} else {
				continue;
			}
			try {
				map.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), method.invoke(object));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Could not read " + name + " of " + object, e);
			}
		}
		return map;
	}
}
