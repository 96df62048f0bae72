package com.elbedor.lib.xnl.jaxb;

import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Settings of the XNL functions: the address of the XNL backend (property contentnode.xnl.url)
 * and the shared HTTP client that calls it.
 */
public class XNLConfiguration {

	/**
	 * Shared client
	 */
	private static HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

	/**
	 * Get the HTTP client
	 * @return client
	 */
	public static HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Get the address of the XNL backend
	 * @return URL
	 */
	public static String getXnlURL() {
		return NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.xnl.url");
	}
}
