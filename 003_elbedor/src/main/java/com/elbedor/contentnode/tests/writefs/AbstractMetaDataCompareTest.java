/*
 * Checks a publish run that writes to the filesystem against reference files and database
 * metadata. Both tests get their directories from the shared WriteFSTestContext, and its first
 * directory request starts a full publish. testFileExistance compares the reference and published
 * trees in both directions. testFileEditDate asserts that each published file's last-modified time
 * equals a timestamp looked up in the database.
 */
package com.elbedor.contentnode.tests.writefs;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AbstractMetaDataCompareTest {

	private WriteFSTestContext context;

	@Before
	public void setUp() throws Exception {
		context = WriteFSTestContext.getDefault();
	}

	@Test
	public void testFileExistance() throws NodeException {
		File pubDir = context.getWriteFSPubDirectory();
		File refDir = context.getPubReferenceDirectory();

		// Each call only checks that names in its first argument exist in the second, so the two
		// calls together require both trees to hold the same names.
		compareDirectories(refDir, pubDir);
		compareDirectories(pubDir, refDir);
	}

	/**
	 * Entries named CVS are skipped at every level of the walk, on both sides.
	 */
	private static final List IGNORE_FILES = Arrays.asList(new String[] { "CVS" });

	private void compareDirectories(File refDir, File pubDir) {
		String[] files = refDir.list();

		for (int i = 0; i < files.length; i++) {
			if (!IGNORE_FILES.contains(files[i])) {
				File refFile = new File(refDir, files[i]);
				File pubFile = new File(pubDir, files[i]);
				if (!pubFile.exists()) {
					Assert.fail("Files missing in dir: {" + pubFile.getAbsolutePath() + "} - exists here: {"
							+ refFile.getAbsolutePath() + "}");
				}
				// Recursion follows the second directory, so a reference folder whose counterpart
				// there is a plain file is not descended into.
				if (pubFile.isDirectory()) {
					compareDirectories(refFile, pubFile);
				}
			}
		}
	}

	@Test
	public void testFileEditDate() throws Exception {
		File pubDir = context.getWriteFSPubDirectory();

		comparePubDates(pubDir);
	}

	private void comparePubDates(File pubDir) throws Exception {
		String[] files = pubDir.list();
		for (int i = 0; i < files.length; i++) {
			File file = new File(pubDir, files[i]);
			if (file.isDirectory()) {
				comparePubDates(file);
			} else {
				Date date = getPublishTimestamp(file);
				// Database timestamps are whole seconds scaled to milliseconds, so this exact
				// comparison fails on any sub-second difference in the file's modification time.
				Assert.assertEquals("last modify timestamp of file is incorrect. {" + file.getAbsolutePath() + "}", date
						.getTime(), file.lastModified());
			}
		}
	}

	private Date getPublishTimestamp(File file) throws Exception {
		String fileName = file.getName();
		String pubPath = context.getWriteFSPubDirectory().getCanonicalPath();
		String folderPath = file.getParentFile().getCanonicalPath();

		if (!folderPath.startsWith(pubPath)) {
			Assert
					.fail("File is not within publish path ?! impossible !! if you ever get this message... something is VERY wrong ...");
		}
		// Makes the folder relative to the publish root, with forward slashes and a trailing
		// slash; root /x/pub and folder /x/pub/host/a/b give host/a/b/.
		folderPath = folderPath.substring(pubPath.length()).replace('\\', '/').replaceAll("^/", "") + "/";

		// check for ElbedorImage with node: .../unknownFolderID/folderID/template/Content.Node/...
		folderPath = folderPath.replaceAll("^(.*?)/GenticsImageStore/(\\d+?/){2}\\w+?/Content.Node", "$1/Content.Node");

		// remove node part from path - should be first path part (/hostname/rest..)
		String nodePath = folderPath.replaceAll("/.*", "");
		// Replaces the first two path segments with a single slash, so host/a/b/ gives /b/.
		String folderPathWithoutNode = folderPath.replaceAll("^(.*?/){2}", "/");

		NodeConfig config = NodeConfigRuntimeConfiguration.getDefault().getNodeConfig();
		Connection conn = config.getConnection("nodedb");
		// The active publish row for this path and name is tried first, and its date is returned
		// when one exists.
		PreparedStatement stmt = conn
				.prepareStatement("SELECT pdate FROM publish WHERE path = ? AND filename = ? AND active = 1");
		stmt.setString(1, folderPath);
		stmt.setString(2, fileName);

		ResultSet result = stmt.executeQuery();
		try {
			if (result.next()) {
				// The stored value is in seconds, and multiplying by 1000 gives the milliseconds
				// that Date expects.
				Date d = new Date(result.getLong(1) * 1000);
				if (result.next()) {
					Assert.fail("Statement returned more than one result. folderPath {" + folderPath + "} fileName {"
							+ fileName + "}");
				}
				return d;
			}
		} finally {
			// Both objects are closed even when Assert.fail throws inside the try block.
			stmt.close();
			result.close();
		}

		// Falls back to the content file's edit date when no active publish row matched, joining
		// through folder and node to match name, pub_dir and host.
		stmt = conn
				.prepareStatement("SELECT contentfile.edate FROM contentfile INNER JOIN folder ON contentfile.folder_id = folder.id INNER JOIN node ON folder.node_id = node.id WHERE contentfile.name = ? AND folder.pub_dir = ? AND node.host = ?");
		stmt.setString(1, fileName);
		stmt.setString(2, folderPathWithoutNode);
		stmt.setString(3, nodePath);
		result = stmt.executeQuery();

		try {
			String debug = "fileName {" + fileName + "}, folderPathWithoutNode {" + folderPathWithoutNode + "}, nodePath {"
					+ nodePath + "}";
			if (result.next()) {
				Date d = new Date(result.getLong(1) * 1000);
				if (result.next()) {
					Assert.fail("Got more than one result for " + debug);
				}
				return d;
			}
			Assert.fail("Unable to find page or file - " + debug);
		} finally {
			stmt.close();
			result.close();
		}

		// Not reached in practice, because the preceding Assert.fail throws whenever no row is
		// returned.
		return null;
	}

}
