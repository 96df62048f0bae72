package com.elbedor.contentnode.tests.publish;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.object.FileOnlineStatus;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.response.FileListResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.ImageListResponse;
import com.elbedor.contentnode.rest.model.response.LegacyFileListResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.parameter.EditableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FileListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.FilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.SortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.testutils.GenericTestUtils;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test cases for searching files and images by online status in master and channel
 */
@RunWith(value = Parameterized.class)
public class OnlineStatusSearchSandboxTest extends AbstractOfflinePublishSandboxTest {

	/**
	 * Array with both "false" and "true"
	 */
	public final static boolean[] FALSE_TRUE = new boolean[] { false, true };

	/**
	 * Array with "null" and both "false" and "true"
	 */
	public final static Boolean[] NULL_FALSE_TRUE = new Boolean[] { null, false, true };

	/**
	 * Scopes for searching
	 */
	public static enum SearchScope {
		MASTER, CHANNEL
	}

	/**
	 * Nodeid of the master node (created by test data)
	 */
	protected final static int MASTER_ID = 10;

	/**
	 * Channel ID
	 */
	protected static int channelId = -1;

	/**
	 * Map of created files. The map contains for each value of "image" a map for each value of "onlineInMaster", which contains for each value of "onlineInChannel"
	 * the File ID of a created file
	 */
	protected static Map<Boolean, Map<Boolean, Map<Boolean, Integer>>> FILE_IDS = new HashMap<Boolean, Map<Boolean, Map<Boolean, Integer>>>();

	/**
	 * Set up the sandbox, the channel and the files (once)
	 * @throws Exception
	 */
	@BeforeClass
	public static void setUpOnce() throws Exception {
		// prepare the test data
		prepareSandbox();

		// Must run before createFile, which loads the channel through channelId.
		channelId = createChannel(MASTER_ID, "Test Channel", "This is the test channel", "channel", "/Content.Node");

		// create all files (on master node and in channel)
		for (boolean image : FALSE_TRUE) {
			// Builds 2 x 2 x 2 = 8 files, keyed as image, then online in master, then online in
			// channel.
			Map<Boolean, Map<Boolean, Integer>> imageMap = new HashMap<Boolean, Map<Boolean, Integer>>();
			FILE_IDS.put(image, imageMap);
			for (boolean onlineInMaster : FALSE_TRUE) {
				Map<Boolean, Integer> masterMap = new HashMap<Boolean, Integer>();
				imageMap.put(onlineInMaster, masterMap);
				for (boolean onlineInChannel : FALSE_TRUE) {
					masterMap.put(onlineInChannel, createFile(image, onlineInMaster, onlineInChannel));
				}
			}
		}
	}

	/**
	 * Produces 2 x 3 x 2 x 2 x 2 x 2 = 192 parameter sets.
	 */
	@Parameterized.Parameters(name = "{index}: image {0}, search online {1}, scope {2}, online in master {3}, channel {4}, legacy endpoint {5}")
	public static Collection<Object[]> data() {
		Collection<Object[]> testData = new Vector<Object[]>();
		for (boolean image : FALSE_TRUE) {
			for (Boolean searchOnline : NULL_FALSE_TRUE) {
				for (SearchScope searchScope : SearchScope.values()) {
					for (boolean onlineInMaster : FALSE_TRUE) {
						for (boolean onlineInChannel : FALSE_TRUE) {
							for (boolean useLegacyEndpoint : FALSE_TRUE) {
								testData.add(new Object[] { image, searchOnline, searchScope, onlineInMaster, onlineInChannel, useLegacyEndpoint });
							}
						}
					}
				}
			}
		}
		return testData;
	}

	/**
	 * If true, the test will search for images
	 */
	protected boolean image;

	/**
	 * If true, the test will search for online files
	 */
	protected Boolean searchOnline;

	/**
	 * Search scope
	 */
	protected SearchScope searchScope;

	/**
	 * Online status in master node
	 */
	protected boolean onlineInMaster;

	/**
	 * Online status in channel
	 */
	protected boolean onlineInChannel;

	/**
	 * If true, the test will use the legacy endpoint
	 */
	protected boolean useLegacyEndpoint;

	/**
	 * Constructor
	 * @param image true if images shall be searched
	 * @param searchOnline true or false or null to search online or offline files
	 * @param searchScope search scope
	 * @param onlineInMaster online status in master
	 * @param onlineInChannel online status in channel
	 * @param useLegacyEndpoint If true, the test will use the legacy endpoint
	 */
	public OnlineStatusSearchSandboxTest(boolean image, Boolean searchOnline, SearchScope searchScope, boolean onlineInMaster, boolean onlineInChannel, boolean useLegacyEndpoint) {
		this.image = image;
		this.searchOnline = searchOnline;
		this.searchScope = searchScope;
		this.onlineInMaster = onlineInMaster;
		this.onlineInChannel = onlineInChannel;
		this.useLegacyEndpoint = useLegacyEndpoint;
	}

