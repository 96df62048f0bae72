/*
 * Parameterized round-trip test for multichannelling restrictions on a folder that holds a page, a
 * text file and an image. Each run sets either exclusion or disinheritance on one object, exports
 * the root folders of all four nodes, clears every restriction, optionally deletes channels,
 * reimports with overwrite and checks that the restrictions come back. setUp builds a master node
 * with a channel, a subchannel under that channel and a side channel, plus the test objects, and
 * records each object's global id. Object references are not reused across commits: reReadObjects
 * refetches every field by global id, and assertStatus, getNodeSet and the null checks all work on
 * those refreshed fields. assertStatus runs before export and again after import, with the same
 * expectations both times.
 */
package com.elbedor.contentnode.tests.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.testutils.TestFileProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test that multichannelling exclusion/disinheritance is set correctly for mc and non-mc objects
 */
@RunWith(Parameterized.class)
public class ImportMCExclusionDisinheritTest extends AbstractImportExportSandboxTest {
	/**
	 * Shared empty set, passed to clear disinheritance and used as the expected set for objects
	 * that should not be disinherited.
	 */
	private static Set<Node> emptyNodeSet = Collections.emptySet();

	/**
	 * Master node
	 */
	private Node master;

	/**
	 * Channel node under master
	 */
	private Node channel;

	/**
	 * Channel node under channel
	 */
	private Node subchannel;

	/**
	 * Channel node under master (side channel)
	 */
	private Node sidechannel;

	/**
	 * Test folder
	 */
	private Folder folder;

	/**
	 * Test template
	 */
	private Template template;

	/**
	 * Test page
	 */
	private Page page;

	/**
	 * Test file
	 */
	private File file;

	/**
	 * Test image
	 */
	private File image;

	/**
	 * On any parameter row at most one of exclude and disinherit is non-null; testImport restricts
	 * the object it names.
	 */
	private Type exclude;
	private Type disinherit;
	/**
	 * Channels the disinherited object is cut off from; null on exclude rows, where assertStatus
	 * then expects no disinheritance at all.
	 */
	private Set<Channel> disinheritChannel;
	private Set<Channel> export;
	/**
	 * Channels deleted after export and before reimport; null means nothing is deleted.
	 */
	private Set<Channel> delete;
	/**
	 * Global ids let reReadObjects look each object up again after commits and deletions, where
	 * the held references are no longer used.
	 */
	private GlobalId masterGlobalId;
	private GlobalId channelGlobalId;
	private GlobalId subchannelGlobalId;
	private GlobalId sidechannelGlobalId;
	private GlobalId folderGlobalId;
	private GlobalId pageGlobalId;
	private GlobalId fileGlobalId;
	private GlobalId imageGlobalId;

	/**
	 * Builds 40 rows: one per Type with exclusion (4), then every Type × disinherit option ×
	 * delete option (4 × 3 × 3 = 36). Every row exports all four nodes. For example, {null, page,
	 * {channel}, all four, {subchannel}} disinherits the page from channel and deletes the
	 * subchannel before reimport.
	 */
	@Parameterized.Parameters(name = "{index}: exclude {0}, disinherit {1}, channel {2}, export {3}, delete {4}")
	@SuppressWarnings("unchecked")
	public static Collection<Object[]> data() {
		Collection<Set<Channel>> deleteOptions = new ArrayList<>();
		// A null entry means no node is deleted before import.
		deleteOptions.add(null);
		deleteOptions.add(new HashSet<>(Arrays.asList(Channel.subchannel)));
		deleteOptions.add(new HashSet<>(Arrays.asList(Channel.subchannel, Channel.channel)));

		Collection<Set<Channel>> disinheritOptions = new ArrayList<>();
		disinheritOptions.add(new HashSet<>(Arrays.asList(Channel.subchannel)));
		disinheritOptions.add(new HashSet<>(Arrays.asList(Channel.channel)));
		disinheritOptions.add(new HashSet<>(Arrays.asList(Channel.subchannel, Channel.sidechannel)));

		Collection<Object[]> data = new ArrayList<>();
		// Exclusion rows have no disinheritance and no deletion.
		for (Type exclude : Type.values()) {
			data.add(new Object[] { exclude, null, null, new HashSet<>(Arrays.asList(Channel.master, Channel.channel, Channel.subchannel, Channel.sidechannel)), null });
		}

		for (Type disinherit : Type.values()) {
			for (Set<Channel> disinheritChannels : disinheritOptions) {
				for (Set<Channel> delete : deleteOptions) {
					data.add(new Object[] { null, disinherit, disinheritChannels, new HashSet<>(Arrays.asList(Channel.master, Channel.channel, Channel.subchannel, Channel.sidechannel)), delete });
				}
			}
		}

		return data;
	}

