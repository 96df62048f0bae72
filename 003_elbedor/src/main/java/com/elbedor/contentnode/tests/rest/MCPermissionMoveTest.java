/*
 * Runs each kind of move (folder, page, file and image) from a folder under a source node and its
 * channel into a folder under a target node's channel, as a test user whose admin group is limited
 * to chosen nodes, and checks whether the move succeeds. data() yields every combination of how
 * the source folder, the moved object and the target folder exist in the channels, and whether the
 * user may use the source and target channels. JUnit builds one instance per combination and test
 * method. setupOnce must run first, since it fills the static user, node and channel fields that
 * the constructor and every test read. The constructor builds fresh folders and rewrites the
 * user's node restrictions; each test creates its object with no user given, moves it as the test
 * user, and checkResult judges the outcome.
 */
package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createImage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createPage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localize;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localizeFile;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localizeFolder;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localizeImage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localizePage;
import static com.elbedor.testutils.GenericTestUtils.getPictureResource;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.AutoCommit;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.OpResult;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases that tests move operations with multichannelling permissions
 */
@RunWith(Parameterized.class)
public class MCPermissionMoveTest {
	/**
	 * Folder/Object localization type
	 */
	private static enum Localization {
		/**
		 * Created in the master node and inherited into the channel
		 */
		INHERITED,

		/**
		 * Created in the master node and then localized in the channel
		 */
		LOCALIZED,

		/**
		 * Created locally in the channel
		 */
		LOCAL
	}

	/**
	 * Group the test user joins. setupOnce asserts that it exists, and the constructor limits this
	 * group's entry in the user's node restrictions to the chosen nodes.
	 */
	private final static int ADMIN_GROUP_ID = 2;

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Source node (we move from there)
	 */
	private static Node sourceNode;

	/**
	 * Source channel (we move from there)
	 */
	private static Node sourceChannel;

	/**
	 * Target node (we move to there)
	 */
	private static Node targetNode;

	/**
	 * Target channel (we move to there)
	 */
	private static Node targetChannel;

	/**
	 * Other node, only for user permission
	 */
	private static Node otherNode;

	/**
	 * Test user ID
	 */
	private static Integer testUserId;

	/**
	 * Localization of the source object
	 */
	private final Localization sourceObjectLoc;

	/**
	 * The source folder
	 */
	private final Folder sourceFolder;

	/**
	 * The target folder
	 */
	private final Folder targetFolder;

	/**
	 * Flag whether permission on source channel is given
	 */
	private final boolean sourcePermission;

	/**
	 * Flag whether permission on target channel is given
	 */
	private final boolean targetPermission;

	/**
	 * List sourceFolderLoc, sourceObjectLoc, targetFolderLoc, sourcePermission, targetPermission
	 */
	@Parameters(name = "{index}: source folder {0}, source object {1}, target folder {2}, source permission {3}, target permission {4}")
	public static Collection<Object[]> data() {
		// Three localizations for folder and object give nine pairs, and the skip below removes
		// two of them, leaving seven. That times three target localizations, times two source
		// flags, times two target flags, makes 84 rows, each run by all four tests.
		Collection<Object[]> data = new ArrayList<>();

		for (Localization sourceFolderLoc : Localization.values()) {
			for (Localization sourceObjectLoc : Localization.values()) {
				// if source folder is local, then source object must be also local
				if (sourceFolderLoc == Localization.LOCAL && sourceObjectLoc != Localization.LOCAL) {
					continue;
				}
				for (Localization targetFolderLoc : Localization.values()) {
					for (Boolean sourcePermissionFlag : Arrays.asList(true, false)) {
						boolean sourcePermission = sourcePermissionFlag.booleanValue();
						for (Boolean targetPermissionFlag : Arrays.asList(true, false)) {
							boolean targetPermission = targetPermissionFlag.booleanValue();
							// The element order must match the constructor's parameters, and the
							// @Parameters name pattern reads them by the same indexes {0} to {4}.
							data.add(new Object[] { sourceFolderLoc, sourceObjectLoc, targetFolderLoc, sourcePermission, targetPermission});
						}
					}
				}
			}
		}

		return data;
	}