	/**
	 * Test search
	 * @throws Exception
	 */
	@Test
	public void testSearch() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, MASTER_ID);
		Folder masterRootFolder = masterNode.getFolder();
		Node channel = t.getObject(Node.class, channelId);
		Folder channelRootFolder = channel.getFolder();

		Integer nodeId = null;
		String folderId = null;
		List<Integer> expectedFoundFiles = new Vector<Integer>();

		switch (searchScope) {
		case MASTER:
			// nodeId is still null here, so null is the fallback if the ID cannot be converted.
			nodeId = ObjectTransformer.getInteger(masterNode.getId(), nodeId);
			folderId = masterRootFolder.getId().toString();
			break;
		case CHANNEL:
			nodeId = ObjectTransformer.getInteger(channel.getId(), nodeId);
			folderId = channelRootFolder.getId().toString();
		}
		for (Boolean image : FILE_IDS.keySet()) {
			for (Boolean onlineInMaster : FILE_IDS.get(image).keySet()) {
				for (Boolean onlineInChannel : FILE_IDS.get(image).get(onlineInMaster).keySet()) {
					Integer fileId = FILE_IDS.get(image).get(onlineInMaster).get(onlineInChannel);
				}
			}
		}
		// A null searchOnline counts as true here and as false below, so it expects all four files
		// of the chosen kind. true or false expects only one of the two blocks.
		if (ObjectTransformer.getBoolean(searchOnline, true)) {
			switch (searchScope) {
			case MASTER:
				// In master scope the master status decides, in channel scope the channel status.
				// Example: searchOnline true in CHANNEL scope expects the files keyed (true, true)
				// and (false, true).
				expectedFoundFiles.add(FILE_IDS.get(image).get(true).get(true));
				expectedFoundFiles.add(FILE_IDS.get(image).get(true).get(false));
				break;
			case CHANNEL:
				expectedFoundFiles.add(FILE_IDS.get(image).get(true).get(true));
				expectedFoundFiles.add(FILE_IDS.get(image).get(false).get(true));
				break;
			}
		}
		if (!ObjectTransformer.getBoolean(searchOnline, false)) {
			switch (searchScope) {
			case MASTER:
				expectedFoundFiles.add(FILE_IDS.get(image).get(false).get(true));
				expectedFoundFiles.add(FILE_IDS.get(image).get(false).get(false));
				break;
			case CHANNEL:
				expectedFoundFiles.add(FILE_IDS.get(image).get(true).get(false));
				expectedFoundFiles.add(FILE_IDS.get(image).get(false).get(false));
				break;
			}
		}

		List<? extends File> foundFiles = null;

		// The legacy endpoints take the folder ID both as an argument and inside the bean.
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(folderId);
		FileListParameterBean fileListParams = new FileListParameterBean().setNodeId(nodeId).setOnline(searchOnline);

		if (image) {
			if (useLegacyEndpoint) {
				LegacyFileListResponse imgResponse = ContentNodeRESTUtils.getFolderResource().getImages(inFolder.folderId, inFolder,
						fileListParams, new LegacyFilterParameterBean(), new LegacySortParameterBean(), new LegacyPagingParameterBean(),
						new EditableParameterBean(), new WastebinParameterBean());
				assertResponseCode(imgResponse);
				foundFiles = imgResponse.getFiles();
			} else {
				ImageListResponse imgResponse = ContentNodeRESTUtils.getImageResource().list(inFolder,
						fileListParams, new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(),
						new EditableParameterBean(), new WastebinParameterBean());
				assertResponseCode(imgResponse);
				foundFiles = imgResponse.getItems();
			}
		} else {
			if (useLegacyEndpoint) {
				LegacyFileListResponse fileResponse = ContentNodeRESTUtils.getFolderResource().getFiles(inFolder.folderId, inFolder,
						fileListParams, new LegacyFilterParameterBean(), new LegacySortParameterBean(), new LegacyPagingParameterBean(),
						new EditableParameterBean(), new WastebinParameterBean());
				assertResponseCode(fileResponse);
				foundFiles = fileResponse.getFiles();
			} else {
				FileListResponse fileResponse = ContentNodeRESTUtils.getFileResource().list(inFolder, fileListParams,
						new FilterParameterBean(), new SortParameterBean(), new PagingParameterBean(),
						new EditableParameterBean(), new WastebinParameterBean());
				assertResponseCode(fileResponse);
				foundFiles = fileResponse.getItems();
			}
		}

		// The count check catches missing files, and the membership check below catches unexpected
		// ones.
		Assert.assertEquals("Check # of found files", expectedFoundFiles.size(), foundFiles.size());

		for (File file : foundFiles) {
			Assert.assertTrue("Found unexpected File " + file.getId(), expectedFoundFiles.contains(file.getId()));
		}

		// With a null search, files of both states come back, so the online flag is checked only
		// for true or false.
		if (searchOnline != null) {
			for (File file : foundFiles) {
				Assert.assertEquals("Check online status of file " + file.getId(), searchOnline, file.isOnline());
			}
		}
	}

	/**
	 * Create a channel
	 * @param masterId master node id
	 * @param name channel name
	 * @param description channel description
	 * @param host channel host property
	 * @param pubDir channel pubDir property
	 * @return channel ID
	 * @throws Exception
	 */
	protected static int createChannel(int masterId, String name, String description, String host, String pubDir) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, masterId);
		Folder rootFolder = masterNode.getFolder();
		Object channelSetId = rootFolder.getChannelSetId();

		// create row in node table
		List<Integer> keys = DBUtils.executeInsert("INSERT INTO node (host, pub_dir, utf8, publish_fs) VALUES (?, ?, ?, ?)",
				new Object[] {host, pubDir, true, true});
		// Exactly one generated key is expected, and it is the new node ID.
		Assert.assertEquals("Check number of generated rows", 1, keys.size());
		int channelId = keys.get(0);

		// create row in folder
		List<Integer> folderKeys = DBUtils.executeInsert(
				"INSERT INTO folder (name, description, creator, cdate, editor, edate, node_id, type_id, mother, pub_dir, master_id, channel_id, channelset_id, is_master) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] {name, description, t.getUserId(), t.getUnixTimestamp(), t.getUserId(),
						t.getUnixTimestamp(), channelId, 10033, 0, pubDir, rootFolder.getId(), channelId, channelSetId, 0});
		Assert.assertEquals("Check number of generated rows", 1, folderKeys.size());
		int folderId = folderKeys.get(0);

		// set the folder id into the node
		DBUtils.executeUpdate("UPDATE node SET folder_id = ? WHERE id = ?", new Object[] {folderId, channelId});

		// set the permissions for all parent groups of the current user
		SystemUser user = t.getObject(SystemUser.class, t.getUserId());
		// Collects the user's groups plus whatever getParents returns for each of them, adding
		// each group only once.
		List<UserGroup> allParents = new Vector<UserGroup>();
		List<UserGroup> userGroups = user.getUserGroups();
		allParents.addAll(userGroups);
		for (UserGroup userGroup : userGroups) {
			List<UserGroup> parents = userGroup.getParents();
			for (UserGroup parent : parents) {
				if (!allParents.contains(parent)) {
					allParents.add(parent);
				}
			}
		}
		String perm = "11000000111111111111111111111111";
		for (UserGroup userGroup : allParents) {
			// Two permission rows per group, one for the folder type and one for the channel type,
			// both on the new folder ID.
			DBUtils.executeInsert("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, ?, ?, ?)",
					new Object[] {userGroup.getId(), Folder.TYPE_FOLDER_INTEGER, folderId, perm});
			DBUtils.executeInsert("INSERT INTO perm (usergroup_id, o_type, o_id, perm) VALUES (?, ?, ?, ?)",
					new Object[] {userGroup.getId(), Node.TYPE_CHANNEL_INTEGER, folderId, perm});
		}

		// Refreshes permissions so the inserted perm rows apply to the later REST calls in this
		// transaction.
		t.refreshPermHandler();
		t.commit(false);

		return channelId;
	}

	/**
	 * Create a file with given settings
	 * @param image true to create an image
	 * @param onlineInMaster true to set the file online in the master, false to set it offline in the master
	 * @param onlineInChannel true to set the file online in the channel, false to set it offline in the channel
	 * @return ID of the file
	 * @throws Exception
	 */
	protected static int createFile(boolean image, boolean onlineInMaster, boolean onlineInChannel) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		StringBuffer nameAppendix = new StringBuffer();
		// Encodes the three flags as t/f. For example, an image online in master and offline in
		// channel becomes "ttf", giving "blume_ttf.jpg", so the eight names stay distinct.
		nameAppendix.append(image ? "t" : "f").append(onlineInMaster ? "t" : "f").append(onlineInChannel ? "t" : "f");
		Node masterNode = t.getObject(Node.class, MASTER_ID);
		Folder masterRootFolder = masterNode.getFolder();
		Node channel = t.getObject(Node.class, channelId);

		com.elbedor.contentnode.object.File file = null;
		if (image) {
			file = t.createObject(ImageFile.class);
			file.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
			file.setName("blume_" + nameAppendix.toString() + ".jpg");
		} else {
			file = t.createObject(com.elbedor.contentnode.object.File.class);
			file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
			file.setName("textfile_" + nameAppendix.toString() + ".txt");
		}
		// Every file is created only in the master root folder. The channel status is set
		// separately below.
		file.setFolderId(masterRootFolder.getId());
		file.save();
		// Commit so the file exists with its ID before its online status is set.
		t.commit(false);

		FileOnlineStatus.setOnline(file, onlineInMaster);
		FileOnlineStatus.setOnline(file, channel, onlineInChannel);

		// Returns -1 if the ID cannot be converted to an int.
		return ObjectTransformer.getInt(file.getId(), -1);
	}

	/**
	 * Assert that the response has ResponseCode OK
	 * @param response response
	 * @throws Exception
	 */
	protected void assertResponseCode(GenericResponse response) throws Exception {
		// Fails with the response code and message in the text, so a failing REST call shows why
		// it failed.
		Assert.assertTrue(
				"Response returned with code " + response.getResponseInfo().getResponseCode() + " ("
						+ response.getResponseInfo().getResponseMessage() + ")",
				ResponseCode.OK == response.getResponseInfo().getResponseCode());
	}
}
