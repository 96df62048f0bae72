/*
 * Streams the stored content of a File object to the client. The id parameter is parsed to an
 * integer, the object is loaded through the request's transaction, its filetype becomes the
 * response content type and its bytes are copied unchanged. A missing or non-numeric id, or no
 * object for it, gives 404; a NodeException while loading gives a logged 500.
 */
package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.object.File;
import com.elbedor.lib.log.NodeLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to provide file content
 */
public class FileServlet extends ContentNodeUserServlet {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(FileServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, ContentNodeFactory factory, Transaction t) throws ServletException, IOException {
		Integer fileId = ObjectTransformer.getInteger(request.getParameter("id"), null);

		if (fileId == null) {
			response.setStatus(404);
			return;
		}

		try {
			File file = t.getObject(File.class, fileId);

			if (file == null) {
				response.setStatus(404);
				return;
			}

			//set type of file
			response.setContentType(file.getFiletype());		

			OutputStream out = response.getOutputStream();

			try (BufferedInputStream in = new BufferedInputStream(file.getFileStream())) {
				// Copies in chunks of up to 65535 bytes until read returns -1; try-with-resources
				// closes the file stream even when a write fails.
				byte[] buffer = new byte[65535];
				int len;

				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}

				out.close();
			}

		} catch (NodeException e) {
			logger.error("Could not load File with id { " + fileId + " }", e);
			response.setStatus(500);
			return;
		}
	}
}
