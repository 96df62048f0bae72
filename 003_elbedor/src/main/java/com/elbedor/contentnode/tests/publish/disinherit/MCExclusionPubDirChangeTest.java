package com.elbedor.contentnode.tests.publish.disinherit;

import static com.elbedor.contentnode.factory.TransactionManager.getCurrentTransaction;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localize;
import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.object.DisinheritUtils;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.testutils.DBTestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class MCExclusionPubDirChangeTest {
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node master;

	private static Node channel;

	/**
	 * Map containing all obstructors
	 */
	private static Map<String, Map<Node, Folder>> obstructorMaps = new HashMap<>();

	/**
	 * Map containing all folders to be changed for the test
	 */
	private static Map<String, Map<Node, Folder>> toChangeMaps = new HashMap<>();

	private Inheritance folderInheritance;

	private Inheritance fileInheritance;

	private boolean conflict;

	private Inheritance changeInheritance;

	private Inheritance changeFileInheritance;

	@Parameters(name = "{index}: folder {0}, file {1}, conflict {2}, changefolder {3}, changefile {4}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		for (Inheritance folderInheritance : Inheritance.values()) {
			for (Inheritance fileInheritance : Inheritance.values()) {
				// This must match the filter in setup(): maps hold keys only for allowed pairs,
				// and a key the data produces but setup never created makes toChangeMaps.get()
				// return null.
				if (!folderInheritance.allows(fileInheritance)) {
					continue;
				}

				// the variations below describe the possible conflict situations (yes or no)
				for (boolean conflict : Arrays.asList(true, false)) {
					// the variations below describe the possible situations for the changes
					for (Inheritance changeInheritance : Inheritance.values()) {
						for (Inheritance changeFileInheritance : Inheritance.values()) {
							// A file localized differently in the folder to be changed is never
							// generated as a change case, so the folder lookups only use keys
							// built from the other states.
							if (!changeInheritance.allows(changeFileInheritance) || changeFileInheritance == Inheritance.localized_different) {
								continue;
							}
							data.add(new Object[] { folderInheritance, fileInheritance, conflict, changeInheritance, changeFileInheritance });
						}
					}
				}
			}
		}
		return data;
	}

	/**
	 * Create an instance of the test
	 * @param folderInheritance Folder inheritance state
	 * @param fileInheritance file inheritance state
	 * @param conflict true for wanted conflict situation, false if there is no conflict
	 * @param changeInheritance Folder inheritance state for the folder to be changed
	 * @param changeFileInheritance file inheritance state for the file in the folder to be changed
	 */
	public MCExclusionPubDirChangeTest(Inheritance folderInheritance, Inheritance fileInheritance, boolean conflict, Inheritance changeInheritance,
			Inheritance changeFileInheritance) {
		this.folderInheritance = folderInheritance;
		this.fileInheritance = fileInheritance;
		this.conflict = conflict;
		this.changeInheritance = changeInheritance;
		this.changeFileInheritance = changeFileInheritance;
	}

	@BeforeClass
	public static void setup() throws Exception {
		// Enabled before any node is created, since the whole setup relies on the channel and on
		// multichannelling restrictions.
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);

		master = createNode("master", "Master", PublishTarget.NONE);
		channel = createChannel(master, "Channel", "chanel", "/Content.node", PublishTarget.NONE);

		for (Inheritance folderInheritance : Inheritance.values()) {
			for (Inheritance fileInheritance : Inheritance.values()) {
				if (!folderInheritance.allows(fileInheritance)) {
					continue;
				}

				// node whose folder gets the files
				Node channelForGetFolder = folderInheritance.existsInMaster ? master : channel;

				String fileName = "file.txt";

				// create the folder to be modified, containing the file
				String changePubDir = getPubDir(folderInheritance, fileInheritance, false);
				// For example, inherited/inherited gives the pub dir
				// "/inherited/inherited/false/", the name ".inherited.inherited.false." and the
				// folder pub dir "/inherited/inherited/false//toChange".
				String changeName = changePubDir.replaceAll("/", ".");
				// The key lacks the "/toChange" suffix, so the folder's own pub dir never equals
				// any obstructor's pub dir; only the change in the test can clash.
				toChangeMaps.put(changePubDir, createFolder(folderInheritance, changeName + ".toChange", changePubDir + "/toChange"));
				createFile(toChangeMaps.get(changePubDir).get(channelForGetFolder), fileName, fileInheritance);

				// create the obstructor folders for all possible folder names
				for (boolean conflict : Arrays.asList(true, false)) {
					String pubDir = getPubDir(folderInheritance, fileInheritance, conflict);
					String name = pubDir.replaceAll("/", ".");
					obstructorMaps.put(pubDir, createFolder(folderInheritance, name, pubDir));
					// create the obstructor file on either the master or the channel
					String obstructorFileName = conflict ? fileName : ("other" + fileName);
					createFile(obstructorMaps.get(pubDir).get(channelForGetFolder), obstructorFileName, fileInheritance);
				}
			}
		}

		// Fetch the folders again so the tests see the state after every commit in setup,
		// including files and restrictions added after a folder was fetched.
		reReadObjects();
	}

	@Test
	public void testCheckConsistency() throws Exception {
		// The target pub dir is that of an obstructor folder; the source folder is looked up by
		// the key of the folder to be changed.
		String newPubDir = getPubDir(folderInheritance, fileInheritance, conflict);
		String oldPubDir = getPubDir(changeInheritance, changeFileInheritance, false);

		// Each map holds a master and a channel entry. It is null where the folder does not exist
		// on that side, and for inherited both entries are the same folder.
		for (Folder folder : toChangeMaps.get(oldPubDir).values()) {
			if (folder == null) {
				continue;
			}

			boolean expectConflict = conflict;

			// if one of the files will not exist, there is no conflict
			if (expectConflict && fileInheritance.existsInMaster != changeFileInheritance.existsInMaster && fileInheritance.existsInChannel != changeFileInheritance.existsInChannel) {
				expectConflict = false;
			}

			if (expectConflict && fileInheritance == Inheritance.local && changeFileInheritance == Inheritance.localized_different) {
				expectConflict = false;
			}

			if (expectConflict && changeFileInheritance == Inheritance.local && fileInheritance == Inheritance.localized_different) {
				expectConflict = false;
			}

			// if the folder to be changed would become localized and the file to be changed
			// does not exist on the channel or is separately localized on the channel, there is no conflict
			if (expectConflict && changeInheritance.localized) {
				if ((!changeFileInheritance.existsInChannel || changeFileInheritance == Inheritance.localized_different) && folder.getChannel() != null) {
					expectConflict = false;
				}
			}

			// if the folder will be localized and the blocking file does not exist on the channel
			if (expectConflict && changeInheritance.localized) {
				if ((!fileInheritance.existsInChannel || fileInheritance == Inheritance.localized_different) && folder.getChannel() != null) {
					expectConflict = false;
				}
			}

			// if the folder would become sync, the file to be changed does not exist on the master or the blocking file does not exist on the master
			if (expectConflict && changeInheritance.localized) {
				if ((!changeFileInheritance.existsInMaster || !fileInheritance.existsInMaster) && folder.isMaster()) {
					expectConflict = false;
				}
			}

			// a conflict is only expected if the file exists in the folder, as seen from the folder's channel
			if (expectConflict && folder.getChannel() != null) {
				// Read the folder in its channel's scope, so files that are excluded or renamed
				// there are not listed.
				try (ChannelTrx trx = new ChannelTrx(folder.getChannel())) {
					List<File> files = folder.getFilesAndImages();
					expectConflict = false;
					for (File file : files) {
						// A file localized differently is named "modfile.txt" on the channel, so
						// it does not count here.
						if ("file.txt".equals(file.getName())) {
							expectConflict = true;
							break;
						}
					}
				}
			}

			// if the file does not exist on the channel, there is never a conflict for changes on the channel
			if (expectConflict && !fileInheritance.existsInChannel && folder.getChannel() != null) {
				expectConflict = false;
			}

			// The check returns true when the change is possible, so the expected value is the
			// negated conflict.
			assertEquals("Check whether changing pub_dir from " + folder.getPublishDir() +  " to " + newPubDir + " is possible", !expectConflict, DisinheritUtils.checkPubDirChangeConsistency(folder, newPubDir));
		}
	}

	/**
	 * State for the branches
	 */
	public static enum Inheritance {
		// inherited to channel
		inherited(true, true, false),
		// disinherited to one channel (the test channel)
		disinherited(true, false, false),
		// excluded from channel
		excluded(true, false, false),
		// localized on the channel, but localization is synchronized
		localized_same(true, true, true),
		// localized on the channel, but localization is separately changed on channel (will be another folder on the channel)
		localized_different(true, true, true),
		// exists on channel, nothing on master
		local(false, true, false);

		protected boolean existsInMaster;

		protected boolean existsInChannel;

		protected boolean localized;

		private Inheritance(boolean existsInMaster, boolean existsInChannel, boolean localized) {
			this.existsInMaster = existsInMaster;
			this.existsInChannel = existsInChannel;
			this.localized = localized;
		}

		/**
		 * Check whether the given inheritance state is possible for a file if the folder has this inheritance state
		 * @param other the file's inheritance state to be checked
		 * @return true iff this is a possible file inheritance state, if the folder of the file has this inheritance state
		 */
		public boolean allows(Inheritance other) {
			// A file cannot exist on a side where its folder does not. For example, a local folder
			// allows only local files, and a disinherited folder allows disinherited and excluded
			// files.
			if (other.existsInMaster && !existsInMaster) {
				return false;
			}
			if (other.existsInChannel && !existsInChannel) {
				return false;
			}
			// An excluded folder permits only excluded files, although its flags equal those of
			// disinherited.
			if (this == excluded && other != excluded) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Get the pub dir for the state
	 * @param folderInheritance folder inheritance state
	 * @param fileInheritance file inheritance state
	 * @param conflict true for expected conflict, false for no expected conflict
	 * @return pub_dir
	 */
	protected static String getPubDir(Inheritance folderInheritance, Inheritance fileInheritance, boolean conflict) {
		StringBuilder str = new StringBuilder();
		str.append("/");
		str.append(folderInheritance.toString());
		str.append("/");
		str.append(fileInheritance.toString());
		str.append("/");
		str.append(conflict);
		str.append("/");

		return str.toString();
	}

	/**
	 * Create a (maybe inherited) folder on master and a folder on the test channel
	 * @param folderInheritance folder inheritance state
	 * @param name folder name (if _new_ folder is to be created)
	 * @param pubDir pub_dir (if _new_ folder is to be created)
	 * @return map of create folders
	 * @throws Exception
	 */
	protected static Map<Node, Folder> createFolder(Inheritance folderInheritance, String name, String pubDir) throws Exception {
		Transaction t = getCurrentTransaction();
		Folder masterFolder = null;
		Folder channelFolder = null;

		if (folderInheritance.existsInMaster) {
			masterFolder = ContentNodeTestDataUtils.createFolder(master.getFolder(), name);
			// Fetch an editable copy to set the pub dir, then fetch it again after the commit to
			// get the stored state.
			masterFolder = t.getObject(Folder.class, masterFolder.getId(), true);
			masterFolder.setPublishDir(pubDir);
			masterFolder.save();
			t.commit(false);
			masterFolder = t.getObject(Folder.class, masterFolder.getId());
		}

		switch (folderInheritance) {
		case inherited:
			channelFolder = masterFolder;
			break;
		case disinherited:
			// Disinherit only from the test channel. Only states that exist in master reach this
			// point, so masterFolder is set.
			masterFolder.changeMultichannellingRestrictions(false, new HashSet<>(Arrays.asList(channel)), false);
			t.commit(false);
			break;
		case excluded:
			// Exclude from all channels; the set of channels stays empty.
			masterFolder.changeMultichannellingRestrictions(true, new HashSet<>(), false);
			t.commit(false);
			break;
		case localized_same:
			channelFolder = localize(masterFolder, channel);
			break;
		case localized_different:
			channelFolder = localize(masterFolder, channel);
			channelFolder = t.getObject(Folder.class, channelFolder.getId(), true);
			// For example, "/localized_different/inherited/true/" becomes
			// "/mod/localized_different/inherited/true/" on the channel, so the localized copy no
			// longer shares the master's pub dir.
			channelFolder.setPublishDir("/mod" + channelFolder.getPublishDir());
			channelFolder.save();
			t.commit(false);
			channelFolder = t.getObject(Folder.class, channelFolder.getId());
			break;
		case local:
			// The folder is created below the master's root folder but only for the channel, so no
			// master object exists.
			channelFolder = ContentNodeTestDataUtils.createFolder(master.getFolder(), name, channel);
			channelFolder = t.getObject(Folder.class, channelFolder.getId(), true);
			channelFolder.setPublishDir(pubDir);
			channelFolder.save();
			t.commit(false);
			channelFolder = t.getObject(Folder.class, channelFolder.getId());
			break;
		}

		Map<Node, Folder> folderMap = new HashMap<>();
		// Both keys are always present; values are null where the folder does not exist.
		folderMap.put(master, masterFolder);
		folderMap.put(channel, channelFolder);

		return folderMap;
	}

	/**
	 * Create a file in the given folder
	 * @param folder folder
	 * @param name file name
	 * @param fileInheritance inheritance state of the file
	 * @throws Exception
	 */
	protected static void createFile(Folder folder, String name, Inheritance fileInheritance) throws Exception {
		Transaction t = getCurrentTransaction();
		File masterFile = null;
		File channelFile = null;

		if (fileInheritance.existsInMaster) {
			masterFile = ContentNodeTestDataUtils.createFile(folder, name, "Content".getBytes());
		}

		switch (fileInheritance) {
		case inherited:
			channelFile = masterFile;
			break;
		case disinherited:
			masterFile.changeMultichannellingRestrictions(false, new HashSet<>(Arrays.asList(channel)), false);
			t.commit(false);
			break;
		case excluded:
			masterFile.changeMultichannellingRestrictions(true, new HashSet<>(), false);
			t.commit(false);
			break;
		case localized_same:
			channelFile = localize(masterFile, channel);
			break;
		case localized_different:
			channelFile = localize(masterFile, channel);
			channelFile = t.getObject(File.class, channelFile.getId(), true);
			// The channel copy is renamed to "modfile.txt", so no file with the original name is
			// visible on the channel.
			channelFile.setName("mod" + channelFile.getName());
			channelFile.save();
			t.commit(false);
			channelFile = t.getObject(File.class, channelFile.getId());
			break;
		case local:
			channelFile = ContentNodeTestDataUtils.createFile(folder, name, "Content".getBytes(), channel);
			break;
		}
	}

	/**
	 * Reread all folder objects
	 * @throws NodeException
	 */
	protected static void reReadObjects() throws NodeException {
		Transaction t = getCurrentTransaction();

		for (Map<Node, Folder> folderMap : obstructorMaps.values()) {
			for (Map.Entry<Node, Folder> entry : folderMap.entrySet()) {
				Folder folder = entry.getValue();
				if (folder != null) {
					entry.setValue(t.getObject(Folder.class, folder.getId()));
				}
			}
		}

		for (Map<Node, Folder> folderMap : toChangeMaps.values()) {
			for (Map.Entry<Node, Folder> entry : folderMap.entrySet()) {
				Folder folder = entry.getValue();
				if (folder != null) {
					entry.setValue(t.getObject(Folder.class, folder.getId()));
				}
			}
		}
	}
}
