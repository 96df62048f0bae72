package com.elbedor.contentnode.tests.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Excluded;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentFile;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.lib.db.SQLExecutor;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Unit test for the import of language dependent entities with the same id
 */
@RunWith(Parameterized.class)
public class ImportLocalizedObjectSandboxTest extends AbstractImportExportSandboxTest {

	/**
	 * Channel ID
	 */
	protected Integer channelId;

	/**
	 * Test object class
	 */
	protected Class<? extends NodeObject> clazz;

	/**
	 * Create the parameters for the JUnit tests
	 * @return
	 */
	@Parameters(name = "{index}: {0}")
	public static Collection<Object[]> data() {
		// Each class becomes one run of the test; the name pattern shows the class.
		Collection<Object[]> data = new Vector<Object[]>();

		for (Class<? extends NodeObject> clazz : Arrays.asList(Page.class, Template.class, Folder.class, File.class)) {
			data.add(new Object[] {clazz});
		}

		return data;
	}

	/**
	 * Create test object for the given class and configure the test
	 * @param clazz test object class
	 */
	public ImportLocalizedObjectSandboxTest(Class<? extends NodeObject> clazz) {
		// Selects the branch in createTestObject; any other class makes it throw a NodeException.
		this.clazz = clazz;
	}

	/**
	 * Test the import
	 * @throws Exception
	 */
	@Test
	public void testImportLocalizedObject() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// setup master node
		Node importNode = t.getObject(Node.class, 13);
		Folder rootFolder = importNode.getFolder();
		Folder testBaseFolder = t.createObject(Folder.class);
		testBaseFolder.setMotherId(rootFolder.getId());
		testBaseFolder.setName("Test Base Folder");
		testBaseFolder.setPublishDir("/");
		testBaseFolder.save();
		// Committed so the base folder exists before the channel is built on top of it.
		t.commit(false);

		// setup channel
		Node channel = t.createObject(Node.class);
		Folder channelRootFolder = t.createObject(Folder.class);

		channel.setFolder(channelRootFolder);
		channel.setHostname("import.channel.org");
		channel.setPublishDir("/Content.Node");

		channelRootFolder.setName("Import Channel");
		channelRootFolder.setPublishDir("/");
		// Making the node's root folder the channel master turns the new node into a channel of
		// importNode.
		channelRootFolder.setChannelMaster(rootFolder);

		channel.save();
		t.commit(false);
		// Reloaded after the commit to get the saved node; getInt yields 0 if the id cannot be
		// converted.
		channel = t.getObject(Node.class, channel.getId());
		channelId = ObjectTransformer.getInt(channel.getId(), 0);

		// Create object (master) in base folder
		LocalizableNodeObject<? extends NodeObject> testObject = createTestObject(testBaseFolder);

		// Create a copy in the channel
		LocalizableNodeObject<? extends NodeObject> localizedCopy = (LocalizableNodeObject<? extends NodeObject>) testObject.copy();
		// Sharing the master's channel set id makes the copy the master's localized variant in the
		// channel, not an independent object.
		localizedCopy.setChannelInfo(channelId, testObject.getChannelSetId());
		localizedCopy.save();
		t.commit(false);

		// Remember the global id of the new object (we can guess, how it's id would be, but this is only a guess)
		GlobalId localizedCopyGlobalId = localizedCopy.getGlobalId();

		// Reload testobject and check, if the copy in the channel is in fact different from the testobject
		testObject = (LocalizableNodeObject<? extends NodeObject>) t.getObject(clazz, testObject.getId());

		// If localization worked, the channel variant of the master is the copy.
		assertEquals("Check the localized object in the channel", localizedCopy, MultichannellingFactory.getChannelVariant(testObject, channel));

		// export the localized copy
		BuildInformation exportBuild = importExportHelper.exportData("Localized object", 
				new Included(localizedCopy, channelId),
				new Excluded(Construct.TYPE_CONSTRUCTS_INTEGER),
				new Excluded(10024),
				new Excluded(10023),
				new Excluded(12),
				new Excluded(10207));

		// now delete the localized copy
		localizedCopy.delete();
		t.commit(false);
		// After the copy is deleted, the channel falls back to the master, checked below.
		testObject = (LocalizableNodeObject<? extends NodeObject>) t.getObject(clazz, testObject.getId());

		// reload testobject and check, if the copy in the channel is same as the testobject
		assertEquals("Check the inherited object in the channel", testObject, MultichannellingFactory.getChannelVariant(testObject, channel));

		// create the import
		ImportInformation info = importExportHelper.addNewImport(new java.io.File(importExportHelper.outputPath, exportBuild.getFilename()));

