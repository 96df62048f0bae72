/*
 * Stand-in for JMage (not served by any Maven registry): the members the portal calls, doing the
 * work with the JDK's imaging (javax.imageio, java.awt.image).
 */
package org.jmage;

import java.net.URI;
import java.util.Properties;

/**
 * One image request: source image, filter chains with their properties, encoding format and,
 * after dispatching, the encoded result.
 */
public class ImageRequest {
	private URI imageURI;

	private URI[] filterChainURI = new URI[0];

	private Properties filterChainProperties = new Properties();

	private String encodingFormat;

	private byte[] encoded;

	public URI getImageURI() {
		return imageURI;
	}

	public void setImageURI(URI imageURI) {
		this.imageURI = imageURI;
	}

	public URI[] getFilterChainURI() {
		return filterChainURI;
	}

	public void setFilterChainURI(URI filterChainURI) {
		this.filterChainURI = new URI[] { filterChainURI };
	}

	public void setFilterChainURI(URI[] filterChainURI) {
		this.filterChainURI = filterChainURI;
	}

	/**
	 * Properties of the filters: either the properties themselves (one chain) or, for several
	 * chains, a Properties object per chain name
	 * @return properties
	 */
	public Properties getFilterChainProperties() {
		return filterChainProperties;
	}

	public void setFilterChainProperties(Properties filterChainProperties) {
		this.filterChainProperties = filterChainProperties;
	}

	public String getEncodingFormat() {
		return encodingFormat;
	}

	public void setEncodingFormat(String encodingFormat) {
		this.encodingFormat = encodingFormat;
	}

	public byte[] getEncoded() {
		return encoded;
	}

	public void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}
}
