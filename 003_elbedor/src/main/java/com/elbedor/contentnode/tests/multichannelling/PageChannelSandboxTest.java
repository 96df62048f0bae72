/*
 * Checks how pages behave across a master node and its channels: which node a page belongs to, how
 * localized copies replace their masters, and how the page REST resources report the results. Most
 * tests build folders, templates and pages in the current transaction and use setChannelInfo to
 * make an object local to a channel or to localize it there. They commit with t.commit(false) so
 * that later REST calls see the rows, then check response codes, list sizes, inheritance flags,
 * ids and tag sets. Listing tests query both PageResource.list and the legacy
 * FolderResource.getPages with the same parameter beans and expect the same results from each. Two
 * protected helpers take a creation node and a translation node as parameters, and pairs of @Test
 * methods call them. Both helpers end by translating a second time and by running a SQL check for
 * duplicate language variants.
 */
package com.elbedor.contentnode.tests.multichannelling;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.PagePreviewRequest;
import com.elbedor.contentnode.rest.model.response.LegacyPageListResponse;
import com.elbedor.contentnode.rest.model.response.PageListResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.PagePreviewResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.rest.resource.PageResource;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.InFolderParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyFilterParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacyPagingParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.LegacySortParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PageListParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.PublishableParameterBean;
import com.elbedor.contentnode.rest.resource.parameter.WastebinParameterBean;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases for page channeling in rest api
 *
 */
public class PageChannelSandboxTest extends AbstractMultichannellingSandboxTest {
	/**
	 * Creates two master pages in a new folder under node 10's root folder and localizes the
	 * second one into channelId. It then lists the folder from the channel's point of view. Two
	 * masters and one localization must give exactly 2 entries, not 3: the localized copy takes
	 * the place of its master. The first page is matched by its master id and must be inherited.
	 * The second is matched by the copy's own id and must not be inherited.
	 */
	@Test
	public void testPageInheritanceAndLocalizing() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Folder masterNodeRootFolder = masterNode.getFolder();
		Folder testFolder = t.createObject(Folder.class);

		testFolder.setName("pageTestFolder");
		testFolder.setMotherId(masterNodeRootFolder.getId());

		testFolder.save();
		// The folder is committed before any page is put into it, and the permission handler is
		// refreshed after that commit.
		t.commit(false);
		t.refreshPermHandler();

		Page newPageFirst = t.createObject(Page.class);

		newPageFirst.setDescription("Some description");
		newPageFirst.setFilename("testFile.html");
		newPageFirst.setFolderId(testFolder.getId());
		newPageFirst.setName("SomeName");
		newPageFirst.setTemplateId(79);
		newPageFirst.save();

		Page newPageSecond = t.createObject(Page.class);

		newPageSecond.setDescription("Some description2");
		newPageSecond.setFilename("testFile2.html");
		newPageSecond.setFolderId(testFolder.getId());
		newPageSecond.setName("SomeName2");
		newPageSecond.setTemplateId(79);

		// This channel set id is later given to the copy's setChannelInfo. Sharing it is what
		// makes the copy a localization of this master in channelId rather than an unrelated page.
		Integer channelSetId = newPageSecond.getChannelSetId();

		newPageSecond.save();
		t.commit(false);

		// The copy takes over the name, filename and description, which is why the assertions
		// below expect the master's values on the localized entry.
		Page localCopy = newPageSecond.copy();

		localCopy.setChannelInfo(channelId, channelSetId);
		localCopy.save();
		t.commit(false);

