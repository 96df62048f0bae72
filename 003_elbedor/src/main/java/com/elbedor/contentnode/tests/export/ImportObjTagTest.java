/*
 * Tests that folder object tags come back correctly after export, delete and import. setupOnce
 * creates a shared node, a channel of it, an HTML construct and two object tag definitions for
 * folders; the second definition is also given the node. testEmbedded builds a chain of object
 * tags nested through setInTagObject (bla, then bla1, then bla2). It checks that chain, exports
 * the folder, deletes it, imports it with overwrite and checks that the same parent links are
 * restored. testChannelWithRestrictedObjectProperty fills the "restricted" tag on a folder local
 * to the channel, exports the channel's root folder, deletes the folder, imports it and checks the
 * tag's text. Both tests find their folder again through its GlobalId.
 */
package com.elbedor.contentnode.tests.export;

import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.export.BuildInformation;
import com.elbedor.contentnode.export.Import;
import com.elbedor.contentnode.export.ImportConflictBehavior;
import com.elbedor.contentnode.export.ImportInformation;
import com.elbedor.contentnode.export.Included;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.parttype.HTMLPartType;
import com.elbedor.contentnode.publish.CNWorkPhase;
import com.elbedor.contentnode.tests.utils.ContentNodeImportExportHelper;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Multichannelling is enabled because setupOnce creates a channel and the second test puts a
 * folder into it.
 */
@GCNFeature(set = {Feature.MULTICHANNELLING})
public class ImportObjTagTest {

	// The name given to the object tag definition that setupOnce creates with the node argument;
	// the channel test looks up the literal "restricted", which matches it.
	public final static String RESTRICTED_NAME = "restricted";

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	protected static ContentNodeImportExportHelper importExportHelper;

	// This field and the three below are set once in setupOnce and are only read by the tests.
	private static Node node;

    private static Node channel;
	private static Integer htmlConstructId;
	private static ObjectTagDefinition objectTagDefinition;
    
	@BeforeClass
	public static void setupOnce() throws Exception {
		importExportHelper = new ContentNodeImportExportHelper(testContext);

		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());

		channel = Trx.supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/"));

