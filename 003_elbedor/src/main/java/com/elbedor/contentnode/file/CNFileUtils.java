package com.elbedor.contentnode.file;

import com.elbedor.lib.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;

/**
 * Utils class for files
 */
public final class CNFileUtils {

	/**
	 * Get the mime type for the stream
	 * 
	 * @param data
	 *            data
	 * @param filename
	 *            filename
	 * @return mime type
	 */
	public static String getMimeType(InputStream data, String filename) {
		String mimetype = getMimeTypeByContent(data, filename);

		/* Return the extension based mime type, if the tika detected mime type is "application/octet-stream" */
		if ("application/octet-stream".equals(mimetype)) {
			// Covers both unrecognised content and failed detection.
			mimetype = FileUtil.getMimeTypeByExtension(filename);
		}

		return mimetype;
	}

	/**
	 * Get the mime type from the file content by introspection
	 * 
	 * @param data
	 *            data
	 * @param filename
	 *            filename
	 * @return mime type
	 */
	public static String getMimeTypeByContent(InputStream data, String filename) {
		TikaInputStream is = null;
		try {
			TikaConfig config = TikaConfig.getDefaultConfig();
			Detector detector = config.getDetector();
			is = TikaInputStream.get(data);
			Metadata metadata = new Metadata();
			// The name gives the detector a hint when the content alone is ambiguous.
			metadata.add(Metadata.RESOURCE_NAME_KEY, filename);
			return detector.detect(is, metadata).toString();
		} catch (Exception e) {
			// Any detection failure maps to the generic type, so getMimeType falls back to the
			// extension lookup.
			return "application/octet-stream";
		} finally {
			if (is != null) {
				try {
					// Closing the Tika wrapper also closes the caller's stream, so data cannot be
					// reused afterwards.
					is.close();
				} catch (IOException e) {
					// ignore these
				}
			}
		}
	}
}