		// The folder id is turned into a string for the REST bean; getInt falls back to -1 if the
		// id cannot be converted.
		String folderId = Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1));
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(folderId);
		// The node id makes the listing resolve pages as the channel sees them, so localized
		// copies replace their masters.
		PageListParameterBean pageListParams = new PageListParameterBean().setNodeId(channelId);
		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		LegacySortParameterBean sort = new LegacySortParameterBean();
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		PublishableParameterBean publishableParameterBean = new PublishableParameterBean();
		WastebinParameterBean wastebinParameterBean = new WastebinParameterBean();

		// The legacy filter, sort and paging beans are converted here so that the newer list call
		// and the legacy getPages call below get the same parameter values.
		PageListResponse pageListResponse = ContentNodeRESTUtils.getPageResource().list(inFolder, pageListParams, filter
				.toFilterParameterBean(), sort.toSortParameterBean(), paging.toPagingParameterBean(),
				publishableParameterBean, wastebinParameterBean);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK, pageListResponse.getResponseInfo()
				.getResponseCode());
		Assert.assertNotNull("Check if the page list is null", pageListResponse.getItems());
		// The count excludes the second master because its localized copy replaces it in the
		// channel view.
		Assert.assertTrue("Check if the page list contains elements", pageListResponse.getItems().size() == 2);

		// Both flags must end up true, so a list of two unrelated pages cannot pass just by having
		// the right size.
		boolean isFirstChecked = false;
		boolean isSecondChecked = false;

		for (com.elbedor.contentnode.rest.model.Page page : pageListResponse.getItems()) {
			Assert.assertEquals("Check if page folder id is the same", testFolder.getId(), page.getFolderId());
			Assert.assertEquals("Check if page template id is the same", Integer.valueOf(79), page.getTemplateId());

			// An inherited page keeps the master's id in the channel listing.
			if (page.getId().equals(newPageFirst.getId())) {
				Assert.assertEquals("Check if page name is the same", "SomeName", page.getName());
				Assert.assertEquals("Check if page filename is the same", "testFile.html", page.getFileName());
				Assert.assertEquals("Check if page description is the same", "Some description", page
						.getDescription());
				Assert.assertTrue("Check if the page is inherited", page.isInherited());
				isFirstChecked = true;
			}

			// A localized entry carries the copy's own id, not the master's, so it is matched
			// against localCopy.
			if (page.getId().equals(localCopy.getId())) {
				Assert.assertEquals("Check if page name is the same", "SomeName2", page.getName());
				Assert.assertEquals("Check if page filename is the same", "testFile2.html", page.getFileName());
				Assert.assertEquals("Check if page description is the same", "Some description2", page.getDescription());
				Assert.assertTrue("Check if the page is inherited", !page.isInherited());
				isSecondChecked = true;
			}
		}

		Assert.assertTrue("Check if the test went through both pages", isFirstChecked && isSecondChecked);

		// The legacy endpoint takes the folder id string and the same beans; its checks repeat
		// those of the newer endpoint.
		LegacyPageListResponse legacyPageListResponse = ContentNodeRESTUtils.getFolderResource().getPages(inFolder.folderId, inFolder,
				pageListParams, filter, sort, paging, publishableParameterBean, wastebinParameterBean);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK, legacyPageListResponse.getResponseInfo()
				.getResponseCode());
		Assert.assertNotNull("Check if the page list is null", legacyPageListResponse.getPages());
		Assert.assertTrue("Check if the page list contains elements", legacyPageListResponse.getPages().size() == 2);

		// The flags are reset so the second pass proves both pages again for the legacy response.
		isFirstChecked = false;
		isSecondChecked = false;

		for (com.elbedor.contentnode.rest.model.Page page : legacyPageListResponse.getPages()) {
			Assert.assertEquals("Check if page folder id is the same", testFolder.getId(), page.getFolderId());
			Assert.assertEquals("Check if page template id is the same", Integer.valueOf(79), page.getTemplateId());

			if (page.getId().equals(newPageFirst.getId())) {
				Assert.assertEquals("Check if page name is the same", "SomeName", page.getName());
				Assert.assertEquals("Check if page filename is the same", "testFile.html", page.getFileName());
				Assert.assertEquals("Check if page description is the same", "Some description", page.getDescription());
				Assert.assertTrue("Check if the page is inherited", page.isInherited());
				isFirstChecked = true;
			}

			if (page.getId().equals(localCopy.getId())) {
				Assert.assertEquals("Check if page name is the same", "SomeName2", page.getName());
				Assert.assertEquals("Check if page filename is the same", "testFile2.html", page.getFileName());
				Assert.assertEquals("Check if page description is the same", "Some description2", page.getDescription());
				Assert.assertTrue("Check if the page is inherited", !page.isInherited());
				isSecondChecked = true;
			}
		}

		Assert.assertTrue("Check if the test went through both pages", isFirstChecked && isSecondChecked);
	}

	/**
	 * Check that in the page specified by its id, no multiple language variants with the same
	 * language exist.
	 * @param pageId id of a page in the set of language variants that will be checked
	 * @throws NodeException
	 */
	protected void assertNoMultipleTranslations(final int pageId) throws NodeException {
		// Any page of the set will do, because only its content set id is used, and that id is
		// shared by all language variants.
		Transaction t = TransactionManager.getCurrentTransaction();

		// load the given page
		final Page page = t.getObject(Page.class, pageId);

		// Groups the pages of one content set by language group and channel. A row with count
		// above one means two pages of the same language exist in the same channel. Because
		// channel_id is part of the grouping, a German master and its German localization in a
		// channel are allowed side by side.
		DBUtils.executeStatement("select count(*), contentgroup_id, contentset_id from page where contentset_id = ? group by contentgroup_id, contentset_id, channel_id having count(*) > 1", new SQLExecutor() {
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				// Binds the content set of the given page, so all of its language variants in
				// every channel are examined.
				stmt.setInt(1, page.getContentsetId());
			}

			// The query returns only offending groups, so any row at all fails the assertion.
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				Assert.assertFalse("There must not be multiple language variants with the same language", rs.next());
			}
		});
	}

	/**
	 * Helper method for testing
	 * @param pageCreationNodeId node id (master or channel) where the master page is going to be created
	 * @param pageTranslationNodeId node id (channel) where the master page is going to be translated
	 * @throws Exception
	 */
	protected void testLocalizedPageTranslation(int pageCreationNodeId, int pageTranslationNodeId) throws Exception {
		// Creates a German master page in pageCreationNodeId and localizes it in
		// pageTranslationNodeId. It then translates the localized copy to "en" in that node and
		// checks the variants seen from both nodes. A second translate must return the existing
		// translation, and the SQL check must find no duplicate language.
		Transaction t = TransactionManager.getCurrentTransaction();

		// add german and english to master node
		testContext.getDBSQLUtils().executeQueryManipulation(
				"insert into node_contentgroup (node_id, contentgroup_id, sortorder) values (10, 1, 1);");
		testContext.getDBSQLUtils().executeQueryManipulation(
				"insert into node_contentgroup (node_id, contentgroup_id, sortorder) values (10, 2, 2);");

		// The creation node may be the master (10) or a channel; its root folder becomes the
		// parent of the test folder.
		Node pageCreationNode = t.getObject(Node.class, pageCreationNodeId);
		Folder masterRootFolder = pageCreationNode.getFolder();
		Folder testFolder = t.createObject(Folder.class);

		testFolder.setName("pageTestFolder");
		testFolder.setMotherId(masterRootFolder.getId());
		// When pages are created in a channel, the folder is made local to that channel too, using
		// the folder's own channel set id.
		if (pageCreationNode.isChannel()) {
			testFolder.setChannelInfo(pageCreationNode.getId(), testFolder.getChannelSetId());
		}
		testFolder.save();
		t.commit(false);
		t.refreshPermHandler();

		Page masterPageGerman = t.createObject(Page.class);
		ContentLanguage german = t.getObject(ContentLanguage.class, 1);
		ContentLanguage english = t.getObject(ContentLanguage.class, 2);

		masterPageGerman.setDescription("Some description");
		masterPageGerman.setFilename("testFile.html");
		masterPageGerman.setFolderId(testFolder.getId());
		masterPageGerman.setName("SomeName");
		masterPageGerman.setTemplateId(79);
		masterPageGerman.setLanguage(german);
		// Same rule for the page: in a channel it becomes a local object there rather than a
		// master in node 10.
		if (pageCreationNode.isChannel()) {
			masterPageGerman.setChannelInfo(pageCreationNode.getId(), masterPageGerman.getChannelSetId());
		}
		// Read after the optional setChannelInfo, so the localized copy below joins the set of the
		// page just configured.
		Integer channelSetId = masterPageGerman.getChannelSetId();
		masterPageGerman.save();
		t.commit(false);

		// The copy in the translation node is the localized German page that will be translated.
		Page localizedGerman = masterPageGerman.copy();

		localizedGerman.setChannelInfo(pageTranslationNodeId, channelSetId);

		localizedGerman.save();
		t.commit(false);

		// The resource is bound to the test's transaction, so its calls work on the same
		// transaction as the objects created above.
		PageResourceImpl pageResource = new PageResourceImpl();

		pageResource.setTransaction(t);
		// Translates the localized copy, not the master, to "en", in the context of the
		// translation node; the response code must be OK.
		PageLoadResponse translatedInChannel = pageResource.translate(ObjectTransformer.getInt(localizedGerman.getId(),
				-1), "en", true, pageTranslationNodeId);

		Assert.assertTrue("Check if translating in channel succeeded", translatedInChannel.getResponseInfo()
				.getResponseCode().equals(ResponseCode.OK));

		// The new translation is committed before it is reloaded by id.
		t.commit(false);

		// The translation is reloaded in the translation node's context, where it must report
		// language "en" and not be modified.
		translatedInChannel = pageResource.load(Integer.toString(translatedInChannel.getPage().getId()), false, false,
				false, true, false, false, false, false, false, false, pageTranslationNodeId, null);

		Assert.assertEquals("Check for language", "en", translatedInChannel.getPage().getLanguage());
		Assert.assertFalse("Check page status", translatedInChannel.getPage().isModified());

		// The master is loaded in its creation node's context to check what the channel
		// translation did there.
		PageLoadResponse masterPage = pageResource.load(ObjectTransformer.getString(masterPageGerman.getId(), ""),
				false, false, false, true, false, false, false, false, false, false, ObjectTransformer.getInt(
						pageCreationNode.getId(), 0), null);

		// Translating in the channel must also have created an English variant of the master in
		// the creation node, giving German plus English, 2 variants.
		Assert
				.assertEquals("Check that the masterpage was translated in the master node", 2, masterPage.getPage()
						.getLanguageVariants().size());
		// That English master variant is looked up by the English language id and must be offline.
		Assert
				.assertFalse("Check that translated masterpage was taken offline", masterPage.getPage()
						.getLanguageVariants().get(english.getId()).isOnline());

		// Loading the master's id in the translation node's context must resolve to the localized
		// copy.
		PageLoadResponse localizedMasterPage = pageResource.load(ObjectTransformer.getString(
				masterPageGerman.getId(), ""), false, false, false, true, false, false, false, false, false, false,
				pageTranslationNodeId, null);

		assertResponseCode(localizedMasterPage);
		// The id of the returned page equals localizedGerman's id, which shows the id was resolved
		// by channel.
		Assert.assertEquals("Check localized page", localizedGerman.getId(), localizedMasterPage.getPage().getId());
		Assert.assertEquals("Check language variants of localized page", 2, localizedMasterPage.getPage()
				.getLanguageVariants().size());
		// In the channel, the English variant of the localized page must be the translation
		// created there.
		Assert.assertEquals("Check localized translation", translatedInChannel.getPage().getId(),
				localizedMasterPage.getPage().getLanguageVariants().get(english.getId()).getId());

		com.elbedor.contentnode.rest.model.Page localTranslation = translatedInChannel.getPage();

		// Translating the same page to the same language again must return the existing
		// translation instead of a new page.
		translatedInChannel = pageResource.translate(ObjectTransformer.getInt(localizedGerman.getId(), -1), "en", true,
				pageTranslationNodeId);

		Assert.assertEquals("Check the translation after translating again", localTranslation.getId(),
				translatedInChannel.getPage().getId());
		// The database check confirms that the repeated translation did not add a second English
		// page in any channel.
		assertNoMultipleTranslations(masterPageGerman.getId());
	}

	/**
	 * Test whether a localized page can be translated in a node, when the master content
	 * is in the master node.
	 * @throws Exception
	 */
	@Test
	public void testLocalizedPageTranslation() throws Exception {
		// Page created in master node 10, then localized and translated in channelId.
		testLocalizedPageTranslation(10, channelId);
	}

	/**
	 * Test whether a localized page, which is created in a channel can be translated in a subchannel
	 * @throws Exception
	 */
	@Test
	public void testLocalizedPageTranslationFromChannel() throws Exception {
		// Page created locally in channelId, then localized and translated in the subchannel.
		testLocalizedPageTranslation(channelId, subChannelId);
	}

	/**
	 * Helper method for testing
	 * @param pageCreateNodeId id of a node (master or channel) where the master page is created
	 * @param pageTranslationNodeId id of a (sub)channel where the master page is going to be translated
	 * @throws Exception
	 */
	protected void testInheritedPageTranslation(int pageCreateNodeId, int pageTranslationNodeId) throws Exception {
		// Like the localized helper, but the page is never localized. The master id itself is
		// translated in the translation node, so the channel still inherits the German page while
		// it gets its own English translation.
		Transaction t = TransactionManager.getCurrentTransaction();

		// add german and english to master node
		testContext.getDBSQLUtils().executeQueryManipulation(
				"insert into node_contentgroup (node_id, contentgroup_id, sortorder) values (10, 1, 1);");
		testContext.getDBSQLUtils().executeQueryManipulation(
				"insert into node_contentgroup (node_id, contentgroup_id, sortorder) values (10, 2, 2);");

		ContentLanguage german = t.getObject(ContentLanguage.class, 1);
		ContentLanguage english = t.getObject(ContentLanguage.class, 2);

		Node pageCreateNode = t.getObject(Node.class, pageCreateNodeId);
		Folder masterRootFolder = pageCreateNode.getFolder();
		Folder testFolder = t.createObject(Folder.class);

		// Unlike the localized helper, the folder gets no channel info here, even when the
		// creation node is a channel; only the page is made local to that channel.
		testFolder.setName("pageTestFolder");
		testFolder.setMotherId(masterRootFolder.getId());
		testFolder.save();
		t.commit(false);
		t.refreshPermHandler();

		Page masterPageGerman = t.createObject(Page.class);

		masterPageGerman.setDescription("Some description");
		masterPageGerman.setFilename("testFile.html");
		masterPageGerman.setFolderId(testFolder.getId());
		masterPageGerman.setName("SomeName");
		masterPageGerman.setTemplateId(79);
		masterPageGerman.setLanguage(german);
		// In a channel creation node the page becomes local to it, so the translation node then
		// inherits a page from a channel.
		if (pageCreateNode.isChannel()) {
			masterPageGerman.setChannelInfo(pageCreateNode.getId(), masterPageGerman.getChannelSetId());
		}
		masterPageGerman.save();
		t.commit(false);

		PageResourceImpl pageResource = new PageResourceImpl();

		pageResource.setTransaction(t);
		// The master's own id is translated because the page is inherited, not localized, in the
		// translation node.
		PageLoadResponse translatedInChannel = pageResource.translate(ObjectTransformer.getInt(masterPageGerman
				.getId(), -1), "en", true, pageTranslationNodeId);

		Assert.assertTrue("Check if translating in channel succeeded", translatedInChannel.getResponseInfo()
				.getResponseCode().equals(ResponseCode.OK));

		t.commit(false);

		// The translation is reloaded in the translation node's context and must be English and
		// unmodified.
		translatedInChannel = pageResource.load(Integer.toString(translatedInChannel.getPage().getId()), false, false,
				false, true, false, false, false, false, false, false, pageTranslationNodeId, null);

		Assert.assertEquals("Check for language", "en", translatedInChannel.getPage().getLanguage());
		Assert.assertFalse("Check page status", translatedInChannel.getPage().isModified());

		// Seen from the creation node, the master must have two variants, the English one offline,
		// as in the localized case.
		PageLoadResponse masterPage = pageResource.load(ObjectTransformer.getString(masterPageGerman.getId(), ""),
				false, false, false, true, false, false, false, false, false, false, ObjectTransformer.getInt(
						pageCreateNode.getId(), 0), null);

		Assert
				.assertEquals("Check that the masterpage was translated in the master node", 2, masterPage.getPage()
						.getLanguageVariants().size());
		Assert
				.assertFalse("Check that translated masterpage was taken offline", masterPage.getPage()
						.getLanguageVariants().get(english.getId()).isOnline());

		// Loaded in the translation node, the inherited page must keep the master's id, since no
		// localized copy replaces it.
		PageLoadResponse inheritedMasterPage = pageResource.load(ObjectTransformer.getString(
				masterPageGerman.getId(), ""), false, false, false, true, false, false, false, false, false, false,
				pageTranslationNodeId, null);

		assertResponseCode(inheritedMasterPage);
		Assert.assertEquals("Check inherited page", masterPageGerman.getId(), inheritedMasterPage.getPage().getId());
		Assert.assertEquals("Check language variants of inherited page", 2, inheritedMasterPage.getPage()
				.getLanguageVariants().size());
		// The English variant seen through the inherited page is the translation created in the
		// channel.
		Assert.assertEquals("Check localized translation", translatedInChannel.getPage().getId(), inheritedMasterPage
				.getPage().getLanguageVariants().get(english.getId()).getId());

		com.elbedor.contentnode.rest.model.Page localTranslation = translatedInChannel.getPage();

		// A second translate of the master must return the same translation id; the database check
		// follows.
		translatedInChannel = pageResource.translate(ObjectTransformer.getInt(masterPageGerman.getId(), -1), "en",
				true, pageTranslationNodeId);

		Assert.assertEquals("Check the translation after translating again", localTranslation.getId(),
				translatedInChannel.getPage().getId());
		assertNoMultipleTranslations(masterPageGerman.getId());
	}

	/**
	 * Test whether an inherited page can be translated in a (sub)channel when the creation of the
	 * master content was done in the master node
	 * @throws Exception
	 */
	@Test
	public void testInheritedPageTranslation() throws Exception {
		// Master content created in node 10, translated in channelId.
		testInheritedPageTranslation(10, channelId);
	}

	/**
	 * Test whether an inherited page can be translated in a subchannel when the creation of the
	 * master content was done in the channel
	 * @throws Exception
	 */
	@Test
	public void testInheritedPageTranslationChannel() throws Exception {
		// Master content created locally in channelId, translated in the subchannel.
		testInheritedPageTranslation(channelId, subChannelId);
	}

	/**
	 * A page put into a master folder but given channel info before its first save becomes local
	 * to channelId. Listed for the channel, it is the only entry and not inherited; listed without
	 * a node id, the folder holds no pages.
	 */
	@Test
	public void testPageAsLocalObjectInChannel() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, 10);
		Folder masterNodeFolder = node.getFolder();
		Folder testFolder = t.createObject(Folder.class);

		testFolder.setName("pageTestFolder");
		testFolder.setMotherId(masterNodeFolder.getId());

		testFolder.save();
		t.commit(false);
		t.refreshPermHandler();

		Page newPageFirst = t.createObject(Page.class);

		newPageFirst.setDescription("Some description");
		newPageFirst.setFilename("testFile.html");
		newPageFirst.setFolderId(testFolder.getId());
		newPageFirst.setName("SomeName");
		newPageFirst.setTemplateId(79);

		// The channel set id is read from the unsaved page and passed back with channelId, so the
		// page is created as a channel object from the start.
		Integer channelSetId = newPageFirst.getChannelSetId();

		newPageFirst.setChannelInfo(channelId, channelSetId);

		newPageFirst.save();
		t.commit(false);

		// A listing bean without a node id is kept for the master listing at the end; the channel
		// listings use clones.
		PageResource pageResource = ContentNodeRESTUtils.getPageResource();
		String folderId = Integer.toString(ObjectTransformer.getInt(testFolder.getId(), -1));
		InFolderParameterBean inFolder = new InFolderParameterBean().setFolderId(folderId);
		PageListParameterBean pageListParameterBean = new PageListParameterBean();

		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		LegacySortParameterBean sort = new LegacySortParameterBean();
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		PublishableParameterBean publishableParameterBean = new PublishableParameterBean();
		WastebinParameterBean wastebinParameterBean = new WastebinParameterBean();
		// clone() lets the node id be set on a copy, so pageListParameterBean stays without a node
		// id for the master listing below.
		PageListResponse pageListResponse = pageResource.list(inFolder, pageListParameterBean.clone().setNodeId(
				channelId), filter.toFilterParameterBean(), sort.toSortParameterBean(), paging
				.toPagingParameterBean(), publishableParameterBean, wastebinParameterBean);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK, pageListResponse.getResponseInfo()
				.getResponseCode());
		Assert.assertNotNull("Check if the page list is null", pageListResponse.getItems());
		// Exactly one entry: the local page, with all of its saved fields.
		Assert.assertTrue("Check if the page list contains elements", pageListResponse.getItems().size() == 1);
		Assert.assertEquals("Check if page folder id is the same", testFolder.getId(), pageListResponse.getItems()
				.get(0).getFolderId());
		Assert.assertEquals("Check if page template id is the same", Integer.valueOf(79), pageListResponse.getItems()
				.get(0).getTemplateId());
		Assert.assertEquals("Check if page name is the same", "SomeName", pageListResponse.getItems().get(0).getName());
		Assert.assertEquals("Check if page filename is the same", "testFile.html", pageListResponse.getItems()
				.get(0).getFileName());
		Assert.assertEquals("Check if page description is the same", "Some description", pageListResponse.getItems()
				.get(0).getDescription());
		// A page local to the channel is not inherited there.
		Assert.assertTrue("Check if the page is inherited", !pageListResponse.getItems().get(0).isInherited());

		// The legacy endpoint gets a fresh clone with the channel id and must report the same
		// single local page.
		FolderResource folderResource = ContentNodeRESTUtils.getFolderResource();
		LegacyPageListResponse legacyPageListResponse = folderResource.getPages(inFolder.folderId, inFolder,
				pageListParameterBean.clone().setNodeId(channelId), filter, sort, paging,
				publishableParameterBean, wastebinParameterBean);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK, legacyPageListResponse.getResponseInfo()
				.getResponseCode());
		Assert.assertNotNull("Check if the page list is null", legacyPageListResponse.getPages());
		Assert.assertTrue("Check if the page list contains elements",
				legacyPageListResponse.getPages().size() == 1);
		Assert.assertEquals("Check if page folder id is the same", testFolder.getId(), legacyPageListResponse
				.getPages().get(0).getFolderId());
		Assert.assertEquals("Check if page template id is the same", Integer.valueOf(79), legacyPageListResponse
				.getPages().get(0).getTemplateId());
		Assert.assertEquals("Check if page name is the same", "SomeName", legacyPageListResponse.getPages()
				.get(0).getName());
		Assert.assertEquals("Check if page filename is the same", "testFile.html", legacyPageListResponse
				.getPages().get(0).getFileName());
		Assert.assertEquals("Check if page description is the same", "Some description", legacyPageListResponse
				.getPages().get(0).getDescription());
		Assert.assertTrue("Check if the page is inherited", !legacyPageListResponse.getPages().get(0).isInherited());

		// check list for master
		pageListResponse = pageResource.list(inFolder, pageListParameterBean, filter.toFilterParameterBean(), sort
				.toSortParameterBean(), paging.toPagingParameterBean(), publishableParameterBean,
				wastebinParameterBean);

		Assert.assertEquals("Check the reponse code", ResponseCode.OK, pageListResponse.getResponseInfo()
				.getResponseCode());
		// The unchanged bean has no node id, so the folder is listed from the master's side, where
		// the channel-local page does not show.
		Assert.assertTrue("Check if the page list contains elements", pageListResponse.getItems().size() == 0);
		legacyPageListResponse = folderResource.getPages(inFolder.folderId, inFolder, pageListParameterBean, filter,
				sort, paging, publishableParameterBean, wastebinParameterBean);
		Assert.assertEquals("Check the reponse code", ResponseCode.OK, legacyPageListResponse.getResponseInfo()
				.getResponseCode());
		Assert.assertTrue("Check if the page list contains elements",
				legacyPageListResponse.getPages().size() == 0);
	}

	/**
	 * Creates a page local to channelId and localizes it in the subchannel with the same channel
	 * set id. The channel's page must count as a master, the subchannel copy must not.
	 */
	@Test
	public void testLocalizingPageFromChannel() throws NodeException {

		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, 10);
		Folder masterNodeFolder = node.getFolder();
		Folder testFolder = t.createObject(Folder.class);

		testFolder.setName("pageTestFolder");
		testFolder.setMotherId(masterNodeFolder.getId());
		testFolder.save();
		t.commit(false);

		Page channelPage = t.createObject(Page.class);

		channelPage.setDescription("Some description");
		channelPage.setFilename("testFile.html");
		channelPage.setFolderId(testFolder.getId());
		channelPage.setName("SomeName");
		channelPage.setTemplateId(79);

		// The channel set id is captured before setChannelInfo so the subchannel copy can join the
		// same set.
		Integer channelSetId = channelPage.getChannelSetId();

		channelPage.setChannelInfo(channelId, channelSetId);
		channelPage.save();
		t.commit(false);

		// The copy in the subchannel uses the channel page's set id, making it a localization of a
		// page that is itself local to a channel.
		Page subChannelPage = channelPage.copy();

		subChannelPage.setChannelInfo(subChannelId, channelSetId);
		subChannelPage.save();
		t.commit(false);

		// A page created in a channel counts as a master for its own set, even though it is not in
		// node 10.
		Assert.assertTrue("Check whether page in channel is a master", channelPage.isMaster());
		Assert.assertFalse("Check whether page in subchannel is no master", subChannelPage.isMaster());
	}

	/**
	 * Sets up one page local to channelId in the channel's root folder and one master page in node
	 * 10's root folder. It then calls delete with different node contexts; the inline comments
	 * give the expected code of each call.
	 */
	@Test
	public void testdeletePageFromChannel() throws NodeException {

		Transaction t = TransactionManager.getCurrentTransaction();
		Node masterNode = t.getObject(Node.class, 10);
		Node channel = t.getObject(Node.class, channelId);
		Folder masterNodeFolder = masterNode.getFolder();
		Folder channelFolder = channel.getFolder();
		Page localPage = t.createObject(Page.class);
		localPage.setName("SomeName");
		localPage.setFolderId(channelFolder.getId());
		localPage.setTemplateId(79);

		// The channel set id read here is passed back with channelId so the page is local to the
		// channel.
		Integer channelSetId = localPage.getChannelSetId();

		localPage.setChannelInfo(channelId, channelSetId);
		localPage.save();
		t.commit(false);

		// This page gets no channel info, so it is a master in node 10 and is inherited by
		// channelId.
		Page inheritedPage = t.createObject(Page.class);
		inheritedPage.setName("SomeName");
		inheritedPage.setFolderId(masterNodeFolder.getId());
		inheritedPage.setTemplateId(79);
		inheritedPage.save();
		t.commit(false);

		// Each delete call takes the page id as a string and the node in whose context it runs;
		// only the node decides whether deleting the inherited page is allowed.
		PageResourceImpl pageResource = new PageResourceImpl();
		pageResource.setTransaction(t);

		// Test deleting non inherited page in channel ( Should work )
		Assert.assertEquals("Check response code", ResponseCode.OK, pageResource.delete(localPage.getId().toString(),
				channelId).getResponseInfo().getResponseCode());
		// Test deleting inherited page in channel ( Should fail )
		Assert.assertEquals("Check response code", ResponseCode.FAILURE, pageResource.delete(
				inheritedPage.getId().toString(), channelId).getResponseInfo().getResponseCode());
		// Test deleting inherited page in master ( Should work )
		Assert.assertEquals("Check response code", ResponseCode.OK, pageResource.delete(
				inheritedPage.getId().toString(), 10).getResponseInfo().getResponseCode());

	}

	/**
	 * Test previewing local page
	 * @throws NodeException
	 */
	@Test
	public void testPagePreview() throws NodeException {
		// Previews a channel-local page built by createLocalPageInLocalFolder. The template
		// renders page.url and page.name, and the expected preview "Preview #SomeName" means
		// page.url renders as "#" in a preview while the name renders as "SomeName".
		Transaction t = TransactionManager.getCurrentTransaction();
		Page localPage = createLocalPageInLocalFolder(t, "Preview <node page.url><node page.name>");
		PageResourceImpl pageResource = new PageResourceImpl();

		pageResource.setTransaction(t);

		PagePreviewRequest pageRequest = new PagePreviewRequest();
		// The cast fixes which getPage overload receives the null argument.
		com.elbedor.contentnode.rest.model.Page page = ModelBuilder.getPage(localPage, (Collection<String>) null);

		pageRequest.setPage(page);

		// The preview works from the REST model in the request, not from a page id.
		PagePreviewResponse pagePreviewResponse = pageResource.preview(pageRequest);

		Assert.assertEquals("Check response OK", ResponseCode.OK, pagePreviewResponse.getResponseInfo()
				.getResponseCode());
		// Template "Preview <node page.url><node page.name>" becomes "Preview " + "#" +
		// "SomeName".
		Assert.assertEquals("Check preview", "Preview #SomeName", pagePreviewResponse.getPreview());
	}

	/**
	 * Creates a local page in a local folder of in a channel
	 * @param t transaction
	 * @param templateSource template source
	 * @return page
	 */
	private Page createLocalPageInLocalFolder(Transaction t, String templateSource)
			throws NodeException, ReadOnlyException, InsufficientPrivilegesException, TransactionException {
		// Builds a folder local to channelId under the channel's root folder, a template stored in
		// that folder with the given source, and a page local to channelId that uses the template.
		// The folder is committed on its own; the template and the page are committed together at
		// the end.
		Node channel = t.getObject(Node.class, channelId);
		Folder channelFolder = channel.getFolder();
		Folder localFolder = t.createObject(Folder.class);

		localFolder.setName("Local folder");
		localFolder.setMotherId(channelFolder.getId());
		// The folder's own channel set id is passed with channelId, so the folder becomes a local
		// folder of the channel.
		localFolder.setChannelInfo(channelId, localFolder.getChannelSetId());
		localFolder.save();
		t.commit(false);

		// The template gets no channel info; it is only stored in the local folder.
		Template masterTemplate = t.createObject(Template.class);

		masterTemplate.setFolderId(localFolder.getId());
		masterTemplate.setName("Master template");
		masterTemplate.setSource(templateSource);
		masterTemplate.save();

		// The page's name "SomeName" is what the preview test expects page.name to render.
		Page localPage = t.createObject(Page.class);
		localPage.setName("SomeName");
		localPage.setFolderId(localFolder.getId());
		localPage.setTemplateId(masterTemplate.getId());

		Integer channelSetId = localPage.getChannelSetId();

		localPage.setChannelInfo(channelId, channelSetId);
		localPage.save();
		t.commit(false);
		return localPage;
	}

	/**
	 * Saves two pages with the same name, one in channelId's root folder and one in
	 * sideChannelId's. Both keep "testpage", so pages in these two channels do not clash on names.
	 * Nothing is committed; the names are read back after save.
	 */
	@Test
	public void testSideChannelSameNameCreation() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node channel = t.getObject(Node.class, channelId);
		Node sideChannel = t.getObject(Node.class, sideChannelId);
		Folder channelFolder = channel.getFolder();
		Folder sideChannelFolder = sideChannel.getFolder();

		Page p1 = t.createObject(Page.class);
		// setChannelInfo is called before the name and folder are set, with the node id and a null
		// channel set id.
		p1.setChannelInfo(channel.getId(), null);
		p1.setName("testpage");
		p1.setFolderId(channelFolder.getId());
		p1.setTemplateId(79);

		Page p2 = t.createObject(Page.class);
		p2.setChannelInfo(sideChannel.getId(), null);
		p2.setName("testpage");
		p2.setFolderId(sideChannelFolder.getId());
		p2.setTemplateId(79);

		// Order of saves matters in the related tests: a clash renames the page saved second.
		p1.save();
		p2.save();

		Assert.assertEquals("testpage", p1.getName());
		Assert.assertEquals("testpage", p2.getName());
	}

	/**
	 * A page in channelId is saved first, then one with the same name in the subchannel. The
	 * subchannel page is renamed "testpage 1", so a clash is detected towards descendant channels.
	 */
	@Test
	public void testDescendantChannelSameNameCreation() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node channel = t.getObject(Node.class, channelId);
		Node subChannel = t.getObject(Node.class, subChannelId);
		Folder channelFolder = channel.getFolder();
		Folder subChannelFolder = subChannel.getFolder();

		Page p1 = t.createObject(Page.class);
		p1.setChannelInfo(channel.getId(), null);
		p1.setName("testpage");
		p1.setFolderId(channelFolder.getId());
		p1.setTemplateId(79);

		Page p2 = t.createObject(Page.class);
		p2.setChannelInfo(subChannel.getId(), null);
		p2.setName("testpage");
		p2.setFolderId(subChannelFolder.getId());
		p2.setTemplateId(79);

		p1.save();
		p2.save();

		Assert.assertEquals("testpage", p1.getName());
		// The second save gets the suffix " 1": "testpage" becomes "testpage 1".
		Assert.assertEquals("testpage 1", p2.getName());
	}

	/**
	 * The reverse order: the subchannel page is saved first and keeps its name, and the channel
	 * page saved second becomes "testpage 1". Clashes are therefore also detected towards ancestor
	 * channels, and the suffix again goes to the later save.
	 */
	@Test
	public void testAncestorChannelSameNameCreation() throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node channel = t.getObject(Node.class, channelId);
		Node subChannel = t.getObject(Node.class, subChannelId);
		Folder channelFolder = channel.getFolder();
		Folder subChannelFolder = subChannel.getFolder();

		Page p1 = t.createObject(Page.class);
		p1.setChannelInfo(subChannel.getId(), null);
		p1.setName("testpage");
		p1.setFolderId(subChannelFolder.getId());
		p1.setTemplateId(79);

		Page p2 = t.createObject(Page.class);
		p2.setChannelInfo(channel.getId(), null);
		p2.setName("testpage");
		p2.setFolderId(channelFolder.getId());
		p2.setTemplateId(79);

		p1.save();
		p2.save();

		Assert.assertEquals("testpage", p1.getName());
		// As in the descendant case, only p2, the page saved second, is renamed.
		Assert.assertEquals("testpage 1", p2.getName());
	}

	/**
	 * Test that a page can be created with templates in different nodes, if there are inherited objectLocalizations
	 * @throws NodeException
	 */
	@Test
	public void testPageCreateTemplateMultiChanneling() throws NodeException {
		// Builds a construct with one part, a master template in node 10 with tag1, and a
		// localization of it in channelId that adds tag2. A page is then created in node 10 naming
		// the channel template and in channelId naming the master template. The master page gets
		// only tag1, and the channel page gets tag1 and tag2 and is not inherited. So the template
		// version used follows the node the page is created in, not the template id passed.
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterFolder = masterNode.getFolder();
		Construct construct = t.createObject(Construct.class);

		construct.setKeyword("testtag");
		construct.setName("Test (de)", 1);
		construct.setName("Test (en)", 2);
		construct.setIconName("icon.png");
		// The construct is made available in the master node only.
		construct.getNodes().add(masterNode);

		Part htmlPart = t.createObject(Part.class);

		htmlPart.setKeyname("html");
		htmlPart.setHidden(false);
		htmlPart.setEditable(1);
		htmlPart.setName("html", 1);
		htmlPart.setName("html", 2);
		htmlPart.setPartOrder(1);
		htmlPart.setPartTypeId(10);

		// The part is added to the construct's own part list, so saving the construct also saves
		// the part.
		List<Part> parts = construct.getParts();

		parts.add(htmlPart);
		construct.save();

		Template masterTemplate = t.createObject(Template.class);
		masterTemplate.setFolderId(masterFolder.getId());
		masterTemplate.setName("Master template");
		masterTemplate.setSource("<node tag1>");

		// template tag in master template
		TemplateTag tag1 = t.createObject(TemplateTag.class);

		tag1.setConstructId(construct.getId());
		tag1.setPublic(true);
		tag1.setName("tag1");
		// The tag is stored under the same name the source refers to, "<node tag1>".
		masterTemplate.getTags().put("tag1", tag1);
		masterTemplate.save();

		// The copy takes over tag1, and the shared channel set id makes it the channelId
		// localization of the master template.
		Template channelTemplate = masterTemplate.copy();

		channelTemplate.setChannelInfo(channelId, masterTemplate.getChannelSetId());
		channelTemplate.setName("Channel template");
		channelTemplate.setSource("<node tag1><node tag2>");

		// add second tag in channel template
		TemplateTag tag2 = tag1.copy();

		tag2.setName("tag2");
		channelTemplate.getTags().put("tag2", tag2);
		channelTemplate.save();

		// Both templates and the construct are committed before the REST create calls.
		t.commit(false);

		PageResourceImpl pageResource = new PageResourceImpl();

		pageResource.setTransaction(t);

		PageCreateRequest req = new PageCreateRequest();

		req.setFolderId(Integer.toString(ObjectTransformer.getInt(masterFolder.getId(), -1)));
		req.setNodeId(10);
		// The channel template's id is passed, yet the page is created in node 10, where that id
		// must resolve to the master template with only tag1.
		req.setTemplateId(ObjectTransformer.getInt(channelTemplate.getId(), -1));
		PageLoadResponse masterResponse = pageResource.create(req);

		t.commit(false);

		pageResource.setTransaction(t);
		req = new PageCreateRequest();
		req.setFolderId(Integer.toString(ObjectTransformer.getInt(masterFolder.getId(), -1)));
		req.setNodeId(channelId);
		// The reverse: the master template's id is used in channelId, where it must resolve to the
		// channel template with tag1 and tag2.
		req.setTemplateId(ObjectTransformer.getInt(masterTemplate.getId(), -1));

		PageLoadResponse channelResponse = pageResource.create(req);

		Assert.assertNotNull(masterResponse.getPage());
		Assert.assertTrue(masterResponse.getPage().getTags().containsKey("tag1"));
		Assert.assertFalse(masterResponse.getPage().getTags().containsKey("tag2"));

		Assert.assertNotNull(channelResponse.getPage());
		// The page created through the REST create call in channelId is local to the channel, not
		// inherited.
		Assert.assertTrue(!channelResponse.getPage().isInherited());
		Assert.assertTrue(channelResponse.getPage().getTags().containsKey("tag1"));
		Assert.assertTrue(channelResponse.getPage().getTags().containsKey("tag2"));
	}

	/**
	 * Test that hiding a single page does not result in dependencies in another channel
	 * @throws Exception
	 */
	@Test
	public void testHiding() throws Exception {
		// Builds a link construct available in node 10 and channelId, a template rendering link1,
		// a published master target page and a published link page in channelId's root folder
		// whose url part points to the target. After dirt processing and a publish run, the target
		// is localized in channelId and published. The test then counts DEPENDENCY publishqueue
		// rows for the link page per node: one each for channelId and the subchannel, none for
		// node 10 and the side channel.
		Transaction t = TransactionManager.getCurrentTransaction();

		Node masterNode = t.getObject(Node.class, 10);
		Folder masterRootFolder = masterNode.getFolder();
		Node channelNode = t.getObject(Node.class, channelId);
		Folder channelRootFolder = channelNode.getFolder();

		Construct construct = t.createObject(Construct.class);

		construct.setKeyword("link");
		construct.setName("Link (de)", 1);
		construct.setName("Link (en)", 2);
		construct.setIconName("icon.png");
		construct.getNodes().add(masterNode);
		// The construct must be usable in the channel because the link page lives in the channel's
		// root folder.
		construct.getNodes().add(channelNode);

		Part urlPart = t.createObject(Part.class);

		urlPart.setKeyname("url");
		urlPart.setHidden(false);
		urlPart.setEditable(1);
		urlPart.setName("Url", 1);
		urlPart.setName("Url", 2);
		urlPart.setPartOrder(1);
		urlPart.setPartTypeId(4);

		List<Part> parts = construct.getParts();

		parts.add(urlPart);
		construct.save();

		// The template is created in node 10's root folder; its source "<node link1>" refers to
		// the link tag.
		Template template = t.createObject(Template.class);

		template.setFolderId(masterRootFolder.getId());
		template.setMlId(1);
		template.setName("Test Template");
		template.setSource("<node link1>");

		template.save();
		t.commit(false);

		Page targetPage = t.createObject(Page.class);

		targetPage.setTemplateId(template.getId());
		targetPage.setFolderId(masterRootFolder.getId());
		targetPage.save();
		// The target is saved and published before any page links to it.
		targetPage.publish();

		Page linkPage = t.createObject(Page.class);

		linkPage.setTemplateId(template.getId());
		linkPage.setFolderId(channelRootFolder.getId());

		// A content tag of the link construct is added to the page's content; getInt falls back to
		// 0 if the id cannot be converted.
		ContentTag tag = linkPage.getContent().addContentTag(ObjectTransformer.getInt(construct.getId(), 0));

		tag.setEnabled(true);

		// The url part is looked up by its keyname "url" from the tag's values.
		PartType partType = tag.getValues().getByKeyname("url").getPartType();

		// Linking needs a page URL part type; any other type fails the test at once, with the
		// class named in the message.
		if (partType instanceof PageURLPartType) {
			((PageURLPartType) partType).setTargetPage(targetPage);
		} else {
			Assert.fail("Wrong parttype " + partType.getClass());
		}
		linkPage.save();
		linkPage.publish();

		t.commit(false);

		// The dirt queue is drained and a publish run is made before the localization. The rows
		// counted at the end are then checked after this point, once the target has been
		// localized.
		testContext.getContext().waitForDirtqueueWorker(testContext.getDBSQLUtils());
		testContext.getContext().publish(false, true);

		final Page subChannelPage = targetPage.copy();

		// The copy is localized in channelId using the target's channel set id, so in that channel
		// it replaces the target the link page points to.
		subChannelPage.setChannelInfo(channelId, targetPage.getChannelSetId());
		subChannelPage.save();
		subChannelPage.publish();

		t.commit(false);

		// Waiting again lets the dirt events from the localization be processed before the
		// publishqueue is read.
		testContext.getContext().waitForDirtqueueWorker(testContext.getDBSQLUtils());

		// Expected DEPENDENCY counts per node id: node 10 → 0, channelId → 1, subChannelId → 1,
		// sideChannelId → 0.
		Map<Integer, Integer> expectedPublishQueueEntries = new HashMap<>();

		expectedPublishQueueEntries.put(10, 0);
		expectedPublishQueueEntries.put(channelId, 1);
		expectedPublishQueueEntries.put(subChannelId, 1);
		expectedPublishQueueEntries.put(sideChannelId, 0);

		for (Map.Entry<Integer, Integer> entry : expectedPublishQueueEntries.entrySet()) {
			// Copied into final locals because the anonymous SQLExecutor below can only capture
			// final or effectively final variables.
			final int checkChannelId = entry.getKey();
			final int expected = entry.getValue();

			// Counts DEPENDENCY rows for the link page, as a page object type, in one channel at a
			// time.
			DBUtils.executeStatement(
					"select count(*) from publishqueue where action = ? and obj_type = ? and obj_id = ? and channel_id = ?",
					new SQLExecutor() {
						@Override
						public void prepareStatement(PreparedStatement stmt) throws SQLException {
							stmt.setString(1, "DEPENDENCY");
							stmt.setInt(2, Page.TYPE_PAGE);
							// setObject is used because the page id is an object value rather than
							// a primitive int.
							stmt.setObject(3, linkPage.getId());
							stmt.setInt(4, checkChannelId);
						}

						@Override
						public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
							// count(*) without grouping returns exactly one row, so the single
							// next() always positions on the count.
							rs.next();
							Assert.assertEquals("Check DEPENDENCY entries in publishtable for channel " + checkChannelId,
									expected, rs.getInt(1));
						}

					});
		}
	}

	/**
	 * Test that creating a master page in a local folder will result in no master page (because it is in a local folder)
	 * @throws Exception
	 */
	@Test
	public void testCreateMasterPageInLocalFolder() throws Exception {
		// Saves a page with no channel info into a folder that is local to channelId. Listed for
		// the channel, it appears as a local page (1) and never as inherited (0), on both
		// endpoints. So the local folder makes the page local even though it was created like a
		// master.
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.getObject(Node.class, 10);
		Folder masterNodeFolder = node.getFolder();
		Folder testFolder = t.createObject(Folder.class);

		testFolder.setName("Local folder");
		testFolder.setMotherId(masterNodeFolder.getId());
		// The folder's own channel set id is passed with channelId, making it a local folder of
		// the channel under node 10's root folder.
		testFolder.setChannelInfo(channelId, testFolder.getChannelSetId());
		testFolder.save();
		t.commit(false);

		Page newPage = t.createObject(Page.class);

		newPage.setFolderId(testFolder.getId());
		newPage.setName("SomeName");
		newPage.setTemplateId(79);
		// The page is saved and committed like a master page; only its folder is channel-local.
		newPage.save();
		t.commit(false);

		PageResource pageResource = ContentNodeRESTUtils.getPageResource();
		// Here the folder id string comes from getString, with null as the fallback.
		InFolderParameterBean inFolder = new InFolderParameterBean()
				.setFolderId(ObjectTransformer.getString(testFolder.getId(), null));
		// The same bean is reused for all four calls; each call sets the inherited flag
		// explicitly, so the result does not depend on what the previous call left in it.
		PageListParameterBean pageListParameterBean = new PageListParameterBean().setNodeId(channelId);

		LegacyFilterParameterBean filter = new LegacyFilterParameterBean();
		LegacySortParameterBean sort = new LegacySortParameterBean();
		LegacyPagingParameterBean paging = new LegacyPagingParameterBean();
		PublishableParameterBean publishableParameterBean = new PublishableParameterBean();
		WastebinParameterBean wastebinParameterBean = new WastebinParameterBean();

		// test inheritedPages
		PageListResponse inheritedPagesResponse = pageResource.list(inFolder,
				pageListParameterBean.setInherited(true), filter.toFilterParameterBean(),
				sort.toSortParameterBean(), paging.toPagingParameterBean(), publishableParameterBean,
				wastebinParameterBean);
		// An inherited-only listing in the channel must be empty, since the page did not become a
		// master in node 10.
		assertResponseCode(inheritedPagesResponse);
		Assert.assertEquals("Check # of inherited pages", 0, inheritedPagesResponse.getItems().size());

		FolderResource folderResource = ContentNodeRESTUtils.getFolderResource();
		// The legacy endpoint is queried with inherited set to true again and must also return no
		// pages.
		LegacyPageListResponse legacyInheritedPagesResponse = folderResource.getPages(inFolder.folderId, inFolder,
				pageListParameterBean.setInherited(true), filter, sort, paging, publishableParameterBean,
				wastebinParameterBean);
		assertResponseCode(legacyInheritedPagesResponse);
		Assert.assertEquals("Check # of legacyInherited pages", 0, legacyInheritedPagesResponse.getPages().size());

		// test local pages
		PageListResponse localPagesResponse = pageResource.list(inFolder, pageListParameterBean
				.setInherited(false), filter.toFilterParameterBean(), sort.toSortParameterBean(), paging
				.toPagingParameterBean(), publishableParameterBean, wastebinParameterBean);
		// A local-only listing must return the one page created in the local folder.
		assertResponseCode(localPagesResponse);
		Assert.assertEquals("Check # of local pages", 1, localPagesResponse.getItems().size());

		LegacyPageListResponse legacyLocalPagesResponse = folderResource.getPages(inFolder.folderId, inFolder,
				pageListParameterBean.setInherited(false), filter, sort, paging, publishableParameterBean,
				wastebinParameterBean);
		// The legacy local listing must agree with the newer endpoint and return one page.
		assertResponseCode(legacyLocalPagesResponse);
		Assert.assertEquals("Check # of local pages", 1, legacyLocalPagesResponse.getPages().size());
	}
}
