/*
 * Runs one export/import round trip per parameter combination. It creates a node with a root
 * folder and a construct assigned to that node, exports the root folder, and then, depending on
 * the flags, removes the construct from the node, deletes the construct, deletes the node, or does
 * a mix of these. It then imports the export with overwrite conflict behavior. Finally it checks
 * that the node and the construct exist again under their global IDs, and that the construct is
 * the only one assigned to the node.
 */
package com.elbedor.contentnode.tests.export;

import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.publish.CNWorkPhase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test import when construct has been deleted before import
 */
@RunWith(value = Parameterized.class)
public class ImportConstructNodeSandboxTest extends AbstractImportExportSandboxTest {
	/**
	 * Iterated in the nested loops of data() to build every flag combination.
	 */
	public final static boolean[] BOOLEAN_VALUES = new boolean[] { true, false };

	protected boolean deleteNode;
	protected boolean deleteConstruct;
	protected boolean unassign;

	@Parameterized.Parameters(name = "{index}: delete node {0}, delete construct {1}, unassign {2}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<Object[]>();

		for (boolean deleteNode : BOOLEAN_VALUES) {
			for (boolean deleteConstruct : BOOLEAN_VALUES) {
				for (boolean unassign : BOOLEAN_VALUES) {
					// Unassigning is only combined with keeping both objects, so 3 of the 8
					// combinations are skipped and 5 remain: (T,T,F), (T,F,F), (F,T,F), (F,F,T)
					// and (F,F,F).
					if (unassign && (deleteNode || deleteConstruct)) {
						continue;
					}
					data.add(new Object[] { deleteNode, deleteConstruct, unassign });
				}
			}
		}
		return data;
	}

	public ImportConstructNodeSandboxTest(boolean deleteNode, boolean deleteConstruct, boolean unassign) {
		super();
		this.deleteNode = deleteNode;
		this.deleteConstruct = deleteConstruct;
		this.unassign = unassign;
	}

	/**
	 * Test importing a node, for which the construct has been deleted since the export estimation.
	 *
	 * @throws Exception
	 */
	@Test
	public void testImportNodeConstruct() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node node = t.createObject(Node.class);

		Folder root = t.createObject(Folder.class);
		root.setName("New testing Node");
		root.setPublishDir("/");
		node.setFolder(root);
		node.setHostname("host");
		node.setPublishDir("/Content.Node");
		node.save();
		t.commit(false);

		// Global IDs are kept because the local IDs may differ once the objects have been deleted
		// and re-imported.
		NodeObject.GlobalId nodeId = node.getGlobalId();

		Construct construct = t.createObject(Construct.class);
		construct.setKeyword("construct");
		construct.setIconName("icon.png");
		construct.getNodes().add(node);
		construct.save();
		t.commit(false);

		NodeObject.GlobalId constructId = construct.getGlobalId();

		// Objects are reloaded after the commit so the export and the later changes work on the
		// stored state.
		root = t.getObject(Folder.class, root.getId());
		node = t.getObject(Node.class, nodeId);
		construct = t.getObject(Construct.class, construct.getId());

		// export the node
		BuildInformation exportBuild = importExportHelper.exportData("Node with construct", new ExportSelection[] { new Included(root) });

		// unassign, delete construct and node if required
		if (unassign) {
			// The third argument requests an editable instance, as in the rename step of the CR
			// tests.
			construct = t.getObject(Construct.class, construct.getId(), true);
			construct.getNodes().remove(node);
			construct.save();
			// The construct is fetched again after saving so that a following delete acts on the
			// saved object.
			construct = t.getObject(Construct.class, construct.getId());
		}

		if (deleteConstruct) {
			construct.delete();
		}

		if (deleteNode) {
			node.delete();
		}
		t.commit(false);

		// import the data again
		ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, exportBuild.getFilename()));

		Import theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport",
				"Importing"));

		// The import's changes become visible to the getObject lookups below only after this
		// commit.
		theImport.invoke();
		t.commit(false);

		// assert that the construct is assigned to the node
		node = t.getObject(Node.class, nodeId);
		Assert.assertNotNull("Check the imported node", node);

		construct = t.getObject(Construct.class, constructId);
		Assert.assertNotNull("Check the imported construct", construct);

		List<Construct> constructs = node.getConstructs();
		Assert.assertTrue("Check whether construct is assigned to node", constructs.contains(construct));
		// A count of 1 shows the import neither added a duplicate construct nor kept a second
		// assignment.
		Assert.assertEquals("Check # of assigned constructs", 1, constructs.size());
	}
}
