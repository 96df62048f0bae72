package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.exception.NodeException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Validation of the parameters of image resize requests: with a secret set, the request must carry
 * the validation code, the hex SHA-256 digest of the secret and the parameters.
 */
public class ElbedorImageStore {

	/**
	 * Check the validation code of a resize request
	 * @param secret secret (no validation if empty)
	 * @param width width
	 * @param height height
	 * @param mode mode
	 * @param mode2 second mode (may be null)
	 * @param left left edge of the cut (may be null)
	 * @param top top edge of the cut (may be null)
	 * @param cropWidth width of the cut (may be null)
	 * @param cropHeight height of the cut (may be null)
	 * @param validation validation code of the request
	 * @return true if the request is valid
	 * @throws NodeException if the digest cannot be made
	 */
	public static boolean doValidation(String secret, int width, int height, String mode, String mode2, String left, String top, String cropWidth,
			String cropHeight, String validation) throws NodeException {
		if (secret == null || secret.length() == 0) {
			return true;
		}
		StringBuffer data = new StringBuffer(secret);

		for (Object part : new Object[] { width, height, mode, mode2, left, top, cropWidth, cropHeight }) {
			data.append('|').append(part != null ? part : "");
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.toString().getBytes(StandardCharsets.UTF_8));
			StringBuffer hex = new StringBuffer();

			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equalsIgnoreCase(validation);
		} catch (NoSuchAlgorithmException e) {
			throw new NodeException("Could not validate image parameters", e);
		}
	}
}