	@BeforeClass
	public static void setupOnce() throws Exception {
		// Create test user (without node restrictions), nodes and channels
		testContext.getContext().setFeature(Feature.MULTICHANNELLING, true);
		// The user is created and committed here, before the next block opens a transaction that
		// acts as this user by its ID.
		try (AutoCommit ac = new AutoCommit()) {
			Transaction t = TransactionManager.getCurrentTransaction();
			UserGroup adminGroup = t.getObject(UserGroup.class, ADMIN_GROUP_ID);
			assertNotNull("AdminGroup must exist", adminGroup);

			// The ID is kept in a static field because every later transaction that acts as this
			// user, in any instance, reads it.
			testUserId = Creator.createUser("test", "test", "test", "test", "", Arrays.asList(adminGroup)).getId();
			ac.success();
		}
		// Nodes and channels are created inside a transaction acting as the test user; otherNode
		// gets no channel, since it only serves as a node ID in the permission set.
		try (Trx trx = new Trx(null, ObjectTransformer.getInt(testUserId, 0))) {
			sourceNode = createNode();
			sourceChannel = createChannel(sourceNode, "Source Channel", "source", "/");

			targetNode = createNode();
			targetChannel = createChannel(targetNode, "Target Channel", "target", "/");

			otherNode = createNode();

			trx.success();
		}
	}

	/**
	 * Called by JUnit for each row of data() and each test method, so every test gets new source
	 * and target folders inside the shared nodes. sourceFolderLoc and targetFolderLoc are used
	 * only to build those folders, so they are not kept as fields.
	 */
	public MCPermissionMoveTest(Localization sourceFolderLoc, Localization sourceObjectLoc, Localization targetFolderLoc, boolean sourcePermission,
			boolean targetPermission) throws Exception {
		this.sourceObjectLoc = sourceObjectLoc;
		this.sourcePermission = sourcePermission;
		this.targetPermission = targetPermission;

		try (Trx trx = new Trx()) {
			// create source and target folders
			switch (sourceFolderLoc) {
			case INHERITED:
				sourceFolder = createFolder(sourceNode.getFolder(), "Source Folder");
				break;
			case LOCALIZED:
				Folder masterFolder = createFolder(sourceNode.getFolder(), "Source Folder");
				sourceFolder = localize(masterFolder, sourceChannel);
				break;
			default:
				// LOCAL falls to the default branch, which passes the channel to createFolder so
				// the folder is created in the channel rather than in the master node.
				sourceFolder = createFolder(sourceNode.getFolder(), "Source Folder", sourceChannel);
				break;
			}
			// Built in the same three ways as the source folder, but under the target node and its
			// channel.
			switch (targetFolderLoc) {
			case INHERITED:
				targetFolder = createFolder(targetNode.getFolder(), "Target Folder");
				break;
			case LOCALIZED:
				Folder masterFolder = createFolder(targetNode.getFolder(), "Target Folder");
				targetFolder = localize(masterFolder, targetChannel);
				break;
			default:
				targetFolder = createFolder(targetNode.getFolder(), "Target Folder", targetChannel);
				break;
			}

			// otherNode is always in the set, so with both flags false the set still holds one
			// entry and names neither channel. For example, sourcePermission true and
			// targetPermission false give {otherNode, sourceChannel}.
			Set<Integer> nodeIds = new HashSet<>();
			nodeIds.add(ObjectTransformer.getInt(otherNode.getId(), 0));
			if (sourcePermission) {
				nodeIds.add(ObjectTransformer.getInt(sourceChannel.getId(), 0));
			}
			if (targetPermission) {
				nodeIds.add(ObjectTransformer.getInteger(targetChannel.getId(), 0));
			}
			Transaction t = TransactionManager.getCurrentTransaction();
			SystemUser testUser = t.getObject(SystemUser.class, testUserId, true);
			Map<Integer, Set<Integer>> groupNodeRestrictions = testUser.getGroupNodeRestrictions();
			// put replaces any set stored for the admin group, so restrictions written by an
			// earlier instance are overwritten rather than merged.
			groupNodeRestrictions.put(ADMIN_GROUP_ID, nodeIds);
			testUser.save();
			testUser = t.getObject(SystemUser.class, testUser.getId());
			trx.success();
		}
	}

	/**
	 * Turns the expected outcome into assertions. A localized or inherited source object must fail
	 * to move whatever the permission flags are, and only a local object with both source and
	 * target permission must succeed. For example, a LOCAL object with sourcePermission true and
	 * targetPermission false expects failure. On an unexpected failure, the message includes
	 * result.getMessages().
	 */
	private void checkResult(OpResult result, String objectType) throws Exception {
		if (Localization.LOCALIZED.equals(sourceObjectLoc)) {
			assertFalse("Move operation should have failed for localized " + objectType, result.isOK());
		} else if (Localization.INHERITED.equals(sourceObjectLoc)) {
			assertFalse("Move operation should have failed for inherited " + objectType, result.isOK());
		} else {
			if (sourcePermission && targetPermission) {
				assertTrue("Move operation should have succeeded, but failed with " + result.getMessages(), result.isOK());
			} else {
				assertFalse("Move operation should have failed", result.isOK());
			}
		}
	}

