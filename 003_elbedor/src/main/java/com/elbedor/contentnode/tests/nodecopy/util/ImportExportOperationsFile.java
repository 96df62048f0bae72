/*
 * File-system helpers for the import/export tests, all working by default in one static directory,
 * export under the system temp folder. Tests clear and recreate that directory, place sample .bin
 * database files in it, copy or unzip a bundle there, check that bundlebuild.xml and
 * serializedjava.bin exist, and read bundle metadata from the XML. Each no-argument method
 * forwards to its path-taking overload with this shared path. Because the path is static, every
 * instance, source and target alike, reads and writes the same directory.
 */
package com.elbedor.contentnode.tests.nodecopy.util;

import com.elbedor.contentnode.nodecopy.ImportController;
import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ImportExportOperationsFile {

	public ImportExportOperationsFile(ImportExportTestUtils utils) {
		this.utils = utils;
	}

	/**
	 * Logger
	 */
	public Logger logger = NodeLogger.getLogger(this.getClass());

	/**
	 * Static and computed once per class load, so every ImportExportTestUtils instance uses the
	 * same folder.
	 */
	public final static String path = new File(System.getProperty("java.io.tmpdir"), "export").getAbsolutePath();

	public ImportExportTestUtils utils;

	public boolean placeDBFile(int fileId) {

		File directorytmp = new File(this.getClass().getResource("data/").getFile());

		// The resource URL keeps spaces encoded as %20, so they are turned back into spaces before
		// the folder is listed.
		File directory = new File(directorytmp.toString().replaceAll("(%20)", " "));

		File[] files = directory.listFiles(new DbFileFilter());

		try {
			// Always copies the first .bin file returned by the listing, whose order the File API
			// does not fix, and names the copy after fileId.
			copy(files[0], new File(path, fileId + ".bin"));
		} catch (IOException e) {
			logger.error("Failure while copying files", e);
			return false;
		}

		return true;
	}

	public boolean placeDBFiles(int startId, int stopId) {

		File directorytmp = new File(this.getClass().getResource("data/").getFile());

		File directory = new File(directorytmp.toString().replaceAll("(%20)", " "));

		File[] files = directory.listFiles(new DbFileFilter());

		// startId itself is advanced, so each id from startId to stopId inclusive gets one file.
		while (startId <= stopId) {

			try {
				// The modulo cycles through the sample files. With 3 files and ids 1 to 4, id 1
				// uses file 1, id 2 uses file 2, id 3 uses file 0 and id 4 uses file 1.
				copy(files[startId % files.length], new File(path, startId + ".bin"));
			} catch (IOException e) {
				logger.error("Failure while copying files", e);
				return false;
			}
			startId++;
		}

		return true;
	}

	public void copyResourceToDirectory(URL url, File destFolder) throws IOException {
		// URI.create decodes percent escapes in the URL path, and the copy keeps the source file's
		// own name.
		File sourceFile = new File(URI.create(url.getFile()).getPath());
		copy(sourceFile, new File(destFolder.getAbsoluteFile() + "/" + sourceFile.getName()));
	}

	public void copy(File source, File dest) throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(dest).getChannel();

			long size = in.size();
			// The whole source is mapped read-only and handed to a single write call.
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);

			out.write(buf);

		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	public Map getInfos() {
		return getInfos(new File(path));
	}

	/**
	 * Get needed information out of xml
	 * @return HashMap
	 */
	public Map getInfos(File path) {
		Map infos = new HashMap();

		logger.info("Getting Info from XML");
		File c = new File(path.getAbsolutePath() + "/bundlebuild.xml");

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// don't resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(c);

			NodeList ndList = document.getElementsByTagName("bundleinfo").item(0).getChildNodes();

			// Starts at index 1 and steps by 2, so only odd children are read; in a bundleinfo
			// block with whitespace text between elements, these are the elements.
			for (int i = 1; i < ndList.getLength(); i += 2) {

				if (ndList.item(i).getNodeName().equals("globalprefix")) {
					// Takes the first child's text, so the element must hold text.
					infos.put("globalprefix", ndList.item(i).getFirstChild().getNodeValue());
					logger.debug("GlobalPrefix: " + infos.get("globalprefix"));
				}

				if (ndList.item(i).getNodeName().equals("globalid")) {
					infos.put("globalid", ndList.item(i).getFirstChild().getNodeValue());
					logger.debug("GlobalId: " + infos.get("globalid"));
				}

				if (ndList.item(i).getNodeName().equals("name")) {
					infos.put("name", ndList.item(i).getFirstChild().getNodeValue());
					logger.debug("Name: " + infos.get("name"));
				}

				if (ndList.item(i).getNodeName().equals("description")) {

					String description = "";
					// An empty description element has no child, so the empty string is stored
					// instead.
					if (ndList.item(i).getFirstChild() != null) {
						description = ndList.item(i).getFirstChild().getNodeValue();
					}

					infos.put("description", description);
					logger.debug("Description: " + infos.get("description"));
				}
			}
		} catch (Exception e) {
			// Any parse or lookup failure is logged only, and the map is returned with whatever
			// keys were filled before the failure.
			logger.error("getInfo()", e);
		}

		return infos;
	}

	/**
	 * Returns Name of Zip-File
	 * @return String
	 */
	public String getZipName() {
		return getZipName(path);
	}

	/**
	 * Returns Name of Zip-File
	 * @param path
	 * @return String
	 */
	@Deprecated
	public String getZipName(String path) {

		String fn = null;
		File exportdir = new File(path);

		File[] files = exportdir.listFiles();

		// Checks each entry, so if several archives exist the one listed last wins; null means no
		// .zip or .ZIP file was found.
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".zip") | files[i].getName().endsWith(".ZIP")) {
				fn = files[i].getName();
			}
		}
		return fn;
	}

	/**
	 * Check if export-Files exist
	 * @return
	 */
	public boolean checkFiles() {
		return checkFiles(path);
	}

	/**
	 * Check if export-Files exist
	 * @param path
	 * @return
	 */
	public boolean checkFiles(String path) {
		logger.info("Checking files");
		File bundlebuild = new File(path, "bundlebuild.xml");
		File serializedjava = new File(path, "serializedjava.bin");

		// True only when both export files are present in the directory.
		return (bundlebuild.exists()) & (serializedjava.exists());
	}

	/**
	 * Remove all files inside export-directory
	 * @return boolean
	 */
	public boolean removeExportFiles() {
		return removeExportFiles(path);
	}

	/**
	 * Remove all files inside export-directory
	 * @param path
	 * @return boolean
	 */
	public boolean removeExportFiles(String path) {
		File exportdir = new File(path);

		// Check if export-directory exists, otherwise create it
		if (!exportdir.isDirectory()) {
			try {
				if (!exportdir.mkdir()) {
					return false;
				}
			} catch (Exception e) {
				logger.error("Directory for export could not be created", e);
				return false;
			}
		}

		// remove all files inside export-directory
		File[] files = exportdir.listFiles();

		for (int i = 0; i < files.length; i++) {
			// File.delete removes a directory only when it is empty, so a subdirectory that still
			// holds files makes this return false.
			if (!files[i].delete()) {
				return false;
			}
		}

		// Check if dbfiles-directory exists
		File dbfilesdir = new File(path, "dbfiles");

		// dbfiles is recreated after the sweep, since the loop above deletes it when it is empty.
		if (!dbfilesdir.isDirectory()) {
			try {
				return dbfilesdir.mkdir();
			} catch (Exception e) {
				logger.error("Directory for dbfiles could not be created", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Unzip export-files
	 * @return boolean
	 */
	public boolean unzipFiles() {

		return unzipFiles(path);
	}

	/**
	 * Unzip export-files
	 * @return boolean
	 * @param path
	 */
	public boolean unzipFiles(String path) {

		try {
			// The archive name comes from getZipName on the same directory, and the files are
			// extracted into that directory.
			ImportController.unzipFiles(path, getZipName(path), path, null);
		} catch (Exception e) {
			logger.error("unzipFiles()", e);
			return false;
		}
		return true;
	}
}
