/*
 * Checks that a folder's publish directory survives an export/import round trip when the node's
 * pub dir segment setting differs between export time and import time. setupOnce builds one shared
 * node with empty publish directories, and setup empties its root folder before each run.
 * testImport sets the node's setting for export, then creates and exports a folder with publish
 * dir "test" and deletes it. It then sets the node's setting for import, imports the data and
 * reads the folder back by its global id.
 */
package com.elbedor.contentnode.tests.pubdirsegment;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test for export and import of folders with and without the pubdir segment feature
 */
@RunWith(Parameterized.class)
@GCNFeature(set = Feature.PUB_DIR_SEGMENT)
public class PubDirSegmentImportTest {

	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Import/export helper
	 */
	public static ContentNodeImportExportHelper importExportHelper;

	/**
	 * Node
	 */
	private static Node node;

	/**
	 * Export feature
	 */
	@Parameter(0)
	public boolean exportFeature;

	/**
	 * Import feature
	 */
	@Parameter(1)
	public boolean importFeature;

	/**
	 * Test parameters
	 * 
	 * @return parameters
	 */
	@Parameters(name = "{index}: exportFeature {0}, importFeature {1}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		// Nested loops give all four (exportFeature, importFeature) pairs: (true,true),
		// (true,false), (false,true), (false,false).
		for (boolean exportFeature : Arrays.asList(true, false)) {
			for (boolean importFeature : Arrays.asList(true, false)) {
				data.add(new Object[] { exportFeature, importFeature });
			}
		}
		return data;
	}

	/**
	 * Setup once
	 * 
	 * @throws NodeException
	 */
	@BeforeClass
	public static void setupOnce() throws NodeException {
		importExportHelper = new ContentNodeImportExportHelper(testContext);

		// Node and root folder publish directories are emptied so the imported folder's own
		// publish dir is the only path part being checked.
		node = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> {
			n.setPublishDir("");
			n.setBinaryPublishDir("");
			n.getFolder().setPublishDir("");
			n.setHostname("node");
		}));
	}

	/**
	 * Delete all child folders of the node's root folder
	 * 
	 * @throws NodeException
	 */
	@Before
	public void setup() throws NodeException {
		// The node is static and shared by all parameter runs, so folders created by an earlier
		// run are removed first.
		Trx.operate(t -> {
			for (Folder f : node.getFolder().getChildFolders()) {
				t.getObject(f, true).delete(true);
			}
		});
	}
	/**
	 * Test importing a folder
	 * 
	 * @throws NodeException
	 */
	@Test
	public void testImport() throws NodeException {
		// The updated node is reassigned so later calls see the node with the export-time setting.
		node = Trx.supply(() -> ContentNodeTestDataUtils.update(node, n -> n.setPubDirSegment(exportFeature)));

		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.update(
			ContentNodeTestDataUtils.createFolder(node.getFolder(), "Testfolder"), f -> f.setPublishDir("test")));
		// The global id is kept because the folder object is deleted before import, and the id
		// then finds the re-imported folder.
		NodeObject.GlobalId folderId = Trx.supply(() -> folder.getGlobalId());
		BuildInformation info = Trx.supply(() -> importExportHelper.exportData("Folder", new Included(folder)));
		Trx.operate(t -> t.getObject(folder, true).delete(true));

		node = Trx.supply(() -> ContentNodeTestDataUtils.update(node, n -> n.setPubDirSegment(importFeature)));

		Trx.operate(() -> importExportHelper.importData(info));

		String importedPubDir = Trx.supply(t -> t.getObject(Folder.class, folderId).getPublishDir());
		// The assertion fixes the result by the import setting only: with the feature on, "test"
		// stays as is; with it off, it becomes "/test/", whatever the export setting was.
		String expected = importFeature ? "test" : "/test/";
		assertThat(importedPubDir).as("Imported pubdir").isEqualTo(expected);
	}
}