		// don't ignore errors
		Import theImport = new Import(info.getId(), 9, true, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// run the import
		theImport.invoke();
		// The first run does not ignore errors and is expected only to record conflicts, which are
		// checked next.
		t.commit(false);

		// check, if the expected conflicts were found
		importExportHelper.assertExpectedConflicts(info.getId());

		// now import again, ignoring errors
		theImport = new Import(info.getId(), 9, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));

		// run the import
		theImport.invoke();
		// The second run ignores errors and is expected to actually restore the copy.
		t.commit(false);

		// check, if the local copy in the channel was restored
		testObject = (LocalizableNodeObject<? extends NodeObject>) t.getObject(clazz, testObject.getId());
		// Looked up by the global id remembered before the delete.
		localizedCopy = (LocalizableNodeObject<? extends NodeObject>) t.getObject(clazz, localizedCopyGlobalId);
		assertNotNull("Localized copy was not imported", localizedCopy);
		// The restored copy must again be the channel variant of the master, not merely exist.
		assertEquals("Check the localized object in the channel", localizedCopy, MultichannellingFactory.getChannelVariant(testObject, channel));

		// consistency check
		assertDBConsistent();
	}

	/**
	 * Assert database consistency
	 * @throws Exception
	 */
	protected void assertDBConsistent() throws Exception {
		// Single-element array so the anonymous SQLExecutor classes can write the result.
		final int count[] = new int[1];

		// test, if there is a localized template linked to a folder
		DBUtils.executeStatement("SELECT count(*) c FROM template_folder tf JOIN template t ON tf.template_id = t.id WHERE t.is_master = ?", new SQLExecutor() {

			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				// Reset before each query so a value left from an earlier query is never checked.
				count[0] = 0;
				// is_master = 0 selects localized rows, which must never take part in
				// template-folder links.
				stmt.setInt(1, 0);
			}

			@Override
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					count[0] = rs.getInt("c");
				} else {
					// No row means the count failed; throwing avoids leaving 0, which would pass
					// the assertion.
					throw new NodeException("Could not count records");
				}
			}
		});
		assertEquals("Check # of localized templates linked to folders", 0, count[0]);

		// test, if there is a template linked to a localized folder
		DBUtils.executeStatement("SELECT count(*) c FROM template_folder tf JOIN folder f ON tf.folder_id = f.id WHERE f.is_master = ?", new SQLExecutor() {

			@Override
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				count[0] = 0;
				stmt.setInt(1, 0);
			}

			@Override
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				if (rs.next()) {
					count[0] = rs.getInt("c");
				} else {
					throw new NodeException("Could not count records");
				}
			}
		});
		assertEquals("Check # of templates linked to localized folders", 0, count[0]);

	}

	/**
	 * Create test object for the class
	 * @return
	 * @throws NodeException
	 */
	protected LocalizableNodeObject<? extends NodeObject> createTestObject(Folder folder) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		// A page needs a template, so the template is saved and committed before the page refers
		// to its id.
		if (clazz == Page.class) {
			Template template = t.createObject(Template.class);
			template.setFolderId(folder.getId());
			template.setName("Template");
			template.setSource("This is the template source");
			// Linked to the master folder; assertDBConsistent later checks that no localized
			// template or folder has such a link.
			template.getFolders().add(folder);
			template.save();
			t.commit(false);

			Page masterPage = t.createObject(Page.class);
			masterPage.setName("Testpage");
			masterPage.setFolderId(folder.getId());
			masterPage.setTemplateId(template.getId());
			masterPage.save();
			t.commit(false);
			return masterPage;
		} else if (clazz == Template.class) {
			Template masterTemplate = t.createObject(Template.class);
			masterTemplate.setFolderId(folder.getId());
			masterTemplate.setName("Master Template");
			masterTemplate.setSource("This is the master template source");
			masterTemplate.getFolders().add(folder);
			masterTemplate.save();
			t.commit(false);
			return masterTemplate;
		} else if (clazz == Folder.class) {
			Folder masterFolder = t.createObject(Folder.class);
			masterFolder.setMotherId(folder.getId());
			masterFolder.setName("Testfolder");
			masterFolder.setPublishDir("/");
			masterFolder.save();
			t.commit(false);
			return masterFolder;
		} else if (clazz == File.class) {
			File masterFile = t.createObject(File.class);
			// The file needs content before it can be saved.
			masterFile.setFileStream(new ByteArrayInputStream("File contents".getBytes()));
			masterFile.setFolderId(folder.getId());
			masterFile.setName("testfile.txt");
			masterFile.save();
			t.commit(false);
			// Cast needed to match the LocalizableNodeObject return type.
			return (ContentFile) masterFile;
		}
		// Only reached for a class the parameters do not list.
		throw new NodeException("Cannot test " + clazz);
	}
}
