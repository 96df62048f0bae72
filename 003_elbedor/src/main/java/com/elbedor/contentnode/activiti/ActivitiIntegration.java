package com.elbedor.contentnode.activiti;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.i18n.I18NHelper;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Content server side of the workflow engine integration: the pages assigned to tasks (table
 * page_task) and the calls of the engine's REST API, whose address is the setting
 * contentnode.global.config.activiti.url (user and password in .user and .password).
 */
public final class ActivitiIntegration {

	/**
	 * Permission type of the workflow integration (bit 0: use it)
	 */
	public final static int TYPE_ACTIVITI = 110;

	/**
	 * Assert that the feature is activated
	 * @throws NodeException if not
	 */
	public static void assertFeature() throws NodeException {
		MiscUtils.require(Feature.ACTIVITI_INTEGRATION);
	}

	/**
	 * Check whether the feature is activated
	 * @return true when activated
	 */
	public static boolean checkFeature() {
		return NodeConfigRuntimeConfiguration.isFeature(Feature.ACTIVITI_INTEGRATION);
	}

	/**
	 * Assert that the user may use the workflow integration
	 * @throws NodeException if not
	 */
	public static void assertPermission() throws NodeException {
		if (!TransactionManager.getCurrentTransaction().getPermHandler().checkPermissionBit(TYPE_ACTIVITI, null, 0)) {
			throw new InsufficientPrivilegesException(I18NHelper.get("activiti.permission.required"));
		}
	}

	/**
	 * Get the pages assigned to the task
	 * @param taskId task id
	 * @return pages (REST model)
	 * @throws NodeException
	 */
	public static List<com.elbedor.contentnode.rest.model.Page> getAssigned(String taskId) throws NodeException {
		List<Integer> pageIds = DBUtils.select("SELECT page_id id FROM page_task WHERE task_id = ? ORDER BY page_id", st -> st.setString(1, taskId),
				DBUtils.IDLIST);
		List<com.elbedor.contentnode.rest.model.Page> pages = new ArrayList<>();
		for (Integer pageId : pageIds) {
			com.elbedor.contentnode.rest.model.Page page = new com.elbedor.contentnode.rest.model.Page();
			page.setId(pageId);
			pages.add(page);
		}
		return pages;
	}

	/**
	 * Assign the page to the task
	 * @param page page
	 * @param taskId task id
	 * @param completeOn action of the page that completes the task (e.g. "publish"), may be null
	 * @throws NodeException
	 */
	public static void assignPage(Page page, String taskId, String completeOn) throws NodeException {
		DBUtils.executeUpdate("DELETE FROM page_task WHERE page_id = ? AND task_id = ?", page.getId(), taskId);
		DBUtils.executeUpdate("INSERT INTO page_task (page_id, task_id, complete, handle) VALUES (?, ?, ?, 0)", page.getId(), taskId, completeOn);
	}

	/**
	 * Delete the assignments of the task
	 * @param taskId task id
	 * @throws NodeException
	 */
	public static void deleteTask(String taskId) throws NodeException {
		DBUtils.executeUpdate("DELETE FROM page_task WHERE task_id = ?", taskId);
	}

	/**
	 * GET a path of the engine's REST API
	 * @param path path (starting with /)
	 * @param params query parameters
	 * @return response body
	 * @throws NodeException when the call fails or does not answer 200
	 */
	public static String getFromActiviti(String path, List<NameValuePair> params) throws NodeException {
		String baseUrl = NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.global.config.activiti.url");
		if (baseUrl == null) {
			throw new NodeException("The address of the workflow engine (contentnode.global.config.activiti.url) is not configured");
		}
		StringBuilder url = new StringBuilder(baseUrl).append(path);
		char sep = '?';
		for (NameValuePair param : params) {
			url.append(sep).append(URLEncoder.encode(param.getName(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
			sep = '&';
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			try {
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				conn.setRequestProperty("Accept", "application/json");
				String user = NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.global.config.activiti.user");
				if (user != null) {
					String password = NodeConfigRuntimeConfiguration.getPreferences().getProperty("contentnode.global.config.activiti.password");
					String credentials = user + ":" + (password != null ? password : "");
					conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
				}
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new NodeException("Request to the workflow engine " + url + " answered " + code);
				}
				try (InputStream in = conn.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new NodeException("Error while requesting " + url + " from the workflow engine", e);
		}
	}
}
