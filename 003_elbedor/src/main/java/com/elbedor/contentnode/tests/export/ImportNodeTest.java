/*
 * Checks that node-level settings survive a round trip through export and import. Each test
 * creates a node with one setting changed and asserts it is there. It then calls
 * exportDeleteImport, which exports the node's root folder, deletes the node, imports the
 * resulting archive and reloads the node by its global id. Finally it asserts the same setting
 * again on the reloaded node. The shared helper is built once in setupOnce from the class rule's
 * context, so it exists before any test reaches exportDeleteImport.
 */
package com.elbedor.contentnode.tests.export;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.attribute;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.rest.model.PageLanguageCode;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

@GCNFeature(set = {Feature.PUB_DIR_SEGMENT, Feature.MESH_CONTENTREPOSITORY})
public class ImportNodeTest {
	
	@ClassRule
	public static DBTestContext context = new DBTestContext();

	// Shared by every test; it stays null until setupOnce has run.
	public static ContentNodeImportExportHelper importExportHelper;

	@BeforeClass
	public static void setupOnce() throws NodeException {
		importExportHelper = new ContentNodeImportExportHelper(context);
	}

	@Test
	public void testPubDirSegment() throws NodeException {
		// The node is created and changed in one Trx.supply call, so the returned node already
		// carries pubDirSegment set to true.
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> n.setPubDirSegment(true)));

		Trx.consume(n -> {
			// The root folder's publish dir is set too, because the export in exportDeleteImport
			// covers the root folder and this value must come back with it.
			ContentNodeTestDataUtils.update(n.getFolder(), f -> f.setPublishDir("abc"));
		}, node);

		Trx.consume(n -> {
			assertThat(n).as("Node before export").has(attribute("pubDirSegment", true));
			assertThat(n.getFolder()).as("Root folder before export").has(attribute("publishDir", "abc"));
		}, node);

		// The node is replaced by the reloaded one, because the earlier reference belongs to the
		// node that exportDeleteImport deleted.
		node = exportDeleteImport(node);

		Trx.consume(n -> {
			assertThat(n).as("Node after import").has(attribute("pubDirSegment", true));
			assertThat(n.getFolder()).as("Root folder after import").has(attribute("publishDir", "abc"));
		}, node);
	}

	@Test
	public void testMeshPreviewUrl() throws NodeException {
		String previewUrl = "previewUrl";
		// The node is built in the same create-then-update way as in testPubDirSegment, with only
		// the Mesh preview URL changed.
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> n.setMeshPreviewUrl(previewUrl)));

		Trx.consume(n -> {
			assertThat(n).as("Node before export").has(attribute("meshPreviewUrl", previewUrl));
		}, node);

		node = exportDeleteImport(node);

		Trx.consume(n -> {
			assertThat(n).as("Node after import").has(attribute("meshPreviewUrl", previewUrl));
		}, node);
	}

	@Test
	public void testInsecurePreviewUrl() throws NodeException {
		boolean insecurePreviewUrl = true;
		// Only the insecure preview URL flag differs from a fresh node, so a true value after
		// import can only have come from the archive.
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> n.setInsecurePreviewUrl(insecurePreviewUrl)));

		Trx.consume(n -> {
			assertThat(n).as("Node before export").has(attribute("insecurePreviewUrl", insecurePreviewUrl));
		}, node);

		node = exportDeleteImport(node);

		Trx.consume(n -> {
			assertThat(n).as("Node after import").has(attribute("insecurePreviewUrl", insecurePreviewUrl));
		}, node);
	}

	@Test
	public void testOmitPageExtension() throws NodeException {
		boolean omitPageExtension = true;
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> n.setOmitPageExtension(omitPageExtension)));

		Trx.consume(n -> {
			assertThat(n).as("Node before export").has(attribute("omitPageExtension", omitPageExtension));
		}, node);

		node = exportDeleteImport(node);

		Trx.consume(n -> {
			assertThat(n).as("Node after import").has(attribute("omitPageExtension", omitPageExtension));
		}, node);
	}

	@Test
	public void testPageLanguageCode() throws NodeException {
		// PATH is one value of the PageLanguageCode enum; the import must restore this exact enum
		// value on the node.
		PageLanguageCode pageLanguageCode = PageLanguageCode.PATH;
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.createNode(), n -> n.setPageLanguageCode(pageLanguageCode)));

		Trx.consume(n -> {
			assertThat(n).as("Node before export").has(attribute("pageLanguageCode", pageLanguageCode));
		}, node);

		node = exportDeleteImport(node);

		Trx.consume(n -> {
			assertThat(n).as("Node after import").has(attribute("pageLanguageCode", pageLanguageCode));
		}, node);
	}

	/**
	 * Export, delete and import the given node
	 * @param node node
	 * @return reloaded node
	 * @throws NodeException
	 */
	protected Node exportDeleteImport(Node node) throws NodeException {
		// The global id is read before deletion, because it is the key the final lookup uses once
		// the node object itself has been deleted.
		NodeObject.GlobalId globalNodeId = Trx.execute(NodeObject::getGlobalId, node);
		Folder folder = Trx.execute(Node::getFolder, node);
		// Only the root folder is passed to Included, and the returned build's filename is used
		// later to find the archive under the helper's outputPath.
		BuildInformation exportBuild = Trx.execute(f -> importExportHelper.exportData("Export the Node and its Folder",
				new Included(f)), folder);

		Trx.consume(n -> {
			// The node is deleted before importing, so the import has to recreate it rather than
			// find it still present.
			n.delete(true);
		}, node);

		Trx.operate(() -> {
			// The exported archive is registered as a new import, and its id is handed to the
			// Import below.
			ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));
			// The import is run with the ignore conflict behavior; the other constructor arguments
			// are passed as shown.
			Import theImport = new Import(info.getId(), 2, false, ImportConflictBehavior.ignore, new CNWorkPhase(null, "rootimport", "Importing"));
			theImport.invoke();
		});

		// The node is looked up again by the global id captured before deletion, inside a new
		// Trx.supply call.
		return Trx.supply(t -> t.getObject(Node.class, globalNodeId));
	}
}
