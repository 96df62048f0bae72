package com.elbedor.portalnode.genericmodules.imagemanipulation;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.upload.FileInformation;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.etc.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

import org.jmage.ApplicationContext;
import org.jmage.ConfigurationException;
import org.jmage.ImageRequest;
import org.jmage.JmageException;
import org.jmage.dispatcher.RequestDispatcher;

/**
 * Scale and apply filters to an image.
 */
public class FilterImageAction extends GenericPluggableAction {
	/**
	 * URI of an image
	 */
	public static final String FILEURI_PARAMETER = "fileURI";

	/**
	 * Produce an image based on a filesystem path of an image file
	 */
	public static final String FILEPATH_PARAMETER = "filePath";

	/**
	 * Fetch an image based on a stream that represents the original image
	 */
	public static final String FILESTREAM_PARAMETER = "fileStream";

	/**
	 * JAI filter chain
	 */
	public static final String FILTERCHAIN_PARAMETER = "filterChain";

	/**
	 * Parameter for the produced image file name
	 */
	public static final String FILENAME_PARAMETER = "fileName";

	/**
	 * Parameter for turning on/off pre crop and resize image for cropping filter
	 */
	public static final String PRECROP_IMAGE_FLAG = "cropandresize";

	/**
	 * Parameter for the cropping filter
	 */
	public static final String CROPCHAIN_PARAMETER = "cropChain";

	/**
	 * Parameter for the filter
	 */
	public static final String FILTERCHAINPARAM_PARAMETER = "filterChain.";

	/**
	 * Parameter for the encoding format of the image
	 */
	public static final String ENCODING_PARAMETER = "encoding";

	/**
	 * Pattern to extract the image type from a mime-type
	 */
	protected final static Pattern IMAGE_TYPE_PATTERN = Pattern.compile("image/(.+)");

