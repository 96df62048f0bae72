package com.elbedor.contentnode.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the answer of a render request.
 */
public interface ResponseBuilder {

	/**
	 * Write the answer
	 * @param writer writer
	 * @param source rendered content
	 * @param returnCode return code
	 * @param parameters render parameters, may be null
	 * @param messages render messages, may be null
	 * @throws IOException
	 */
	void render(PrintWriter writer, String source, String returnCode, Map parameters, Collection messages) throws IOException;
}
