package com.elbedor.contentnode.tests.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.testutils.GenericTestUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Static assertions and helpers of the tests
 */
public class ContentNodeTestUtils {

	/**
	 * Classpath resource of the copy configuration of the node copy (bundle export/import)
	 */
	public final static String COPY_CONFIGURATION = "nodecopy/nodecopy.xml";

	/**
	 * Assert whether the page was written into the publish directory (host/node publish dir/folder publish dir/file name)
	 * @param pubDir publish directory
	 * @param page page
	 * @param node node published
	 * @param expected true if the file is expected to exist
	 * @throws NodeException
	 */
	public static void assertPublishFS(File pubDir, Page page, Node node, boolean expected) throws NodeException {
		Folder folder = page.getFolder();
		String path = String.join("/", node.getHost(), String.valueOf(node.getPubDir()), String.valueOf(folder.getPublishDir()), page.getFilename())
				.replaceAll("/+", "/");
		File file = new File(pubDir, path);
		assertEquals("Check whether " + page + " was written to " + file, expected, file.exists());
	}

	/**
	 * Assert the response code of a response
	 * @param response response
	 * @param code expected code
	 */
	public static void assertResponseCode(GenericResponse response, ResponseCode code) {
		assertNotNull("Response must not be null", response);
		assertNotNull("Response info must not be null", response.getResponseInfo());
		assertEquals("Response code (" + response.getResponseInfo().getResponseMessage() + ")", code, response.getResponseInfo().getResponseCode());
	}

	/**
	 * Assert that the response code of a response is OK
	 * @param response response
	 */
	public static void assertResponseCodeOk(GenericResponse response) {
		assertResponseCode(response, ResponseCode.OK);
	}

	/**
	 * Check whether two JSON objects are equal (same keys with equal values, in any order)
	 * @param a first object
	 * @param b second object
	 * @return true if equal
	 */
	public static boolean equal(JSONObject a, JSONObject b) {
		return a == null ? b == null : a.similar(b);
	}

	/**
	 * Get the copy configuration file of the node copy
	 * @return file
	 * @throws URISyntaxException
	 */
	public static File getCopyConfiguration() throws URISyntaxException {
		URL url = ContentNodeTestUtils.class.getClassLoader().getResource(COPY_CONFIGURATION);
		return url != null ? new File(url.toURI()) : new File(COPY_CONFIGURATION);
	}

	/**
	 * Set up the logging of the program for the tests
	 */
	public static void setupNodeLogger() {
		GenericTestUtils.initLog4j();
	}

	/**
	 * Wait until the next second starts (so that timestamps in seconds differ)
	 * @throws InterruptedException
	 */
	public static void waitForNextSecond() throws InterruptedException {
		long now = System.currentTimeMillis();
		Thread.sleep(1000 - now % 1000 + 1);
	}
}