	/**
	 * Create test instance
	 * 
	 * @param exclude
	 *            object to exclude
	 * @param disinherit
	 *            object to disinherit
	 * @param disinheritChannel
	 *            set of channels to disinherit
	 * @param export
	 *            channels to export
	 * @param delete
	 *            channels to delete (before import)
	 */
	public ImportMCExclusionDisinheritTest(Type exclude, Type disinherit, Set<Channel> disinheritChannel, Set<Channel> export, Set<Channel> delete) {
		this.exclude = exclude;
		this.disinherit = disinherit;
		this.disinheritChannel = disinheritChannel;
		this.export = export;
		this.delete = delete;
	}

	/**
	 * Switches on the multichannelling feature, then builds the node tree and the objects, saving
	 * global ids for reReadObjects; the template gets no id because no check reads it again.
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();

		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);
		master = ContentNodeTestDataUtils.createNode("master", "Master", PublishTarget.NONE);
		masterGlobalId = master.getGlobalId();
		channel = ContentNodeTestDataUtils.createChannel(master, "Channel", "channel", "/", PublishTarget.NONE);
		channelGlobalId = channel.getGlobalId();
		subchannel = ContentNodeTestDataUtils.createChannel(channel, "Subchannel", "subchannel", "/", PublishTarget.NONE);
		subchannelGlobalId = subchannel.getGlobalId();
		sidechannel = ContentNodeTestDataUtils.createChannel(master, "Sidechannel", "sidechannel", "/", PublishTarget.NONE);
		sidechannelGlobalId = sidechannel.getGlobalId();
		// All test objects sit in one folder under the master's root folder, which is why
		// assertStatus expects a restriction on that folder to show on the page and both files.
		folder = ContentNodeTestDataUtils.createFolder(master.getFolder(), "Folder");
		folderGlobalId = folder.getGlobalId();
		template = ContentNodeTestDataUtils.createTemplate(folder, "Dummy Template", "Template");
		page = ContentNodeTestDataUtils.createPage(folder, template, "Page");
		pageGlobalId = page.getGlobalId();
		file = ContentNodeTestDataUtils.createFile(folder, "file.txt", "File contents".getBytes());
		fileGlobalId = file.getGlobalId();
		image = ContentNodeTestDataUtils.createFile(folder, "image.png", TestFileProvider.getTestPNG(), null);
		imageGlobalId = image.getGlobalId();
	}

	/**
	 * Test exclusion/disinheritance of objects, export, undo the restrictions, delete nodes, import again and do test again
	 * 
	 * @throws Exception
	 */
	@Test
	public void testImport() throws Exception {
		// This same current transaction is committed after each phase so that re-reading, export
		// and import see the earlier changes.
		Transaction t = TransactionManager.getCurrentTransaction();

		// exclude objects, if set
		if (exclude != null) {
			switch (exclude) {
			case folder:
				// Exclusion passes true with an empty set of disinherited nodes.
				folder.changeMultichannellingRestrictions(true, emptyNodeSet, false);
				break;
			case page:
				page.changeMultichannellingRestrictions(true, emptyNodeSet, false);
				break;
			case file:
				file.changeMultichannellingRestrictions(true, emptyNodeSet, false);
				break;
			case image:
				image.changeMultichannellingRestrictions(true, emptyNodeSet, false);
				break;
			}
		}

		// disinherit objects, if set
		if (disinherit != null) {
			switch (disinherit) {
				case folder:
					// getNodeSet turns the parameter's channel names into the current node
					// objects.
					folder.changeMultichannellingRestrictions(false, getNodeSet(disinheritChannel), false);
					break;
				case page:
					page.changeMultichannellingRestrictions(false, getNodeSet(disinheritChannel), false);
					break;
				case file:
					file.changeMultichannellingRestrictions(false, getNodeSet(disinheritChannel), false);
					break;
				case image:
					image.changeMultichannellingRestrictions(false, getNodeSet(disinheritChannel), false);
					break;
			}
		}

		// Commit, then re-read so the fetched objects carry the new restrictions; assertStatus
		// checks the starting state before anything is exported.
		t.commit(false);
		reReadObjects();
		assertStatus();

		// One Included per exported node, each built from that node's root folder; with all four
		// nodes exported and none deleted yet, the array has four entries.
		Set<Node> exportedNodes = getNodeSet(export);
		Included[] includedFolders = new Included[exportedNodes.size()];
		int i = 0;
		for (Node exportedNode : exportedNodes) {
			includedFolders[i++] = new Included(exportedNode.getFolder());
		}
		BuildInformation exportBuild = importExportHelper.exportData("Export", includedFolders);

		// undo all exclusion and disinheritence
		folder.changeMultichannellingRestrictions(false, emptyNodeSet, false);
		// Together with the folder call above, these clear exclusion and disinheritance on all
		// four objects, so the final assertStatus can only pass if the import restores them from
		// the export file.
		page.changeMultichannellingRestrictions(false, emptyNodeSet, false);
		file.changeMultichannellingRestrictions(false, emptyNodeSet, false);
		image.changeMultichannellingRestrictions(false, emptyNodeSet, false);
		t.commit(false);
		reReadObjects();

		// delete nodes
		if (delete != null) {
			// Children go before their parent: subchannel is deleted before channel, and each
			// deletion gets its own commit.
			if (delete.contains(Channel.subchannel)) {
				subchannel.delete();
				t.commit(false);
			}
			if (delete.contains(Channel.sidechannel)) {
				sidechannel.delete();
				t.commit(false);
			}
			if (delete.contains(Channel.channel)) {
				channel.delete();
				t.commit(false);
			}
			if (delete.contains(Channel.master)) {
				master.delete();
				t.commit(false);
			}

			// After re-reading, a deleted node's field is expected to be null, which the following
			// assertions check.
			reReadObjects();
			if (delete.contains(Channel.subchannel))
				assertNull("Subchannel must have been deleted", subchannel);
			else
				assertNotNull("Subchannel must not have been deleted", subchannel);
			if (delete.contains(Channel.sidechannel))
				assertNull("Sidechannel must have been deleted", sidechannel);
			else
				assertNotNull("Sidechannel must not have been deleted", sidechannel);
			if (delete.contains(Channel.channel))
				assertNull("Channel must have been deleted", channel);
			else
				assertNotNull("Channel must not have been deleted", channel);
			if (delete.contains(Channel.master))
				assertNull("Master must have been deleted", master);
			else
				assertNotNull("Master must not have been deleted", master);
		}

		// now reimport the whole thing
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(importExportHelper.outputPath, exportBuild.getFilename()));
		// Runs the import of the exported file with ImportConflictBehavior.overwrite; the commit
		// after invoke makes the imported objects visible to reReadObjects.
		Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
		theImport.invoke();
		t.commit(false);