	/**
	 * Scale the image and/or apply filter
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response)
			throws PluggableActionException {
		URI fileURI = null;
		File tempFile = null;
		String fileName = null;
		String filePathValue = ObjectTransformer.getString(request.getParameter(FILEPATH_PARAMETER), "");
		String encoding = ObjectTransformer.getString(request.getParameter(ENCODING_PARAMETER), null);
		boolean cropandresize = ObjectTransformer.getBoolean(request.getParameter(PRECROP_IMAGE_FLAG), false);

		// first check if there was a filepath given
		if (StringUtils.isEmpty(filePathValue)) {
			// no filepath, check for fileURI
			String fileURIValue = ObjectTransformer.getString(request.getParameter(FILEURI_PARAMETER), "");

			if (StringUtils.isEmpty(fileURIValue)) {
				// no fileURI, check for fileStream
				InputStream fileStream = (InputStream) request.getParameter(FILESTREAM_PARAMETER);

				// if a fileInputStream was given, get a fileURI
				if (fileStream != null) {
					FileOutputStream outStream = null;
					try {
						// copy the stream to a temporary file
						tempFile = File.createTempFile("tempFile", ".jpeg");
						outStream = new FileOutputStream(tempFile);
						byte[] buffer = new byte[4096];
						int read = 0;
						while ((read = fileStream.read(buffer)) >= 0) {
							outStream.write(buffer, 0, read);
						}
						outStream.close();
						fileStream.close();

						// create uri for file
						fileURI = tempFile.toURI();
					} catch (IOException ex) {
						closeQuietly(outStream);
						closeQuietly(fileStream);
						if (tempFile != null) {
							tempFile.delete();
						}
						throw new PluggableActionException(ex);
					}
				}
			} else {
				// fileURI given
				try {
					fileURI = new URI(fileURIValue);
				} catch (URISyntaxException e1) {
					throw new PluggableActionException(e1);
				}
			}

			if (fileURI == null) {
				// no image source given makes the action fail
				return false;
			}

			// find last '/' or '\' in URI
			int lastSlash = Math.max(fileURI.toString().lastIndexOf('/'), fileURI.toString().lastIndexOf('\\'));
			fileName = fileURI.toString().substring(lastSlash + 1);
		} else {
			// filepath given

			// derive the fileURI
			File file = new File(filePathValue);
			fileURI = file.toURI();

			fileName = file.getName();
		}

		// derive content type from the file name
		String contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);

		// derive image type from content type
		String imageType = null;

		// evaluate the fileName parameter
		fileName = ObjectTransformer.getString(request.getParameter(FILENAME_PARAMETER), fileName);

		// if encoding was given, but is not "original", use it
		if (encoding != null && !"original".equals(encoding)) {
			// the image type will be used by the image dispatcher, which accepts
			// image types
			imageType = encoding;

			// The content type needs MIME types, therefore the first part (before a slash) will be taken
			int slash = encoding.indexOf('/');
			String pureEncoding = slash > 0 ? encoding.substring(0, slash) : encoding;

			// Set the MIME type depending on the given encoding
			contentType = "image/" + pureEncoding;

			// The same is true for the filename, the extension must have the given encoding as file extension
			int dot = fileName.lastIndexOf('.');
			fileName = (dot >= 0 ? fileName.substring(0, dot) : fileName) + "." + pureEncoding;

			// Info message
			if (logger.isDebugEnabled()) {
				logger.debug(
					"Change image encoding to {" + encoding + "}. " +
					"New contentType is {" + contentType + "}, " +
					"new fileName is {" + fileName + "}");
			}
		} else {
			// the image type will be used by the image dispatcher, which accepts
			// image types. if the content type looks like an image type, use it
			Matcher m = IMAGE_TYPE_PATTERN.matcher(contentType);
			if (m.matches()) {
				imageType = m.group(1);
			}
		}

		// evaluate the jai filter chain name
		String filterChain = ObjectTransformer.getString(request.getParameter(FILTERCHAIN_PARAMETER), null);

		// collect filter parameter
		Properties filterChainProperties = new Properties();
		Set parameterNames = request.getParameterNames();

		Iterator iter = parameterNames.iterator();

		while (iter.hasNext()) {
			String parameterName = (String) iter.next();

			if (parameterName.startsWith(FILTERCHAINPARAM_PARAMETER)) {
				Object value = request.getParameter(parameterName);

				if (value != null) {
					filterChainProperties.setProperty(parameterName.substring(FILTERCHAINPARAM_PARAMETER.length()),
						value.toString());
				}
			}
		}

		// get the application context
		ApplicationContext context = ApplicationContext.getContext();

		// get a request dispatcher
		RequestDispatcher requestDispatcher = null;

		try {
			requestDispatcher = context.obtainRequestDispatcher();
		} catch (ConfigurationException e) {
			throw new PluggableActionException(e);
		}

		try {
			// create request and dispatch, fetch back encoded image from it and
			// set it to the response
			ImageRequest imageRequest = new ImageRequest();

			imageRequest.setImageURI(fileURI);
			imageRequest.setEncodingFormat(imageType);

			if (cropandresize) {
				String cropFilter = "com.elbedor.portalnode.genericmodules.imagemanipulation.CropFilter";

				if (filterChain != null) {
					imageRequest.setFilterChainURI(new URI[] {new URI("chain:" + cropFilter), new URI("chain:" + filterChain)});
				} else {
					imageRequest.setFilterChainURI(new URI[] {new URI("chain:" + cropFilter)});
				}
				// add the parameters of the crop filter to the cropFilterParamsProperties
				Properties cropProperties = new Properties();

				parameterNames = request.getParameterNames();

				Iterator cropIter = parameterNames.iterator();

				while (cropIter.hasNext()) {
					String parameterName = (String) cropIter.next();

					if (parameterName.startsWith(CROPCHAIN_PARAMETER) && parameterName.length() > CROPCHAIN_PARAMETER.length()) {
						Object value = request.getParameter(parameterName);

						if (value != null) {
							cropProperties.setProperty(parameterName.substring(CROPCHAIN_PARAMETER.length() + 1),
								value.toString());
						}
					}
				}

				Properties props = new Properties();

				props.put(cropFilter, cropProperties);
				if (filterChain != null) {
					props.put(filterChain, filterChainProperties);
				}
				imageRequest.setFilterChainProperties(props);
			} else {
				if (filterChain != null) {
					imageRequest.setFilterChainURI(new URI("chain:" + filterChain));
				}
				imageRequest.setFilterChainProperties(filterChainProperties);
			}

			requestDispatcher.dispatch(imageRequest);

			// set the image result in the response object
			byte[] resultImage = imageRequest.getEncoded();

			response.setParameter("image", resultImage);
			response.setParameter("fileinformation", new FileInformation(fileName, resultImage.length, contentType,
				resultImage));
		} catch (URISyntaxException e) {
			// an invalid filter chain URI makes the action fail
			return false;
		} catch (JmageException e) {
			throw new PluggableActionException(e);
		} finally {
			try {
				context.releaseRequestDispatcher(requestDispatcher);
			} catch (ConfigurationException e) {
				throw new PluggableActionException(e);
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}
		return true;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
