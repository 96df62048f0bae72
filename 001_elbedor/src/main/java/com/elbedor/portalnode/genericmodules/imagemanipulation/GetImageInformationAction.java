/*
 * Reads the image file named by the "filepath" request parameter through the JAI "stream"
 * operation and stores its width and height as Integer response parameters. It returns false,
 * having logged the problem, when the path is empty or when opening or decoding the file throws.
 */
package com.elbedor.portalnode.genericmodules.imagemanipulation;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.etc.StringUtils;
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

public class GetImageInformationAction extends GenericPluggableAction {

	public boolean processAction(PluggableActionRequest request,
			PluggableActionResponse response) throws PluggableActionException {
		String filePath = ObjectTransformer.getString(request.getParameter("filepath"), null);
		
		// An empty path sets a feedback message and ends the action before any file is opened.
		if (StringUtils.isEmpty(filePath)) {
			response.setFeedbackMessage("Empty filepath");
			logger.error("Empty filepath");
			return false;
		}
		
		FileSeekableStream fileStream = null;
		try {
			fileStream = new FileSeekableStream(filePath);
			
			ParameterBlock pb = new ParameterBlock();
			
			pb.add(fileStream);
			// The "stream" operation takes the seekable stream and decode parameters; null
			// supplies no decode parameters.
			pb.add(null);
			
			PlanarImage image = JAI.create("stream", pb, null);
			
			response.setParameter("width", new Integer(image.getWidth()));
			response.setParameter("height", new Integer(image.getHeight()));
			
			fileStream.close();
		} catch (Exception ex) {
			logger.error("Error while getting image information for filepath {" + filePath + "}", ex);
			// On failure the stream is closed if it was opened, and any error while closing is
			// ignored so that the action still returns false.
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (Exception closeEx) {
				}
			}
			return false;
		}

		return true;
	}
}
