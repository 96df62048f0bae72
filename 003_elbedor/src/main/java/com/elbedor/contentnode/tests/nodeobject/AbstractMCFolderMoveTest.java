package com.elbedor.contentnode.tests.nodeobject;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.ContentMap;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.ExportSelection;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.Disinheritable;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.datasource.CNWriteableDatasource;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public abstract class AbstractMCFolderMoveTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node master;
	private static Node channel;
	private static Node subChannel;
	private static Node sideChannel;
	private static Node otherNode;
	private static Node otherChannel;

	public enum Channel {
		MASTER,
		CHANNEL,
		SUBCHANNEL,
		SIDECHANNEL,
		OTHERMASTER,
		OTHERCHANNEL;

		/**
		 * True when this node lies below the given node in its channel tree. MASTER has CHANNEL,
		 * SUBCHANNEL and SIDECHANNEL; CHANNEL has only SUBCHANNEL; OTHERMASTER has OTHERCHANNEL.
		 * No value is a channel of itself, and the leaf channels have no channels.
		 */
		public boolean channelOf(Channel master) {
			switch (master) {
			case MASTER:
				return this != MASTER && this != OTHERMASTER && this != OTHERCHANNEL;
			case CHANNEL:
				return this == SUBCHANNEL;
			case OTHERMASTER:
				return this == OTHERCHANNEL;
			default:
				return false;
			}
		}
	}

	public enum LocalizedObject {
		SELF,
		FOLDER,
		PAGE,
		FILE,
		NONE;
	}

	public enum LocalizationPosition {
		FOLDER,
		SUBFOLDER
	}

	private Channel source;
	private Channel target;
	private LocalizedObject localized;
	private LocalizationPosition pos;
	private Channel locchannel;
	private Channel disinheritedChannel;

	private Folder movedFolder;
	private Folder subfolder;
	private Folder subSubFolder;
	private Page page1;
	private Page page2;
	private File file1;
	private File file2;

	/**
	 * Rows for both localization positions. With target OTHERMASTER and no disinherited channel
	 * this is 20 + 12 = 32 rows.
	 */
	public static Collection<Object[]> data(Channel target, Channel disinheritChannel) {
		Collection<Object[]> data = new ArrayList<>();

		for (LocalizationPosition pos : LocalizationPosition.values()) {
			data.addAll(data(target, disinheritChannel, pos));
		}

		return data;
	}

	/**
	 * Builds the parameter rows as {source, target, localized, pos, locchannel, disinherited}, the
	 * constructor's argument order. Sources in the other structure or equal to the target are
	 * skipped, and a localization must sit in a channel of the source. Example: target
	 * OTHERMASTER, no disinherited channel, pos FOLDER gives 13 rows for MASTER (4 kinds times 3
	 * channels, plus NONE), 5 for CHANNEL and 1 each for SUBCHANNEL and SIDECHANNEL, so 20 rows.
	 */
	public static Collection<Object[]> data(Channel target, Channel disinheritChannel,
			LocalizationPosition pos) {
		List<Channel> otherStructure = Arrays.asList(Channel.OTHERMASTER, Channel.OTHERCHANNEL);

		Collection<Object[]> data = new ArrayList<>();

		for (Channel source : Channel.values()) {
			// don't move anything from target
			// don't move anything from the other structure
			if (otherStructure.contains(source) || source == target) {
				continue;
			}

			for (LocalizedObject localized : LocalizedObject.values()) {
				// The moved folder itself has only one position, so SELF combined with SUBFOLDER
				// would repeat the FOLDER rows.
				if (localized == LocalizedObject.SELF && pos != LocalizationPosition.FOLDER) {
					continue;
				}

				for (Channel locchannel : Channel.values()) {
					// don't localize in the other structure
					if (otherStructure.contains(locchannel)) {
						continue;
					}

					// without localization, a single combination is sufficient
					if (localized == LocalizedObject.NONE && (locchannel != source || pos != LocalizationPosition.FOLDER)) {
						continue;
					}

					if (localized != LocalizedObject.NONE && !locchannel.channelOf(source)) {
						continue;
					}

					// A disinherited variant is added next to the plain row only when the
					// disinherited channel sits below the source and is not the channel holding
					// the localization.
					boolean canDisinherit = disinheritChannel != null && disinheritChannel.channelOf(source) && locchannel != disinheritChannel;

					if (canDisinherit) {
						data.add(new Object[] {source, target, localized, pos, locchannel, disinheritChannel});
					}
					data.add(new Object[] {source, target, localized, pos, locchannel, null});
				}
			}
		}
		return data;
	}

	public AbstractMCFolderMoveTest(Channel source, Channel target, LocalizedObject localized,
			LocalizationPosition pos, Channel locchannel, Channel disinherited) {
		this.source = source;
		this.target = target;
		this.localized = localized;
		this.pos = pos;
		this.locchannel = locchannel;
		this.disinheritedChannel = disinherited;
	}

	@BeforeClass
	public static void beforeClass() throws Exception {
		NodePreferences prefs = testContext.getContext().getNodeConfig().getDefaultPreferences();
		// Multichannelling must be enabled before the channels are created below.
		prefs.setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);

		// create the nodes
		master = ContentNodeTestDataUtils.createNode("master", "Master Node", ContentNodeTestDataUtils.PublishTarget.BOTH);
		channel = ContentNodeTestDataUtils.createChannel(master, "Channel", "channel", "/Content.Node", ContentNodeTestDataUtils.PublishTarget.BOTH);
		subChannel = ContentNodeTestDataUtils.createChannel(channel, "Subchannel", "subchannel", "/Content.Node", ContentNodeTestDataUtils.PublishTarget.BOTH);
		sideChannel = ContentNodeTestDataUtils.createChannel(master, "Side Channel", "sidechannel", "/Content.Node", ContentNodeTestDataUtils.PublishTarget.BOTH);
		otherNode = ContentNodeTestDataUtils.createNode("node", "Other Node", ContentNodeTestDataUtils.PublishTarget.BOTH);
		otherChannel = ContentNodeTestDataUtils.createChannel(otherNode, "Other Channel", "otherchannel", "/Content.Node", ContentNodeTestDataUtils.PublishTarget.BOTH);
	}

	@Before
	public void setup() throws Exception {
		// initialize transaction and context
		testContext.getContext().startTransaction();

		// Cleanup database
		DBUtils.executeUpdate("DELETE FROM page", null);
		DBUtils.executeUpdate("DELETE FROM template", null);
		DBUtils.executeUpdate("DELETE FROM content", null);
		DBUtils.executeUpdate("DELETE FROM contentfile", null);
		DBUtils.executeUpdate("DELETE FROM node WHERE id NOT IN (?, ?, ?, ?, ?, ?)",
				new Object[] {master.getId(), channel.getId(), subChannel.getId(), sideChannel.getId(),
						otherNode.getId(), otherChannel.getId()});
		DBUtils.executeUpdate("DELETE FROM folder WHERE id NOT IN (?, ?, ?, ?, ?, ?)",
				new Object[] {master.getFolder().getId(), channel.getFolder().getId(), subChannel.getFolder().getId(),
						sideChannel.getFolder().getId(), otherNode.getFolder().getId(), otherChannel.getFolder().getId()});
		DBUtils.executeUpdate("DELETE FROM logcmd", null);
		DBUtils.executeUpdate("DELETE FROM dirtqueue", null);
		DBUtils.executeUpdate("DELETE FROM publishqueue", null);
		// Cached instances of the deleted rows must not survive into this row.
		testContext.getContext().clearNodeObjectCache();

		// create dummy data
		Node sourceChannel = getNode(source);
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a global template
		Template template = t.createObject(Template.class);
		template.setSource("bla");
		// The template is linked to the master root folder, so pages in every structure below can
		// use it.
		template.addFolder(master.getFolder());
		template.save();
		t.commit(false);

		movedFolder = ContentNodeTestDataUtils.createFolder(master.getFolder(), "Moved Folder", sourceChannel);
		subfolder = ContentNodeTestDataUtils.createFolder(movedFolder, "Subfolder", sourceChannel);
		subSubFolder = ContentNodeTestDataUtils.createFolder(subfolder, "SubSubfolder", sourceChannel);

		// The restriction is set before pages and files are created. assertRestrictions(true)
		// later expects them to carry the same single disinherited channel.
		if (disinheritedChannel != null) {
			Set<Node> disinherited = new HashSet<>();
			disinherited.add(getNode(disinheritedChannel));
			movedFolder.changeMultichannellingRestrictions(false, disinherited, true);
		}

		page1 = ContentNodeTestDataUtils.createPage(movedFolder, template, "Page1", sourceChannel);
		t.getObject(Page.class, page1.getId(), true).publish();
		t.commit(false);
		page2 = ContentNodeTestDataUtils.createPage(subfolder, template, "Page2", sourceChannel);
		t.getObject(Page.class, page2.getId(), true).publish();
		t.commit(false);
		file1 = ContentNodeTestDataUtils.createFile(movedFolder, "file1.bin", new byte[] {1, 2, 3}, sourceChannel);
		file2 = ContentNodeTestDataUtils.createFile(subfolder, "file2.bin", new byte[] {4, 5, 6}, sourceChannel);

		// When localized is NONE this is the source node and is not used below.
		Node localizationNode = getNode(locchannel);

		switch (localized) {
		case SELF:
			ContentNodeTestDataUtils.localize(movedFolder, localizationNode);
			break;

		case FOLDER:
			switch (pos) {
			case FOLDER:
				ContentNodeTestDataUtils.localize(subfolder, localizationNode);
				break;
			case SUBFOLDER:
				ContentNodeTestDataUtils.localize(subSubFolder, localizationNode);
				break;
			}
			break;

		case PAGE:
			switch (pos) {
			case FOLDER:
				t.getObject(Page.class, ContentNodeTestDataUtils.localize(page1, localizationNode).getId(), true).publish();
				t.commit(false);
				break;
			case SUBFOLDER:
				t.getObject(Page.class, ContentNodeTestDataUtils.localize(page2, localizationNode).getId(), true).publish();
				t.commit(false);
				break;
			}
			break;

		case FILE:
			switch (pos) {
			case FOLDER:
				ContentNodeTestDataUtils.localize(file1, localizationNode);
				break;
			case SUBFOLDER:
				ContentNodeTestDataUtils.localize(file2, localizationNode);
				break;
			}
			break;
		}

		// get fresh objects
		refreshObjectInstances();

		// publish the folder and check the structure
		testContext.publish(false);
		assertObjectsCR();
	}

	@After
	public void tearDown() throws Exception {
		// Commits the transaction that setup started.
		TransactionManager.getCurrentTransaction().commit();
		testContext.getContext().clearNodeObjectCache();
	}

	@AfterClass
	public static void afterClass() throws Exception {
		// Releases the datasources that getContentObject opened for the repositories.
		PortalConnectorFactory.destroy();
	}

	/**
	 * Test moving a folder
	 */
	@Test
	public void testMove() throws Exception {
		// stop dirt queue worker, so that we can check the queue
		testContext.getContext().stopDirtQueueWorker();

		Transaction t = TransactionManager.getCurrentTransaction();
		Folder toMove = t.getObject(Folder.class, movedFolder.getId(), true);
		Node sourceChannel = getNode(source);
		Node targetChannel = getNode(target);
		Node localizationChannel = getNode(locchannel);
		int targetChannelId = ObjectTransformer.getInt(targetChannel.getId(), 0);
		// The move must fail when some object has a localized copy in a channel that does not list
		// the target among its master nodes. For example, a page localized in SIDECHANNEL blocks a
		// move to OTHERMASTER.
		boolean expectFailure = localized != LocalizedObject.NONE && !localizationChannel.getMasterNodes().contains(targetChannel);

		try {
			// Taken before the move so that wasMoved can compare old and new channels per object.
			Map<NodeObject, Node> channelInfo = getChannelInfo();

			if (disinheritedChannel != null) {
				assertRestrictions(true);
			}

			OpResult result = toMove.move(targetChannel.getFolder(), targetChannelId);
			t.commit(false);

			if (expectFailure) {
				assertEquals("Check result", OpResult.Status.FAILURE, result.getStatus());
			} else {
				assertEquals("Check result", OpResult.Status.OK, result.getStatus());
				assertFolderMoved(targetChannel, channelInfo);
				assertLocalizedNotMoved(targetChannel);
				// The restriction survives the move only when the disinherited channel is a
				// channel of the target, is not the target itself, and the target is not one of
				// its channels. Otherwise every object must end up without restrictions.
				assertRestrictions(disinheritedChannel != null && disinheritedChannel != target && !target.channelOf(disinheritedChannel) && disinheritedChannel.channelOf(target));

				Map<NodeObject, Node> newChannelInfo = getChannelInfo();

				// re-start dirt queue worker
				testContext.waitForDirtqueueWorker();

				List<Folder> folders = Arrays.asList(movedFolder, subfolder, subSubFolder);
				List<Page> pages = Arrays.asList(page1, page2);
				List<File> files = Arrays.asList(file1, file2);

				// check whether folder was removed from and added to the
				// structures
				for (Node checkedNode : Arrays.asList(master, channel, subChannel, sideChannel, otherNode, otherChannel)) {
					boolean containedBeforeMove = checkedNode.equals(sourceChannel) || checkedNode.isChannelOf(sourceChannel);
					boolean containedAfterMove = checkedNode.equals(targetChannel) || checkedNode.isChannelOf(targetChannel);

					// check whether the folder was added to the dirt queue for the
					// channelnode, when he was moved to a channel
					List<Integer> dirtedFolderIds = PublishQueue.getDirtedObjectIds(Folder.class, false, checkedNode);
					List<Integer> dirtedPageIds = PublishQueue.getDirtedObjectIds(Page.class, false, checkedNode);
					List<Integer> dirtedFileIds = PublishQueue.getDirtedObjectIds(File.class, false, checkedNode);
					String dirtMessage = "be dirted for " + checkedNode.getFolder().getName();
					for (Folder folder : folders) {
						// A node must get the object dirted only if it belongs to the target
						// structure and the object's channel changed. A node that holds its own
						// localized copy must not, because that copy is not moved.
						assertIdContained(dirtMessage, folder, dirtedFolderIds, containedAfterMove && wasMoved(channelInfo, newChannelInfo, folder) && !isLocalized(folder, checkedNode));
					}

					for (Page page : pages) {
						assertIdContained(dirtMessage, page, dirtedPageIds, containedAfterMove && wasMoved(channelInfo, newChannelInfo, page) && !isLocalized(page, checkedNode));
					}

					for (File file : files) {
						// Files are only checked for being dirted when expected; a missing
						// expectation is not asserted as absence.
						if (containedAfterMove && wasMoved(channelInfo, newChannelInfo, file) && !isLocalized((ContentFile) file, checkedNode)) {
							assertIdContained(dirtMessage, file, dirtedFileIds, true);
						}
					}

					// check whether the folder was added to the dirt queue as
					// being
					// removed from the channel node, if it is removed from that
					// channel
					List<Integer> removedFolderIds = PublishQueue.getRemovedObjectIds(Folder.class, false, checkedNode);
					List<Integer> removedPageIds = PublishQueue.getRemovedObjectIds(Page.class, false, checkedNode);
					List<Integer> removedFileIds = PublishQueue.getRemovedObjectIds(File.class, false, checkedNode);
					String removeMessage = "be removed from " + checkedNode.getFolder().getName();
					for (Folder folder : folders) {
						// Removal is expected exactly for nodes that saw the structure before the
						// move and no longer do after it.
						assertIdContained(removeMessage, folder, removedFolderIds, containedBeforeMove && !containedAfterMove);
					}

					for (Page page : pages) {
						assertIdContained(removeMessage, page, removedPageIds, containedBeforeMove && !containedAfterMove);
					}

					for (File file : files) {
						assertIdContained(removeMessage, file, removedFileIds, containedBeforeMove && !containedAfterMove);
					}
				}

				for (Folder folder : folders) {
					// only folders really moved to a different structure get
					// logged
					if (wasMoved(channelInfo, newChannelInfo, folder)) {
						// Folder entries use the master of the target's root folder as the second
						// id, while page and file entries use the target channel id.
						assertLogCmdEntry(387, 10002, ObjectTransformer.getInt(folder.getId(), 0), ObjectTransformer.getInt(targetChannel.getFolder().getMaster().getId(), 0));
					}
				}

				for (Page page : pages) {
					// only pages really moved to a different structure get
					// logged
					if (wasMoved(channelInfo, newChannelInfo, page)) {
						assertLogCmdEntry(387, 10007, ObjectTransformer.getInt(page.getId(), 0), targetChannelId);
					}
				}

				for (File file : files) {
					// only files really moved to a different structure get
					// logged
					if (wasMoved(channelInfo, newChannelInfo, file)) {
						assertLogCmdEntry(387, 10008, ObjectTransformer.getInt(file.getId(), 0), targetChannelId);
					}
				}

				// publish and check the objects in the content repositories
				testContext.publish(false);
				assertObjectsCR();
			}
		} finally {
			t.commit(false);
		}
	}

	/**
	 * Test importing the moved folder into the source channel
	 * @throws Exception
	 */
	@Test
	public void testImport() throws Exception {
		ContentNodeImportExportHelper importHelper = new ContentNodeImportExportHelper(testContext);

		// stop dirt queue worker, so that we can check the queue
		testContext.getContext().stopDirtQueueWorker();

		Transaction t = TransactionManager.getCurrentTransaction();
		Folder toMove = t.getObject(Folder.class, movedFolder.getId(), true);
		Node sourceChannel = getNode(source);
		Node targetChannel = getNode(target);
		Node localizationChannel = getNode(locchannel);
		int targetChannelId = ObjectTransformer.getInt(targetChannel.getId(), 0);
		boolean expectFailure = localized != LocalizedObject.NONE && !localizationChannel.getMasterNodes().contains(targetChannel);

		try {
			// export everything into an export file
			BuildInformation exportBuild = importHelper.exportData("Export everything",
					new ExportSelection[] {new Included(master.getFolder()), new Included(channel.getFolder()),
					new Included(subChannel.getFolder()), new Included(sideChannel.getFolder()),
					new Included(otherNode.getFolder()), new Included(otherChannel.getFolder())});

			Map<NodeObject, Node> channelInfo = getChannelInfo();

			OpResult result = toMove.move(targetChannel.getFolder(), targetChannelId);
			t.commit(false);
			if (expectFailure) {
				assertEquals("Check result", OpResult.Status.FAILURE, result.getStatus());
			} else {
				assertEquals("Check result", OpResult.Status.OK, result.getStatus());
				assertFolderMoved(targetChannel, channelInfo);
				assertLocalizedNotMoved(targetChannel);

				// now import the export file into the master node
				ImportInformation info = importHelper.addNewImport(new java.io.File(importHelper.outputPath, exportBuild.getFilename()));
				Import theImport = new Import(info.getId(), -1, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

				// The import is expected to throw only when the folder was moved into the very
				// channel that is disinherited. Every other combination must import back into the
				// source structure.
				expectFailure = target == disinheritedChannel;
				try {
					theImport.invoke();
					t.commit(false);
					assertFalse("Import should fail", expectFailure);
				} catch (NodeException e) {
					assertTrue("Import should succeed", expectFailure);
				}

				// clear info of moved folder, since in case of success it will
				// have been moved into the source structure
				channelInfo.clear();

				// assert that everything is moved back into the source
				// structure
				assertFolderMoved(sourceChannel, channelInfo);
				assertLocalizedNotMoved(targetChannel);
			}
		} finally {
			t.commit(false);
		}
	}

	/**
	 * Check whether the given object is localized in the channel
	 * @param object object
	 * @param channel channel node
	 * @return true if the object was localized in the channel, false if not
	 * @throws NodeException
	 */
	protected boolean isLocalized(LocalizableNodeObject<? extends NodeObject> object, Node channel) throws NodeException {
		// A null variant or the object itself means no localized copy exists in that channel.
		NodeObject variant = MultichannellingFactory.getChannelVariant(object, channel);
		if (variant == null) {
			return false;
		}

		return !object.equals(variant);
	}

	/**
	 * Assert that the id of the object is either contained in or missing from the given list.
	 * @param object object
	 * @param ids list of ids
	 * @param expected flag for assertion
	 */
	protected void assertIdContained(String message, NodeObject object, List<Integer> ids, boolean expected) throws Exception {
		int id = ObjectTransformer.getInt(object.getId(), 0);

		if (expected) {
			assertTrue(object + " should " + message, ids.contains(id));
		} else {
			assertFalse(object + " should not " + message, ids.contains(id));
		}
	}

	/**
	 * Get a map of all objects and their current channels
	 * @return map
	 * @throws NodeException
	 */
	protected Map<NodeObject, Node> getChannelInfo() throws NodeException {
		// A null channel means the object belongs to its master node.
		Map<NodeObject, Node> channelInfo = new HashMap<>();

		channelInfo.put(movedFolder, movedFolder.getChannel());
		channelInfo.put(subfolder, subfolder.getChannel());
		channelInfo.put(subSubFolder, subSubFolder.getChannel());
		channelInfo.put(page1, page1.getChannel());
		channelInfo.put(page2, page2.getChannel());
		channelInfo.put(file1, file1.getChannel());
		channelInfo.put(file2, file2.getChannel());

		return channelInfo;
	}

	/**
	 * Get a map of all objects and booleans, which are true if the objects are localized, false if not.
	 * @return map
	 */
	protected Map<NodeObject, Boolean> getLocalizationInfo() {
		Map<NodeObject, Boolean> localizationInfo = new HashMap<>();

		localizationInfo.put(movedFolder, localized == LocalizedObject.SELF);
		boolean isLocalized = localized == LocalizedObject.FOLDER && source == locchannel;
		localizationInfo.put(subfolder, isLocalized && pos == LocalizationPosition.FOLDER);
		localizationInfo.put(subSubFolder, isLocalized && pos == LocalizationPosition.SUBFOLDER);

		isLocalized = localized == LocalizedObject.PAGE && source == locchannel;
		localizationInfo.put(page1, isLocalized && pos == LocalizationPosition.FOLDER);
		localizationInfo.put(page2, isLocalized && pos == LocalizationPosition.SUBFOLDER);

		isLocalized = localized == LocalizedObject.FILE && source == locchannel;
		localizationInfo.put(file1, isLocalized && pos == LocalizationPosition.FOLDER);
		localizationInfo.put(file2, isLocalized && pos == LocalizationPosition.SUBFOLDER);

		return localizationInfo;
	}

	/**
	 * Check whether the object was moved between structures, when comparing the given channel-information
	 * @param oldChannelInfo channel-information as gathered before performing the tested action
	 * @param currentChannelInfo current channel-information
	 * @param object tested object
	 * @return true if the object was moved between structures, false if not
	 */
	protected boolean wasMoved(Map<NodeObject, Node> oldChannelInfo, Map<NodeObject, Node> currentChannelInfo, NodeObject object) {
		// A null channel on either side counts as moved, so objects that sit in a master (channel
		// null before and after) are always treated as moved.
		if (oldChannelInfo.get(object) == null || currentChannelInfo.get(object) == null) {
			return true;
		} else {
			return !oldChannelInfo.get(object).equals(currentChannelInfo.get(object));
		}
	}

	/**
	 * Assert that the folder structure was moved to the given structure (and is removed from any other structure)
	 * @param targetNode expected target structure
	 * @param channelInfo map of channel-information as taken before the move
	 * @throws Exception
	 */
	protected void assertFolderMoved(Node targetNode, Map<NodeObject, Node> channelInfo) throws Exception {
		// Reloaded first, because the move changed node and channel of the cached instances.
		refreshObjectInstances();

		// assert that the moved folder was placed in the given structure
		List<Folder> folders = targetNode.getFolder().getChildFolders();
		assertTrue("Folder must have been moved to " + targetNode.getMaster(), folders.contains(movedFolder));

		// assert the correct node/channel for all objects
		assertNode(movedFolder, targetNode.getMaster(), getExpectedTargetChannel(targetNode, null));
		assertNode(subfolder, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(subfolder)));
		assertNode(subSubFolder, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(subSubFolder)));
		assertNode(page1, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(page1)));
		assertNode(page2, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(page2)));
		assertNode(file1, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(file1)));
		assertNode(file2, targetNode.getMaster(), getExpectedTargetChannel(targetNode, channelInfo.get(file2)));
	}

	/**
	 * Test that the objects that are localized in the selected master/channel have not been moved
	 * @param masterNode master, which is now supposed to hold the moved objects
	 * @throws Exception
	 */
	protected void assertLocalizedNotMoved(Node masterNode) throws Exception {
		// Nothing is localized, so there is no copy to check.
		if (localized == LocalizedObject.NONE) {
			return;
		}

		// The localized copy must keep its channel but hang below the master of the new structure.
		if (masterNode.isChannel()) {
			masterNode = masterNode.getMaster();
		}

		Node expectedChannel = getNode(locchannel);

		NodeObject localizedObject;
		// Loaded inside the localization channel, so getObject returns the localized variant
		// instead of the master object.
		try (ChannelTrx trx = new ChannelTrx(expectedChannel)) {
			Transaction t = TransactionManager.getCurrentTransaction();
			boolean localizedInFolder = pos == LocalizationPosition.FOLDER;
			switch (localized) {
			case SELF:
				localizedObject = t.getObject(movedFolder);
				break;
			case FOLDER:
				localizedObject = t.getObject(localizedInFolder ? subfolder : subSubFolder);
				break;
			case PAGE:
				localizedObject = t.getObject(localizedInFolder ? page1 : page2);
				break;
			case FILE:
				localizedObject = t.getObject(localizedInFolder ? file1 : file2);
				break;
			default:
				localizedObject = null;
			}
		}

		switch (localized) {
		case SELF:
			assertNode((Folder) localizedObject, masterNode, expectedChannel);
			break;
		case FOLDER:
			assertNode((Folder) localizedObject, masterNode, expectedChannel);
			break;
		case PAGE:
			assertNode((Page) localizedObject, masterNode, expectedChannel);
			break;
		case FILE:
			assertNode((ContentFile) localizedObject, masterNode, expectedChannel);
			break;
		}
	}

	/**
	 * Assert that the restrictions have been set/removed
	 * @param shouldBeDisinherited true for setting, false for removing
	 * @throws NodeException
	 */
	protected void assertRestrictions(boolean shouldBeDisinherited) throws NodeException {
		List<Disinheritable<? extends NodeObject>> allObjects = Arrays.<Disinheritable<? extends NodeObject>> asList(movedFolder, subfolder, subSubFolder, page1, page2, file1, file2);
		if (shouldBeDisinherited) {
			for (Disinheritable<? extends NodeObject> obj : allObjects) {
				assertThat(obj.getDisinheritedChannels()).as("Object must be disinherited in " + disinheritedChannel.name()).containsExactly(getNode(disinheritedChannel));
			}
		} else {
			for (Disinheritable<? extends NodeObject> obj : allObjects) {
				assertThat(obj.getDisinheritedChannels()).as("Object must not be disinherited in any channel").isEmpty();
			}
		}
	}

	/**
	 * Check the expected target channel, depending on target node
	 * @param targetNode target master/channel
	 * @param oldChannel old channel of the moved object
	 * @return expected channel
	 * @throws NodeException
	 */
	protected Node getExpectedTargetChannel(Node targetNode, Node oldChannel) throws NodeException {
		// Moved objects take the target as their channel when the target is a channel, and no
		// channel when it is a master. The old channel is ignored here.
		return targetNode.isChannel() ? targetNode : null;
	}

	/**
	 * Assert that all objects are contained/missing in the content repositories when expected to be/not to be
	 * @throws Exception
	 */
	protected void assertObjectsCR() throws Exception {
		for (Node checkedNode : Arrays.asList(master, channel, subChannel, sideChannel, otherNode, otherChannel)) {
			ContentMap contentMap = checkedNode.getContentMap();
			assertNotNull(checkedNode.getFolder().getName() + " must publish into a contentmap", contentMap);
			CNWriteableDatasource datasource = contentMap.getDatasource();

			for (Folder folder : Arrays.asList(movedFolder, subfolder, subSubFolder)) {
				assertObjectCR(folder, checkedNode, datasource);
			}

			for (Page page : Arrays.asList(page1, page2)) {
				assertObjectCR(page, checkedNode, datasource);
			}

			for (File file : Arrays.asList(file1, file2)) {
				assertObjectCR((ContentFile) file, checkedNode, datasource);
			}
		}
	}

	/**
	 * Assert that the object is contained in (or not) in the content repository as defined by its channel information
	 * @param object object
	 * @param node checked master/channel
	 * @param datasource datasource to get the object from
	 * @throws Exception
	 */
	protected <T extends NodeObject> void assertObjectCR(LocalizableNodeObject<T> object, Node node, Datasource datasource) throws Exception {
		// Repository objects are looked up by "ttype.id". Visibility in the node decides whether
		// the master object must be there.
		String ttype = ObjectTransformer.getString(object.getTType(), null);
		Resolvable res = PortalConnectorFactory.getContentObject(ttype + "." + object.getId(), datasource);
		if (MultichannellingFactory.isVisibleInNode(node, object)) {
			assertNotNull(object + " must be contained in CR of " + node.getFolder().getName(), res);
		} else {
			assertNull(object + " must not be contained in CR of " + node.getFolder().getName(), res);
		}

		// if object is localized in the node, check this
		T variant = MultichannellingFactory.getChannelVariant(object, node);
		// A localized copy in the node must be published under its own id.
		if (variant != null && !object.equals(variant)) {
			res = PortalConnectorFactory.getContentObject(ttype + "." + variant.getId(), datasource);
			assertNotNull(variant + " must be contained in CR of " + node.getFolder().getName(), res);
		}
	}

	/**
	 * Assert correct master/channel for the folder
	 * @param folder folder
	 * @param node expected node
	 * @param channel expected channel
	 * @throws Exception
	 */
	protected void assertNode(Folder folder, Node node, Node channel) throws Exception {
		assertEquals(folder + " must belong to node " + node + " now", node, folder.getNode());
		assertEquals(folder + " must belong to channel " + channel + " now", channel, folder.getChannel());
	}

	/**
	 * Assert correct master/channel for the local page
	 * @param page page
	 * @param node expected node
	 * @param channel expected channel
	 * @throws Exception
	 */
	protected void assertNode(Page page, Node node, Node channel) throws Exception {
		// Pages and files are checked through getOwningNode, folders through getNode.
		assertEquals(page + " must belong to node " + node + " now", node, page.getOwningNode());
		assertEquals(page + " must belong to channel " + channel + " now", channel, page.getChannel());
	}

	/**
	 * Assert correct master/channel for the file
	 * @param file file
	 * @param node expected node
	 * @param channel expected channel
	 * @throws Exception
	 */
	protected void assertNode(File file, Node node, Node channel) throws Exception {
		assertEquals(file + " must belong to node " + node + " now", node, ((ContentFile) file).getOwningNode());
		assertEquals(file + " must belong to channel " + channel + " now", channel, file.getChannel());
	}

	/**
	 * Assert that a logcmd entry with the given parameters exists
	 * @param cmdDescId id of the cmd description
	 * @param objType type of the object
	 * @param objId id of the object
	 * @param objId2 second object id of the entry
	 * @throws Exception
	 */
	protected void assertLogCmdEntry(int cmdDescId, int objType, int objId, int objId2) throws Exception {
		// Parameter positions match the four placeholders of the query below.
		RecordCounter exec = new RecordCounter() {
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setInt(1, cmdDescId);
				stmt.setInt(2, objType);
				stmt.setInt(3, objId);
				stmt.setInt(4, objId2);
			}
		};
		DBUtils.executeStatement("SELECT * FROM logcmd WHERE cmd_desc_id = ? AND o_type = ? AND o_id = ? AND o_id2 = ?", exec);

		// At least one matching row is required, so duplicate entries also pass.
		assertTrue("Logcmd entry for " + cmdDescId + ", " + objType + ", " + objId + ", " + objId2 + " not found", exec.getCount() > 0);
	}

	protected void refreshObjectInstances() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		movedFolder = t.getObject(Folder.class, movedFolder.getId());
		subfolder = t.getObject(Folder.class, subfolder.getId());
		subSubFolder = t.getObject(Folder.class, subSubFolder.getId());

		page1 = t.getObject(Page.class, page1.getId());
		page2 = t.getObject(Page.class, page2.getId());

		file1 = t.getObject(File.class, file1.getId());
		file2 = t.getObject(File.class, file2.getId());
	}

	protected Node getNode(Channel c) throws NodeException {
		// A null channel throws NullPointerException from the switch, not the NodeException, so
		// callers check disinheritedChannel for null first.
		switch (c) {
		case MASTER:
			return master;
		case CHANNEL:
			return channel;
		case SUBCHANNEL:
			return subChannel;
		case SIDECHANNEL:
			return sideChannel;
		case OTHERMASTER:
			return otherNode;
		case OTHERCHANNEL:
			return otherChannel;
		default:
			throw new NodeException("No channel given");
		}
	}

	protected <T extends NodeObject> T getLocalizedObject(Class<T> objType) throws NodeException {
		// Runs inside the localization channel so that getObject yields the channel's variant.
		// Types other than folder, page or file give null.
		try (ChannelTrx trx = new ChannelTrx(getNode(locchannel))) {
			Transaction t = TransactionManager.getCurrentTransaction();
			boolean localizedInFolder = pos == LocalizationPosition.FOLDER;
			if (Folder.class.isAssignableFrom(objType)) {
				if (localized == LocalizedObject.SELF) {
					return t.getObject(objType, movedFolder.getId());
				} else {
					return t.getObject(objType, (localizedInFolder ? subfolder : subSubFolder).getId());
				}
			} else if (Page.class.isAssignableFrom(objType)) {
				return t.getObject(objType, (localizedInFolder ? page1 : page2).getId());
			} else if (File.class.isAssignableFrom(objType)) {
				return t.getObject(objType, (localizedInFolder ? file1 : file2).getId());
			}
			return null;
		}
	}

	/**
	 * Counts all rows of the result. The count is never reset, so each query needs a fresh
	 * instance.
	 */
	protected static class RecordCounter extends SQLExecutor {
		protected int count = 0;

		public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
			while (rs.next()) {
				count++;
			}
		}

		public int getCount() {
			return count;
		}
	}
}
