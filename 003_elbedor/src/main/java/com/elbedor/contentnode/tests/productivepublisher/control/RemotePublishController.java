package com.elbedor.contentnode.tests.productivepublisher.control;

import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * The remote publish controller enables restarting and monitoring the publishing process
 */
public class RemotePublishController implements IPublishController {

	/**
	 * URL of the publisher servlet (e.g. http://publisher.example:80/CNPortletapp/JavaParserInvoker)
	 */
	private String baseUrl;

	/**
	 * Static logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(RemotePublishController.class);

	/**
	 * Cache for the publish info map, to not activate the publisher each time by getXYZ
	 */
	private Map publishInfosCache;

	/**
	 * time stamp, when the last publish infos were fetched from the server, to check, when its too old
	 */
	private long publisInfosCacheTimestamp = -1;

	/**
	 * constructor
	 * @param baseUrl See {@link #baseUrl}.
	 */
	public RemotePublishController(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Not supported, always returns 0.
	 */
	@Override
	public float getCurrentCpuUsage() throws PublishControllerException {
		return 0;
	}

	/**
	 * Not supported, always returns 0.
	 */
	@Override
	public long getCurrentHeapMemoryUsage() throws PublishControllerException {
		return 0;
	}

	/**
	 * Uses a cached value.
	 */
	@Override
	public long getCurrentThreadCount() throws PublishControllerException {
		Map infos = getPublishInfos();

		return getLong(infos, "CurrentThreads");

	}

	/**
	 * Uses a cached value.
	 */
	@Override
	public long getEta() throws PublishControllerException {
		Map infos = getPublishInfos();

		return getLong(infos, "ETA");
	}

	/**
	 * Uses a cached value.
	 */
	@Override
	public float getLoadAverage() throws PublishControllerException {
		Map infos = getPublishInfos();

		return getFloat(infos, "LoadAverage");
	}

	/**
	 * Uses a cached value.
	 */
	@Override
	public float getLoadLimit() throws PublishControllerException {
		Map infos = getPublishInfos();

		return getFloat(infos, "LoadLimit");
	}

	/**
	 * Uses a cached value.
	 */
	@Override
	public long getPagesLeft() throws PublishControllerException {
		Map infos = getPublishInfos();

		Object phase = infos.get("Phase");

		// For example, Pages=120 and TotalDoneWork=20 gives 100 pages left.
		if (phase != null && phase instanceof String && ((String) phase).equals("Rendering Pages")) {

			long totalPages = getLong(infos, "Pages");
			long done = getLong(infos, "TotalDoneWork");

			return totalPages - done;
		}
		// Returns -1 in every other phase, so callers can tell "not rendering" apart from 0 pages
		// left.
		return -1;
	}

	/**
	 * Dummy implementation ( thread infos are not supported over http)
	 */
	@Override
	public Map getThreadInfos() throws PublishControllerException {
		// Callers must handle null here.
		return null;
	}

	/**
	 * Uses a cached value.
	 */
	@Override
	public long getThreadLimit() throws PublishControllerException {
		Map infos = getPublishInfos();

		return getLong(infos, "ThreadLimit");
	}

	/**
	 * Starts the remote process
	 */
	@Override
	public void start() throws PublishControllerException {
		Map params = new HashMap();

		params.put("action", "publish");
		params.put("start", "TRUE");
		params.put("force", "FALSE");

		doRequest(baseUrl, params);
	}

	/**
	 * Stops the remote process
	 */
	@Override
	public void stop() throws PublishControllerException {
		Map params = new HashMap();

		params.put("action", "publish");
		params.put("stop", "TRUE");
		params.put("force", "FALSE");

		doRequest(baseUrl, params);
	}

	/**
	 * returns the cached value for the process status property.
	 */
	@Override
	public int getPublishStatus() throws PublishControllerException {
		Map infos = getPublishInfos();

		// A PhaseNumber of "-1" maps to status 2, and every other phase maps to 0.
		if ("-1".equals(infos.get("PhaseNumber"))) {
			return 2;
		}

		return 0;
	}

	/**
	 * request the given url with the given parameters and return the url response as a map,
	 * each line from the response is given a index number starting from 1. If it looks like
	 * this:
	 * '''
	 * foo:bar
	 * moo:doo
	 * '''
	 * the result will look like this:
	 * {
	 * 	1=foo:bar
	 * 	2=moo:doo
	 * }
	 *
	 * if something looks like this:
	 * '''
	 * p;pro;ertyna;me;value
	 * '''
	 *
	 * <b>p</b> indicates that this should be used as an propertymap, so in this case the result
	 * looks like this:
	 * {
	 * 	pro = [ertyna, me, value]
	 * }
	 *
	 * If it looks like this:
	 *
	 * '''
	 * p;pro;value
	 * '''
	 *
	 * the result will look like this:
	 *
	 * '''
	 * {
	 * 	pro = value
	 * }
	 * '''
	 *
	 * @param url the url
	 * @param parameters the parameters
	 * @return a map containing the response
	 *
	 * @see #baseUrl
	 */
	private Map doRequest(String url, Map parameters) throws PublishControllerException {
		HttpClient client = new HttpClient();
		Map result = new HashMap();
		// add query string (if available)
		if (!parameters.isEmpty()) {

			// Every pair is followed by "&", so the string keeps a trailing one, e.g.
			// "?action=publish&stop=TRUE&force=FALSE&". The pair order follows HashMap iteration.
			StringBuffer queryString = new StringBuffer("?");
			Iterator i = parameters.keySet().iterator();
			while (i.hasNext()) {

				String key = (String) i.next();
				String value = (String) parameters.get(key);

				try {
					queryString.append(URLEncoder.encode(key, "UTF-8"));
					queryString.append("=");
					queryString.append(URLEncoder.encode(value, "UTF-8"));
					queryString.append("&");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every JVM must support, so this branch is not reached in
					// practice.
					logger.error("You need UTF-8 encoding installed on your system.");
				}

			}
			url += queryString.toString();
		}

		System.out.println(url);
		GetMethod method = new GetMethod(url);
		try {

			int statusCode = client.executeMethod(method);

			// A status other than 200 is printed and reported as a failure.
			if (statusCode != 200) {
				System.err.println("Method failed: " + method.getStatusLine());
				throw new PublishControllerException("Remote publisher answered with status " + statusCode + ".");
			}

			// No charset is given, so the response is decoded with the platform default.
			BufferedReader br = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream()));

			String line = null;
			int linenr = 0;
			while ((line = br.readLine()) != null) {
				// The counter advances only for plain lines. For example, the lines "a", "p;x;1",
				// "b" give {1=a, x=1, 2=b}. Integer keys cannot collide with the String keys from
				// "p;" lines.
				if (!line.startsWith("p;")) {
					linenr++;
					result.put(new Integer(linenr), line);
				} else {
					line = line.substring(2);

					List parts = new Vector(Arrays.asList(StringUtils.splitString(line, ';')));
					Object key;
					Object value;
					// A later "p;" line with the same key overwrites the earlier one. Lines with
					// fewer than two parts are dropped.
					if (parts.size() == 2) {
						key = parts.get(0);
						value = parts.get(1);
					} else if (parts.size() > 2) {
						key = parts.remove(0);
						value = parts;
					} else {
						continue;
					}

					result.put(key, value);
				}
			}
		} catch (HttpException e) {
			logger.error("Fatal protocol violation: " + e);
			throw new PublishControllerException("Error while communicating with remote publisher.");
		} catch (IOException e) {
			logger.error("Fatal transport error: " + e);
			throw new PublishControllerException("Error while communicating with remote publisher.");
		} finally {
			// The connection is released on every path, including when an exception is thrown.
			method.releaseConnection();
		}
		return result;
	}

	/**
	 * Get the publish status infos as described in {@link #doRequest(String, Map)}.
	 * The request contains a cache to avoid multiple request if think like the ETA and the Load average.
	 *
	 * @return a map containing the response
	 *
	 * @see #baseUrl
	 * @see #doRequest(String, Map)
	 * @see #publishInfosCache
	 */
	private Map getPublishInfos() throws PublishControllerException {

		long now = System.currentTimeMillis();

		// 50 millisecond cache
		if (!(publisInfosCacheTimestamp != -1 && now - publisInfosCacheTimestamp < 50)) {
			Map params = new HashMap();

			params.put("action", "publish");
			params.put("start", "FALSE");
			// Both flags are FALSE here, unlike in start() and stop().
			params.put("stop", "FALSE");

			publishInfosCache = doRequest(baseUrl, params);
			// The timestamp is taken after the response arrives, so the 50 ms window counts from
			// then.
			publisInfosCacheTimestamp = System.currentTimeMillis();
		}
		return publishInfosCache;
	}

	/**
	 * Function, that fetches the return value for the publish process and prints the result
	 * It can be used to check the return values and to decide which information is important.
	 */
	private void printReturnValues() throws PublishControllerException {
		Map params = new HashMap();

		params.put("action", "publish");
		params.put("start", "FALSE");
		params.put("stop", "FALSE");

		Map result = doRequest(baseUrl, params);

		Set keys = result.keySet();

		Iterator i = keys.iterator();

		while (i.hasNext()) {
			Object key = i.next();
			Object value = result.get(key);

			if (value instanceof List) {

				List values = (List) value;

				Iterator vi = values.iterator();

				while (vi.hasNext()) {
					System.out.println(key + ": " + vi.next());
				}
			} else {
				System.out.println(key + ": " + value);
			}
		}
	}

	/**
	 * helper function to get a long from the request infos
	 *
	 * @param parameters the request return as received from {@link #getPublishInfos()}
	 * @param key
	 * @throws PublishControllerException
	 */
	private long getLong(Map parameters, String key) throws PublishControllerException {
		Object value = parameters.get(key);

		if (value != null && value instanceof String) {
			// A non-numeric string throws NumberFormatException, which is unchecked and not a
			// PublishControllerException. A missing key or a List value gives -1.
			long longValue = Long.parseLong((String) value);

			return longValue;
		}

		return -1;
	}

	/**
	 * return a float with a given key from the parameters.
	 *
	 * @param parameters the request infos map received by the request
	 * @param key the key, used to fetch the correct fload from the parameterList
	 * @return the float value
	 * @throws PublishControllerException
	 */
	private float getFloat(Map parameters, String key) throws PublishControllerException {
		Object value = parameters.get(key);

		if (value != null && value instanceof String) {
			float floatValue = Float.parseFloat((String) value);

			return floatValue;
		}

		return -1f;
	}

	@Override
	public void reloadConfiguration() throws PublishControllerException {
		Map params = new HashMap();
		params.put("action", "config");
		params.put("reload", "true");

		doRequest(baseUrl, params);
	}

	/**
	 * Sends the given configuration URL as configkey parameter to the remote publisher.
	 */
	public void reloadConfiguration(String configURL) throws PublishControllerException {
		Map params = new HashMap();
		params.put("configkey", configURL);

		doRequest(baseUrl, params);
	}

	/**
	 * wait for the server to response timeout milliseconds.
	 * @param timeout
	 * @throws PublishControllerException
	 */
	public void waitForServer(long timeout) throws PublishControllerException {
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod(baseUrl);

		long start = System.currentTimeMillis();

		// A negative timeout polls without limit. When the time runs out the method returns
		// silently, without signalling failure.
		while (timeout < 0 || System.currentTimeMillis() < start + timeout) {
			int returnCode = 0;

			try {
				// Any exception is swallowed and counts as return code 0, so the server is polled
				// again after a second.
				returnCode = client.executeMethod(get);
			} catch (Exception e) {
			} finally {
				get.releaseConnection();
			}
			System.out.println(returnCode);
			if (returnCode == 200) {
				return;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Manual test: reloads the configuration of a remote publisher
	 *
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		RemotePublishController rpc = new RemotePublishController("http://publisher.example:94/CNPortletapp/JavaParserInvoker");

		rpc.reloadConfiguration("http://publisher.example:94/node_head/?do=24");

		rpc.reloadConfiguration();
	}
}