		reReadObjects();

		// now check that all nodes exist as expected
		Set<Channel> expected = new HashSet<>(Arrays.asList(Channel.values()));

		// The expected set starts as all four nodes, loses the deleted ones and regains the
		// exported ones; since every row exports all four, the import must recreate any deleted
		// channel.
		if (delete != null) {
			expected.removeAll(delete);
		}
		if (export != null) {
			expected.addAll(export);
		}

		if (expected.contains(Channel.subchannel))
			assertNotNull("Subchannel must exist now", subchannel);
		else
			assertNull("Subchannel must not exist now", subchannel);

		if (expected.contains(Channel.sidechannel))
			assertNotNull("Sidechannel must exist now", sidechannel);
		else
			assertNull("Sidechannel must not exist now", sidechannel);

		if (expected.contains(Channel.channel))
			assertNotNull("Channel must exist now", channel);
		else
			assertNull("Channel must not exist now", channel);

		if (expected.contains(Channel.master))
			assertNotNull("Master must exist now", master);
		else
			assertNull("Master must not exist now", master);

		// Same expectations as before export, now applied to the imported objects.
		assertStatus();
	}

	/**
	 * Excluding the folder is expected to mark the page, file and image excluded too, while
	 * excluding one child affects only that child. Disinheritance follows the same rule; its
	 * expected set comes from the current node fields through getNodeSet, so a null node is left
	 * out.
	 */
	protected void assertStatus() throws NodeException {
		// check exclusion
		assertEquals("Check exclusion status of " + folder, exclude == Type.folder, folder.isExcluded());
		assertEquals("Check exclusion status of " + page, exclude == Type.page || exclude == Type.folder, page.isExcluded());
		assertEquals("Check exclusion status of " + file, exclude == Type.file || exclude == Type.folder, file.isExcluded());
		assertEquals("Check exclusion status of " + image, exclude == Type.image || exclude == Type.folder, image.isExcluded());

		// check disinheritance
		Set<Node> expectedDisinherited = emptyNodeSet;
		if (disinheritChannel != null)
			expectedDisinherited = getNodeSet(disinheritChannel);

		assertDisinheritedNodes(folder, disinherit == Type.folder ? expectedDisinherited : emptyNodeSet);
		assertDisinheritedNodes(page, disinherit == Type.page || disinherit == Type.folder ? expectedDisinherited : emptyNodeSet);
		assertDisinheritedNodes(file, disinherit == Type.file || disinherit == Type.folder ? expectedDisinherited : emptyNodeSet);
		assertDisinheritedNodes(image, disinherit == Type.image || disinherit == Type.folder ? expectedDisinherited : emptyNodeSet);
	}

	/**
	 * isEqualCollection ignores order but compares element counts, so the disinherited channels
	 * must match the expected set exactly.
	 */
	protected void assertDisinheritedNodes(Disinheritable<?> object, Set<Node> expected) throws NodeException {
		assertTrue("Disinherited nodes of " + object + " not correct: expected " + expected + ", but was " + object.getDisinheritedChannels(),
				CollectionUtils.isEqualCollection(object.getDisinheritedChannels(), expected));
	}

	/**
	 * Refetches every object by global id in the current transaction; objects that no longer exist
	 * are expected to come back null, which the deletion and existence assertions depend on.
	 */
	protected void reReadObjects() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		master = t.getObject(Node.class, masterGlobalId);
		channel = t.getObject(Node.class, channelGlobalId);
		subchannel = t.getObject(Node.class, subchannelGlobalId);
		sidechannel = t.getObject(Node.class, sidechannelGlobalId);
		folder = t.getObject(Folder.class, folderGlobalId);
		page = t.getObject(Page.class, pageGlobalId);
		file = t.getObject(File.class, fileGlobalId);
		image = t.getObject(File.class, imageGlobalId);
	}

	/**
	 * Resolves enum values to the current node fields and skips any that are null; channels itself
	 * must be non-null, which is why assertStatus checks disinheritChannel before calling.
	 */
	protected Set<Node> getNodeSet(Set<Channel> channels) {
		Set<Node> nodeSet = new HashSet<>();
		for (Channel c : channels) {
			switch (c) {
			case master:
				if (master != null) {
					nodeSet.add(master);
				}
				break;
			case channel:
				if (channel != null) {
					nodeSet.add(channel);
				}
				break;
			case subchannel:
				if (subchannel != null) {
					nodeSet.add(subchannel);
				}
				break;
			case sidechannel:
				if (sidechannel != null) {
					nodeSet.add(sidechannel);
				}
				break;
			}
		}
		return nodeSet;
	}

	/**
	 * Names the four nodes built in setUp; used in parameter sets and resolved by getNodeSet.
	 */
	protected static enum Channel {
		master, channel, subchannel, sidechannel
	}

	/**
	 * Objects that can be excluded or disinherited; folder is the parent of the other three.
	 */
	protected static enum Type {
		page, image, file, folder
	}
}
