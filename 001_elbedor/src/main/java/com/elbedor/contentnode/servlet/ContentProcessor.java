package com.elbedor.contentnode.servlet;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.lib.render.RenderResult;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Processor that renders content of the content server for requests: the object to render is
 * given by a content id ("type.id") or by the request parameters.
 */
public interface ContentProcessor {

	/**
	 * Take the object and the render settings from the request parameters
	 * @param params request parameters
	 */
	void processParams(Map params);

	/**
	 * Set the object to render
	 * @param id content id "type.id"
	 */
	void setContentId(String id);

	/**
	 * Set the user and the preferences
	 * @param userId user id
	 * @param preferences preferences
	 */
	void setSessionInfo(int userId, NodePreferences preferences);

	/**
	 * Render the object
	 * @param result render result
	 * @return rendered content
	 * @throws NodeException
	 */
	String render(RenderResult result) throws NodeException;

	/**
	 * Render the object to the writer
	 * @param writer writer
	 * @param result render result
	 */
	void renderResponse(PrintWriter writer, RenderResult result);

	/**
	 * Set the mode (action)
	 * @param mode mode
	 */
	void setMode(int mode);

	/**
	 * Get the mode (action)
	 * @return mode
	 */
	int getMode();

	/**
	 * Get the node configuration
	 * @return node configuration
	 */
	NodeConfig getConfiguration();
}
