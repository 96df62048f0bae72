package com.elbedor.testutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provider of test files (pictures)
 */
public class TestFileProvider {

	/**
	 * Get the data of a PNG test picture
	 * @return PNG data
	 * @throws IOException
	 */
	public static byte[] getTestPNG() throws IOException {
		try (InputStream in = GenericTestUtils.getPictureResource("test.png")) {
			return in.readAllBytes();
		}
	}

	/**
	 * Get a second JPEG test picture
	 * @return input stream of the JPEG data
	 * @throws IOException
	 */
	public static InputStream getTestJPG2() throws IOException {
		try (InputStream in = GenericTestUtils.getPictureResource("test2.jpg")) {
			return new ByteArrayInputStream(in.readAllBytes());
		}
	}
}
