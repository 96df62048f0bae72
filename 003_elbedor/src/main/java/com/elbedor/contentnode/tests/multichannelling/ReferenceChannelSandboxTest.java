package com.elbedor.contentnode.tests.multichannelling;

import static com.elbedor.api.lib.etc.ObjectTransformer.getInt;
import static com.elbedor.api.lib.etc.ObjectTransformer.getInteger;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;

import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.Property;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Sandbox test cases to find out how channels behave in specific cases of references. <br/>
 * For this test, we have 5 different kinds of objects, referenced by the page, (the referenced objects are in folder 49 or in the foreign node):
 * <ul>
 * <li>Inherited object, not localized</li>
 * <li>Localized object in channel (exists separately master and channel)</li>
 * <li>Object in channel, not localized (exists only once, in channel)</li>
 * <li>Object in foreign node, inherited to another channel</li>
 * <li>Object in foreign channel, which is not inherited</li>
 * </ul>
 * We will check all kinds of referenced objects with the rendering results in node and channel
 */
@RunWith(Parameterized.class)
public class ReferenceChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	/**
	 * Enum containing kinds of references
	 */
	public static enum Inheritance {
		/**
		 * Each constant becomes one run of every test method through data(). Tests that ignore
		 * this field still run once per constant.
		 */
		INHERITED, LOCALIZED, LOCAL, FOREIGNNODE, FOREIGNCHANNEL
	};

	/**
	 * Kind of reference to be tested
	 */
	protected Inheritance reference;

	/**
	 * Foreign node
	 */
	protected Node foreignNode;

	/**
	 * Channel in foreign node
	 */
	protected Node foreignChannel;

	/**
	 * ID of foreign node
	 */
	protected int foreignNodeId;

	/**
	 * ID of channel in foreign node
	 */
	protected int foreignChannelId;

	/**
	 * ID of the root folder of the foreign node
	 */
	protected int foreignFolderId;

	/**
	 * Create new instance with given reference
	 * @param reference kind of reference
	 */
	public ReferenceChannelSandboxTest(Inheritance reference) {
		this.reference = reference;
	}

	/**
	 * Return parameters (all kinds of reference)
	 * @return parameters
	 */
	@Parameters(name = "{index}: reference {0}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<Object[]>();
		for (Inheritance reference : Inheritance.values()) {
			// Each array holds exactly one element, matching the single constructor argument.
			data.add(new Object[] { reference });
		}
		return data;
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();

		// create foreign node
		foreignNode = createNode("Foreign Node", "foreign.node", "/Content.Node", "/Content.Node", false, false);
		// getInt falls back to 0 if the id cannot be converted, so a failed conversion gives id 0
		// rather than an exception.
		foreignNodeId = getInt(foreignNode.getId(), 0);
		foreignFolderId = getInt(foreignNode.getFolder().getId(), 0);

		// create channel in foreign node
		foreignChannel = ContentNodeTestDataUtils.createChannel(foreignNode, "Foreign channel", "foreign.channel",
				"/Content.Node");
		foreignChannelId = getInt(foreignChannel.getId(), 0);

		// make template 83 usable in the root folder of the foreign node
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder rootFolder = t.getObject(Folder.class, foreignFolderId, true);
		// The foreign root folder needs template 83 because the FOREIGNNODE and FOREIGNCHANNEL
		// cases create pages there with that template. This must be done before any test runs.
		rootFolder.getTemplates().add(t.getObject(Template.class, 83));
		rootFolder.save();
		// Commit so the template assignment is stored before the tests create pages in the foreign
		// folder.
		t.commit(false);
	}

	/**
	 * Test rendering with a template localized in the channel
	 * @throws Exception
	 */
	@Test
	public void testReferenceTemplate() throws Exception {
		Page testPage = ReferenceHelper.createPage(49, 83);

		// set template source in master and localize the template in the channel
		ReferenceHelper.setTemplateSource(83, "Master");
		// Only the channel copy gets the "Localized" source, so master rendering must still show
		// "Master" and channel rendering "Localized".
		ReferenceHelper.localizeTemplate(channelId, 83, "Localized");

		// verify
		ReferenceHelper.renderingTest(testPage, 10, channelId, "Master", "Localized");
	}

	/**
	 * Test referencing a Page with various reference kinds
	 * @throws Exception
	 */
	@Test
	public void testReferencePage() throws Exception {
		Page testPage = ReferenceHelper.createPage(49, 83);

		// create and publish page in either inherited, localized, local, foreignnode or foreignchannel,
		// depending on the reference kind
		Page referencedPage = null;
		// Every constant has a case, so referencedPage is set before it is dereferenced below. A
		// new constant without a case would fail with a NullPointerException there.
		switch (reference) {
		case INHERITED:
			referencedPage = ReferenceHelper.createPage(49, 83);
			ReferenceHelper.publishPage(referencedPage);
			break;
		case LOCAL:
			referencedPage = ReferenceHelper.createPage(49, 83, channelId);
			ReferenceHelper.publishPage(referencedPage);
			break;
		case LOCALIZED:
			referencedPage = ReferenceHelper.createPage(49, 83);
			ReferenceHelper.publishPage(referencedPage);
			// The master page is published before it is localized, so the master keeps its own
			// file name. The channel version is expected under the same name with "-localized"
			// appended.
			ReferenceHelper.localizeAndPublishPage(channelId, referencedPage.getId());
			break;
		case FOREIGNNODE:
			referencedPage = ReferenceHelper.createPage(foreignFolderId, 83);
			ReferenceHelper.publishPage(referencedPage);
			break;
		case FOREIGNCHANNEL:
			referencedPage = ReferenceHelper.createPage(foreignFolderId, 83, foreignChannelId);
			ReferenceHelper.publishPage(referencedPage);
			break;
		default:
		}

		// set the created page as referenced object
		Tag pageTag = testPage.getTags().get("pageurl");
		Property url = pageTag.getProperties().get("url");
		// Setting the id alone is not enough: the tag must also be activated to render.
		url.setPageId(referencedPage.getId());
		pageTag.setActive(true);

		// save and publish testPage
		ReferenceHelper.savePage(testPage);
		ReferenceHelper.publishPage(testPage);

		// verify
		String expectedMaster = null;
		String expectedChannel = null;

		// if the reference is inherited, it will not be localized and simply point to the
		// originally inherited referenced page
		// if the reference is localized, the master version will be the originally inherited
		// object, the localized version will be the localized object
		// if the reference is local, there will be no rendering result in the master, and
		// the referenced page in the channel will be the local page
		// when referencing foreignnode, testPage will reference the page in foreign node
		// in both master and channel
		// when referencing foreignchannel, the link will be unresolvable in both master and channel
		switch (reference) {
		case INHERITED:
			// Paths inside the same node are relative. For example, a page file name "p.html"
			// renders as "Master Template\n/Content.Node/p.html".
			expectedMaster = "Master Template\n/Content.Node/" + referencedPage.getFileName();
			expectedChannel = "Master Template\n/Content.Node/" + referencedPage.getFileName();
			break;
		case LOCAL:
			expectedMaster = "Master Template\n#";
			expectedChannel = "Master Template\n/Content.Node/" + referencedPage.getFileName();
			break;
		case LOCALIZED:
			expectedMaster = "Master Template\n/Content.Node/" + referencedPage.getFileName();
			expectedChannel = "Master Template\n/Content.Node/" + referencedPage.getFileName() + "-localized";
			break;
		case FOREIGNNODE:
			// A target in another node renders as an absolute URL with that node's hostname, in
			// both master and channel.
			expectedMaster = "Master Template\nhttp://" + foreignNode.getHostname() + "/Content.Node/"
					+ referencedPage.getFileName();
			expectedChannel = "Master Template\nhttp://" + foreignNode.getHostname() + "/Content.Node/"
					+ referencedPage.getFileName();
			break;
		case FOREIGNCHANNEL:
			// A page that exists only in the foreign channel cannot be resolved from this node, so
			// the link renders as "#".
			expectedMaster = "Master Template\n#";
			expectedChannel = "Master Template\n#";
			break;
		default:
		}
		ReferenceHelper.renderingTest(testPage, 10, channelId, expectedMaster, expectedChannel);
	}

	/**
	 * Test referencing a File with various reference kinds
	 * @throws Exception
	 */
	@Test
	public void testReferenceFile() throws Exception {
		Page testPage = ReferenceHelper.createPage(49, 83);

		// create file in either inherited, localized, local, foreignnode or foreignchannel,
		// depending on the reference kind
		File newFile = null;

		// when testing inherited, there will be a newFile which is inherited to master and
		// channel
		// when testing localized, there will be a localized version of newFile in channel
		// when testing local, the newFile will exist only in channel
		// when testing foreignnode, there will be only one newFile which is inherited to
		// targetnode
		// when testing foreignchannel, there will be only one newFile which is not inherited
		// to targetnode
		File fileInMaster = null;
		File fileInChannel = null;
		// Only FOREIGNNODE sets foreign. In FOREIGNCHANNEL both expected files are null, so the
		// hostname prefix is never used.
		boolean foreign = false;
		switch (reference) {
		case INHERITED:
			newFile = ReferenceHelper.createFile(49);
			fileInMaster = newFile;
			fileInChannel = newFile;
			break;
		case LOCAL:
			newFile = ReferenceHelper.createFile(49, channelId);
			fileInChannel = newFile;
			break;
		case LOCALIZED:
			newFile = ReferenceHelper.createFile(49);
			fileInMaster = newFile;
			// The localized copy is a separate File whose name is used for the channel
			// expectation. -1 is the fallback if the id cannot be converted.
			fileInChannel = ReferenceHelper.localizeFile(channelId, getInt(newFile.getId(), -1));
			break;
		case FOREIGNNODE:
			newFile = ReferenceHelper.createFile(foreignFolderId);
			fileInMaster = newFile;
			fileInChannel = newFile;
			foreign = true;
			break;
		case FOREIGNCHANNEL:
			newFile = ReferenceHelper.createFile(foreignFolderId, foreignChannelId);
			fileInMaster = null;
			fileInChannel = null;
			break;
		default:
		}

		// set the created file as referenced object
		Tag fileTag = testPage.getTags().get("fileurl");
		Property fileId = fileTag.getProperties().get("file");
		// newFile is non-null only because every constant assigns it above.
		fileId.setFileId(getInteger(newFile.getId(), -1));
		fileTag.setActive(true);

		// save and publish testPage
		ReferenceHelper.savePage(testPage);
		ReferenceHelper.publishPage(testPage);

		// verify
		// if the file is null in master or in channel, the rendering result of the file will be #
		String expectedMaster = "Master Template\n";
		// A null file on either side means the reference cannot be resolved there and renders as
		// "#". For example, in LOCAL the master expects "Master Template\n#".
		if (fileInMaster != null) {
			if (foreign) {
				expectedMaster += "http://" + foreignNode.getHostname();
			}
			expectedMaster += "/Content.Node/" + fileInMaster.getName();
		} else {
			expectedMaster += "#";
		}
		String expectedChannel = "Master Template\n";
		if (fileInChannel != null) {
			if (foreign) {
				expectedChannel += "http://" + foreignNode.getHostname();
			}
			expectedChannel += "/Content.Node/" + fileInChannel.getName();
		} else {
			expectedChannel += "#";
		}
		ReferenceHelper.renderingTest(testPage, 10, channelId, expectedMaster, expectedChannel);
	}

	/**
	 * Test referencing an Image with various reference kinds
	 * @throws Exception
	 */
	@Test
	public void testReferenceImage() throws Exception {
		Page testPage = ReferenceHelper.createPage(49, 83);

		// create image in either inherited, localized, local, foreignnode or foreignchannel,
		// depending on the reference kind
		ImageFile newImage = null;

		// when testing inherited, there will be a newImage which is inherited to master and
		// channel
		// when testing localized, there will be a localized version of newImage in channel
		// when testing local, the newImage will exist only in channel
		// when testing foreignnode, there will be only one newImage which is inherited to
		// targetnode
		// when testing foreignchannel, there will be only one newImage which is not inherited
		// to targetnode
		ImageFile imageInMaster = null;
		ImageFile imageInChannel = null;
		boolean foreign = false;
		switch (reference) {
		case INHERITED:
			newImage = ReferenceHelper.createImage(49);
			imageInMaster = newImage;
			imageInChannel = newImage;
			break;
		case LOCAL:
			newImage = ReferenceHelper.createImage(49, channelId);
			imageInChannel = newImage;
			break;
		case LOCALIZED:
			newImage = ReferenceHelper.createImage(49);
			imageInMaster = newImage;
			// This is the image counterpart of localizeFile. The channel expectation uses the
			// localized image's name.
			imageInChannel = ReferenceHelper.localizeImage(channelId, getInt(newImage.getId(), -1));
			break;
		case FOREIGNNODE:
			newImage = ReferenceHelper.createImage(foreignFolderId);
			imageInMaster = newImage;
			imageInChannel = newImage;
			foreign = true;
			break;
		case FOREIGNCHANNEL:
			newImage = ReferenceHelper.createImage(foreignFolderId, foreignChannelId);
			imageInMaster = null;
			imageInChannel = null;
			break;
		default:
		}

		// set the created image as referenced object
		Tag fileTag = testPage.getTags().get("imageurl");
		Property fileId = fileTag.getProperties().get("img");
		fileId.setImageId(getInteger(newImage.getId(), -1));
		fileTag.setActive(true);

		// save and publish testPage
		ReferenceHelper.savePage(testPage);
		ReferenceHelper.publishPage(testPage);

		// verify
		// if the image is null in master or in channel, the rendering result of the image will be #
		String expectedMaster = "Master Template\n";
		if (imageInMaster != null) {
			if (foreign) {
				expectedMaster += "http://" + foreignNode.getHostname();
			}
			expectedMaster += "/Content.Node/" + imageInMaster.getName();
		} else {
			expectedMaster += "#";
		}
		String expectedChannel = "Master Template\n";
		if (imageInChannel != null) {
			if (foreign) {
				expectedChannel += "http://" + foreignNode.getHostname();
			}
			expectedChannel += "/Content.Node/" + imageInChannel.getName();
		} else {
			expectedChannel += "#";
		}
		ReferenceHelper.renderingTest(testPage, 10, channelId, expectedMaster, expectedChannel);
	}

	/**
	 * Test referencing a Folder with various reference kinds
	 * @throws Exception
	 */
	@Test
	public void testReferenceFolder() throws Exception {
		Page testPage = ReferenceHelper.createPage(49, 83);

		// create folder in either inherited, localized, local, foreignnode or foreignchannel,
		// depending on the reference kind
		Folder newFolder = null;

		// when testing inherited, there will be a newFolder which is inherited to master and
		// channel
		// when testing localized, there will be a localized version of newFolder in channel
		// when testing local, the newFolder will exist only in channel
		// when testing foreignnode, there will be only one newFolder which is inherited to
		// targetnode
		// when testing foreignchannel, there will be only one newFolder which is not inherited
		// to targetnode
		Folder folderInMaster = null;
		Folder folderInChannel = null;
		boolean foreign = false;
		switch (reference) {
		case INHERITED:
			newFolder = ReferenceHelper.createFolder(49);
			folderInMaster = newFolder;
			folderInChannel = newFolder;
			break;
		case LOCAL:
			newFolder = ReferenceHelper.createFolder(49, channelId);
			folderInChannel = newFolder;
			break;
		case LOCALIZED:
			newFolder = ReferenceHelper.createFolder(49);
			folderInMaster = newFolder;
			folderInChannel = ReferenceHelper.localizeFolder(channelId, getInt(newFolder.getId(), -1));
			break;
		case FOREIGNNODE:
			newFolder = ReferenceHelper.createFolder(foreignFolderId);
			folderInMaster = newFolder;
			folderInChannel = newFolder;
			foreign = true;
			break;
		case FOREIGNCHANNEL:
			newFolder = ReferenceHelper.createFolder(foreignFolderId, foreignChannelId);
			folderInMaster = null;
			folderInChannel = null;
			break;
		default:
		}

		// set the created folder as referenced object
		Tag fileTag = testPage.getTags().get("folderurl");
		Property fileId = fileTag.getProperties().get("folder");
		fileId.setFolderId(getInteger(newFolder.getId(), -1));
		fileTag.setActive(true);

		// save and publish testPage
		ReferenceHelper.savePage(testPage);
		ReferenceHelper.publishPage(testPage);

		// verify
		// if the folder is null in master or in channel, the rendering result of the folder
		// will be #
		String expectedMaster = "Master Template\n";
		if (folderInMaster != null) {
			if (foreign) {
				expectedMaster += "http://" + foreignNode.getHostname();
			}
			// No slash is added between "/Content.Node" and the publish directory, so the
			// expectation relies on getPublishDir() starting with "/".
			expectedMaster += "/Content.Node" + folderInMaster.getPublishDir();
		} else {
			expectedMaster += "#";
		}
		String expectedChannel = "Master Template\n";
		if (folderInChannel != null) {
			if (foreign) {
				expectedChannel += "http://" + foreignNode.getHostname();
			}
			expectedChannel += "/Content.Node" + folderInChannel.getPublishDir();
		} else {
			expectedChannel += "#";
		}
		ReferenceHelper.renderingTest(testPage, 10, channelId, expectedMaster, expectedChannel);
	}

	/**
	 * Test referencing a template tag of a template localized in the channel
	 * @throws Exception
	 */
	@Test
	public void testReferenceTemplateTag() throws Exception {
		Page testPage = ReferenceHelper.createPage(49, 83);

		// create new template and template tag in master
		Template newTemplate = TransactionManager.getCurrentTransaction().createObject(Template.class);
		newTemplate.setFolderId(49);
		newTemplate.setName("testTemplate");
		newTemplate.setDescription("Test description");
		newTemplate.setMlId(1);
		newTemplate.setSource("");
		// The template must be saved first, so that it has an id for setTemplateId on the tag
		// below.
		newTemplate.save();
		TemplateTag newTemplateTag = TransactionManager.getCurrentTransaction().createObject(
				TemplateTag.class);
		newTemplateTag.setConstructId(3);
		newTemplateTag.setName("testTag");
		newTemplateTag.setEnabled(true);
		newTemplateTag.getValues().getByKeyname("text").setValueText("master-tag");
		newTemplateTag.setTemplateId(newTemplate.getId());
		newTemplateTag.save();
		// The tag is committed before it is added to the template's tag map and the template is
		// saved a second time.
		TransactionManager.getCurrentTransaction().commit(false);

		// add the tag to the template and save the template again
		newTemplate.getTemplateTags().put("testTag", newTemplateTag);
		newTemplate.save();
		TransactionManager.getCurrentTransaction().commit(false);

		// set the created template tag as referenced object
		Tag contentTag = testPage.getTags().get("templatetag");
		Property tag = contentTag.getProperties().get("tag");
		// Both the template tag id and its template id are set on the reference.
		tag.setTemplateTagId(getInteger(newTemplateTag.getId(), -1));
		tag.setTemplateId(getInteger(newTemplate.getId(), -1));
		contentTag.setActive(true);

		// save and publish test page
		ReferenceHelper.savePage(testPage);
		ReferenceHelper.publishPage(testPage);

		// localize the template in channel
		Template localizedTemplate = newTemplate.copy();
		// Giving the copy the master's channel set id makes it the localized version of
		// newTemplate in channelId, not an unrelated template.
		localizedTemplate.setChannelInfo(channelId, newTemplate.getChannelSetId());

		// save localized tag in localized template
		localizedTemplate.getTemplateTag("testTag").getValues().getByKeyname("text").setValueText("channel-tag");
		localizedTemplate.save();
		TransactionManager.getCurrentTransaction().commit(false);

		// verify
		String expectedMaster = "Master Template\nmaster-tag";
		String expectedChannel = "Master Template\nchannel-tag";
		ReferenceHelper.renderingTest(testPage, 10, channelId, expectedMaster, expectedChannel);
	}

	/**
	 * Test referencing a content tag of a page localized in the channel
	 * @throws Exception
	 */
	@Test
	public void testReferenceContentTag() throws Exception {
		Page testPage = ReferenceHelper.createPage(49, 83);

		// create a page with content tag content.
		Page referencedPage = ReferenceHelper.createPage(49, 83);
		ReferenceHelper.createTag(referencedPage.getId());
		ReferenceHelper.savePage(referencedPage);
		ReferenceHelper.publishPage(referencedPage);

		// reload the page
		referencedPage = ReferenceHelper.loadPage(referencedPage.getId());

		// set the reference in testPage
		Tag contentTag = testPage.getTags().get("contenttag");
		Property tag = contentTag.getProperties().get("tag");
		// The content tag reference needs both the tag id and the id of the page that owns it.
		tag.setContentTagId(referencedPage.getTags().get("textshort1").getId());
		tag.setPageId(referencedPage.getId());
		contentTag.setActive(true);

		ReferenceHelper.savePage(testPage);
		ReferenceHelper.publishPage(testPage);

		// The referenced page is localized after the test page is published. The channel rendering
		// must then resolve the reference to the localized page's changed tag.
		ReferenceHelper.localizeAndPublishPageWithChangedContentTag(channelId, getInt(referencedPage.getId(), -1));

		// verify
		String expectedMaster = "Master Template\nmaster-tag";
		String expectedChannel = "Master Template\nchannel-tag";
		ReferenceHelper.renderingTest(testPage, 10, channelId, expectedMaster, expectedChannel);
	}

}