	/**
	 * Creates a subfolder of sourceFolder in the way sourceObjectLoc selects, keeping only its ID.
	 * It then fetches the folder again inside the test user's transaction and moves it into
	 * targetFolder for targetChannel.
	 */
	@Test
	public void testMoveFolder() throws Exception {
		Integer folderId;
		try (Trx trx = new Trx()) {
			switch (sourceObjectLoc) {
			case INHERITED:
				folderId = createFolder(sourceFolder, "Testfolder").getId();
				break;
			case LOCALIZED:
				Folder masterFolder = createFolder(sourceFolder, "Masterfolder");
				folderId = localizeFolder(sourceChannel, masterFolder).getId();
				break;
			default:
				folderId = createFolder(sourceFolder, "Testfolder", sourceChannel).getId();
				break;
			}
		}

		try (Trx trx = new Trx(null, ObjectTransformer.getInt(testUserId, 0))) {
			Transaction t = TransactionManager.getCurrentTransaction();
			Folder toMove = t.getObject(Folder.class, folderId, true);
			OpResult result = toMove.move(targetFolder, targetChannel.getId());
			checkResult(result, "folder");
			trx.success();
		}
	}

	/**
	 * The template is created as the test user in the source node's root folder, and the page is
	 * built from it in the way sourceObjectLoc selects. Unlike the other tests, this move call
	 * passes a third argument, true.
	 */
	@Test
	public void testMovePage() throws Exception {
		Template template;

		try (Trx trx = new Trx(null, ObjectTransformer.getInt(testUserId, 0))) {
			template = createTemplate(sourceNode.getFolder(), "Template");
		}

		Page sourcePage;

		try (Trx trx = new Trx()) {
			// create source page
			switch (sourceObjectLoc) {
			case INHERITED:
				sourcePage = createPage(sourceFolder, template, "Testpage");
				break;
			case LOCALIZED:
				Page masterPage = createPage(sourceFolder, template, "Masterpage");
				sourcePage = localizePage(sourceChannel, masterPage);
				break;
			default:
				sourcePage = createPage(sourceFolder, template, "Testpage", sourceChannel);
				break;
			}
		}

		// The page object built in the earlier transaction is used directly here, without being
		// fetched again as the test user.
		try (Trx trx = new Trx(null, ObjectTransformer.getInt(testUserId, 0))) {
			OpResult result = sourcePage.move(targetFolder, targetChannel.getId(), true);
			checkResult(result, "page");
			trx.success();
		}
	}

	/**
	 * Builds a file from a fixed byte content in the way sourceObjectLoc selects, then moves it as
	 * the test user to targetFolder for targetChannel.
	 */
	@Test
	public void testMoveFile() throws Exception {
		byte[] data = "Testfile contents".getBytes();
		File sourceFile;

		try (Trx trx = new Trx()) {
			// create source file
			switch (sourceObjectLoc) {
			case INHERITED:
				sourceFile = createFile(sourceFolder, "Testfile", data);
				break;
			case LOCALIZED:
				File masterFile = createFile(sourceFolder, "Masterfile", data);
				sourceFile = localizeFile(sourceChannel, masterFile);
				break;
			default:
				sourceFile = createFile(sourceFolder, "Testfile", data, sourceChannel);
				break;
			}
		}

		try (Trx trx = new Trx(null, ObjectTransformer.getInt(testUserId, 0))) {
			OpResult result = sourceFile.move(targetFolder, targetChannel.getId());
			checkResult(result, "file");
			trx.success();
		}
	}

	/**
	 * Follows testMoveFile, but uses image bytes read from the picture resource. In the localized
	 * case the master is kept as an ImageFile, while the localized copy is stored in a File
	 * variable, so move is called through the File type.
	 */
	@Test
	public void testMoveImage() throws Exception {
		byte[] data = IOUtils.toByteArray(getPictureResource("blume.jpg"));
		File sourceImage;

		try (Trx trx = new Trx()) {
			// create source image
			switch (sourceObjectLoc) {
			case INHERITED:
				sourceImage = createImage(sourceFolder, "Testimage", data);
				break;
			case LOCALIZED:
				ImageFile masterImage = createImage(sourceFolder, "Masterimage", data);
				sourceImage = localizeImage(sourceChannel, masterImage);
				break;
			default:
				sourceImage = createImage(sourceFolder, "Testimage", data, sourceChannel);
				break;
			}
		}

		try (Trx trx = new Trx(null, ObjectTransformer.getInt(testUserId, 0))) {
			OpResult result = sourceImage.move(targetFolder, targetChannel.getId());
			checkResult(result, "image");
			trx.success();
		}
	}
}
