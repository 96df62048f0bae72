package com.elbedor.contentnode.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the answer as plain text: a line "status: &lt;code&gt;", a line "param.&lt;name&gt;: &lt;value&gt;"
 * per parameter value, a line "message: &lt;message&gt;" per message, an empty line and the
 * rendered content.
 */
public class SimpleResponseBuilder implements ResponseBuilder {

	public void render(PrintWriter writer, String source, String returnCode, Map parameters, Collection messages) throws IOException {
		writer.print("status: " + returnCode + "\n");
		if (parameters != null) {
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				Collection values = entry.getValue() instanceof Collection ? (Collection) entry.getValue() : java.util.Collections.singleton(entry.getValue());

				for (Object value : values) {
					writer.print("param." + entry.getKey() + ": " + value + "\n");
				}
			}
		}
		if (messages != null) {
			for (Object message : messages) {
				writer.print("message: " + message + "\n");
			}
		}
		writer.print("\n");
		writer.print(source);
		writer.flush();
	}
}