		// The construct id is reused for both object tag definitions and for the tags that
		// testEmbedded creates by hand.
		htmlConstructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, HTMLPartType.class, "html", "html"));

		// testEmbedded expects every new folder to already have a "bla" object tag from this
		// definition.
		objectTagDefinition = Trx.supply(() -> ContentNodeTestDataUtils.createObjectTagDefinition("bla", Folder.TYPE_FOLDER, htmlConstructId));

		// The returned definition is discarded; the channel test finds its tag by name on the
		// folder.
		Trx.supply(() -> ContentNodeTestDataUtils.createObjectTagDefinition(RESTRICTED_NAME, Folder.TYPE_FOLDER, htmlConstructId, node));
	}

	@Test
	public void testEmbedded() throws Exception {
		Folder folder = Trx.supply(() -> {
			Transaction t = TransactionManager.getCurrentTransaction();
			Folder f = ContentNodeTestDataUtils.createFolder(node.getFolder(), "Folder");

			ObjectTag blaTag = f.getObjectTag("bla");
			assertThat(blaTag).as("Object Tag 'bla'").isNotNull();
			// An editable copy of the tag is fetched before it is changed and saved.
			blaTag = t.getObject(blaTag, true);
			blaTag.setEnabled(true);
			blaTag.save();

			ObjectTag bla1Tag = t.createObject(ObjectTag.class);
			bla1Tag.setConstructId(htmlConstructId);
			bla1Tag.setEnabled(true);
			// The name is stored with the "object." prefix, while the checks below look the tag up
			// as "bla1".
			bla1Tag.setName("object.bla1");
			bla1Tag.setNodeObject(f);
			// This makes bla1 a child of bla; bla2 below is made a child of bla1, which gives a
			// chain two levels deep.
			bla1Tag.setInTagObject(blaTag);
			bla1Tag.save();

			ObjectTag bla2Tag = t.createObject(ObjectTag.class);
			bla2Tag.setConstructId(htmlConstructId);
			bla2Tag.setEnabled(true);
			bla2Tag.setName("object.bla2");
			bla2Tag.setNodeObject(f);
			bla2Tag.setInTagObject(bla1Tag);
			bla2Tag.save();

			// The folder's cache entry is dirtied so that the folder returned next is loaded after
			// the tags saved above.
			t.dirtObjectCache(Folder.class, f.getId());
			return t.getObject(f);
		});

		Trx.operate(() -> {
			// The same checks run before export and after import, so any difference can only come
			// from the round trip.
			ObjectTag blaTag = folder.getObjectTag("bla");
			ObjectTag bla1Tag = folder.getObjectTag("bla1");
			ObjectTag bla2Tag = folder.getObjectTag("bla2");
			assertThat(blaTag).as("Object Tag 'bla'").isNotNull();
			assertThat(blaTag.getInTagObject()).as("Parent of 'bla'").isNull();
			assertThat(bla1Tag).as("Object Tag 'bla1'").isNotNull();
			assertThat(bla1Tag.getInTagObject()).as("Parent of 'bla1'").isNotNull().isEqualTo(blaTag);
			assertThat(bla2Tag).as("Object Tag 'bla2'").isNotNull();
			assertThat(bla2Tag.getInTagObject()).as("Parent of 'bla2'").isNotNull().isEqualTo(bla1Tag);
		});

		GlobalId folderId = Trx.supply(folder::getGlobalId);

		// Only the folder is passed to Included in the export.
		BuildInformation export = Trx.supply(() -> importExportHelper.exportData("Export Folder", new Included(folder)));

		Trx.operate(() -> folder.delete(true));

		// This confirms the folder is gone, so the import has to recreate it rather than update an
		// existing folder.
		Trx.operate(() -> assertThat(TransactionManager.getCurrentTransaction().getObject(Folder.class, folderId)).isNull());

		Trx.operate(() -> {
			ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, export.getFilename()));
			// The overwrite conflict behavior is used here, unlike the ignore behavior in the node
			// import test.
			Import theImport = new Import(info.getId(), 0, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
			theImport.invoke();
		});

		Folder importedFolder = Trx.supply(() -> TransactionManager.getCurrentTransaction().getObject(Folder.class, folderId));
		assertThat(importedFolder).isNotNull();

		Trx.operate(() -> {
			ObjectTag blaTag = importedFolder.getObjectTag("bla");
			ObjectTag bla1Tag = importedFolder.getObjectTag("bla1");
			ObjectTag bla2Tag = importedFolder.getObjectTag("bla2");
			assertThat(blaTag).as("Object Tag 'bla'").isNotNull();
			assertThat(blaTag.getInTagObject()).as("Parent of 'bla'").isNull();
			assertThat(bla1Tag).as("Object Tag 'bla1'").isNotNull();
			assertThat(bla1Tag.getInTagObject()).as("Parent of 'bla1'").isNotNull().isEqualTo(blaTag);
			assertThat(bla2Tag).as("Object Tag 'bla2'").isNotNull();
			assertThat(bla2Tag.getInTagObject()).as("Parent of 'bla2'").isNotNull().isEqualTo(bla1Tag);
		});
	}

    @Test
	public void testChannelWithRestrictedObjectProperty() throws NodeException {
        // setChannelInfo with the channel's id puts this folder into the channel, under the node's
        // root folder.
        Folder localFolder = ContentNodeTestDataUtils.create(Folder.class, f -> {
            f.setMotherId(node.getFolder().getId());
            f.setName("Local Folder");
            f.setChannelInfo(channel.getId(), null);

			ObjectTag objectTag = f.getObjectTag("restricted");
			assertThat(objectTag).as("Object Tag").isNotNull();
			objectTag.setEnabled(true);
			// The part is looked up by the keyname "html", which is the name passed when the
			// construct was created.
			objectTag.getValues().getByKeyname("html").setValueText("Content of the object tag");
        });
        GlobalId folderId = Trx.execute(NodeObject::getGlobalId, localFolder);

		// The channel's root folder is exported, so the local folder below it is part of the
		// archive.
		BuildInformation export = Trx.execute(c -> importExportHelper.exportData("Export Channel", new Included(c.getFolder())), channel);
		Trx.consume(f -> {
			f.delete(true);
		}, localFolder);

		Trx.operate(t -> {
			// After deletion the global id no longer resolves to a local folder id.
			assertThat(folderId.getLocalId(Folder.class)).as("Deleted folder").isNull();
		});

		Trx.operate(() -> {
			ImportInformation info = importExportHelper.addNewImport(new File(importExportHelper.outputPath, export.getFilename()));
			Import theImport = new Import(info.getId(), 0, false, ImportConflictBehavior.overwrite, new CNWorkPhase(null, "rootimport", "Importing"));
			theImport.invoke();
		});

		localFolder = Trx.supply(t -> {
			// The local id is resolved again from the global id after the import, and the folder
			// is then loaded with it.
			Folder folder = t.getObject(Folder.class, folderId.getLocalId(Folder.class), -1, false);
			return folder;
		});

		assertThat(localFolder).as("Imported folder").isNotNull();
		Trx.consume(f -> {
			ObjectTag objectTag = f.getObjectTag("restricted");
			assertThat(objectTag).as("Object Tag").isNotNull();
			// The check covers the tag and also its text value, so the restricted value is shown
			// to survive the import.
			assertThat(objectTag.getValues().getByKeyname("html")).as("Value").isNotNull().hasFieldOrPropertyWithValue("valueText", "Content of the object tag");
		}, localFolder);
    }
}
