/*
 * Renders a channel localization of a master page through PageResourceImpl and checks the rendered
 * content and tagmap properties, with and without inherited data. setUp links a new content
 * repository holding two tagmap entries to the channel node and creates a template in the master
 * root folder. It then creates a master page and its localized copy in the channel. Every test
 * renders that copy through createRenderResponse with different tagmap and inherited flags. The
 * template prints the page name and node.folder.name separated by " -- ", which is why each
 * expected string reads as a page name followed by " -- Test Channel".
 */
package com.elbedor.contentnode.tests.multichannelling;

import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.request.LinksType;
import com.elbedor.contentnode.rest.model.response.PageRenderResponse;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;

import org.junit.Before;
import org.junit.Test;

public class InheritPageRenderChannelSandboxTest extends AbstractMultichannellingSandboxTest {

	private Template template;

	private Node masterNode;

	private Folder masterFolder;

	private PageResourceImpl pageResource;

	/**
	 * setUp builds the master page and its localization for each test; only the localized page is
	 * rendered, while the master supplies the inherited content and properties.
	 */
	private Page masterPage;

	private Page localizedPage;

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		Transaction transaction = TransactionManager.getCurrentTransaction();
		masterNode = transaction.getObject(Node.class, 10);
		// The content repository and its tagmap entries are attached to the channel node, which is
		// the same node id later passed to render.
		initContentRepository(transaction.getObject(Node.class, channelId));
		masterFolder = masterNode.getFolder();
		template = createTemplate(masterNode);

		pageResource = new PageResourceImpl();
		// The resource is given the transaction obtained above, the same one in which the template
		// and pages are created next.
		pageResource.setTransaction(transaction);

		masterPage = createPage("Master Page");
		localizedPage = localize(masterPage, "Channel Page localized");
	}

	@Test
	public void testRenderPageInheritedContent() throws Exception {
		boolean inherited = true;
		boolean tagmap = true;

		PageRenderResponse response = createRenderResponse(tagmap, inherited);
		// The content shows the localized page name and the inherited content shows the master
		// page name; both resolve node.folder.name to Test Channel.
		assertEquals("Check inherited content response", "Master Page -- Test Channel", response.getInheritedContent());
		assertEquals("Check content response", "Channel Page localized -- Test Channel", response.getContent());
	}

	@Test
	public void testRenderPageInheritedProperties() throws Exception {
		boolean inherited = true;
		boolean tagmap = true;

		PageRenderResponse response = createRenderResponse(tagmap, inherited);
		// Both maps hold exactly the two tagmap entries, keyed by their map names test and name.
		assertEquals("Checking number of tagmap entries", 2, response.getProperties().size());
		assertEquals("Checking number of inherited tagmap entries", 2, response.getInheritedProperties().size());
		assertEquals("Node name of localized page", "Test Channel", response.getProperties().get("test"));
		assertEquals("Node name of inherited page", "Test Channel", response.getInheritedProperties().get("test"));
		assertEquals("Name of localized page", "Channel Page localized", response.getProperties().get("name"));
		assertEquals("Name of inherited page", "Master Page", response.getInheritedProperties().get("name"));
	}

	@Test
	public void testRenderPageNoInheritedContent() throws Exception {
		boolean inherited = false;
		boolean tagmap = false;

		PageRenderResponse response = createRenderResponse(tagmap, inherited);
		// With both flags false, the response carries neither inherited content nor a properties
		// map.
		assertEquals("Inherited content response not expected", null, response.getInheritedContent());
		assertEquals("Check content response", "Channel Page localized -- Test Channel", response.getContent());
		assertEquals("Inherited properties entries not expected", null, response.getProperties());
	}

	@Test
	public void testRenderPageNoInheritedContentWhenTagmap() throws Exception {
		boolean inherited = false;
		boolean tagmap = true;

		PageRenderResponse response = createRenderResponse(tagmap, inherited);
		assertEquals("Checking number of tagmap entries", 2, response.getProperties().size());
		// With tagmap true and inherited false, the response carries only the localized page's
		// properties.
		assertEquals("Inherited properties entries not expected", null, response.getInheritedProperties());
	}

	@Test
	public void testRenderPageNoInheritedProperties() throws Exception {
		boolean inherited = false;
		boolean tagmap = true;

		PageRenderResponse response = createRenderResponse(tagmap, inherited);
		assertEquals("Checking number of tagmap entries", 2, response.getProperties().size());
		assertEquals("Inherited tagmap entries not expected", null, response.getInheritedProperties());
		assertEquals("Node name of localized page", "Test Channel", response.getProperties().get("test"));
		assertEquals("Name of localized page", "Channel Page localized", response.getProperties().get("name"));
	}

	private PageRenderResponse createRenderResponse(boolean tagmap, boolean inherited) throws Exception {
		// Renders the localized page for the channel and passes the tagmap and inherited flags
		// through; assertResponseCode checks the response before it is returned.
		PageRenderResponse response = pageResource.render(localizedPage.getId().toString(), channelId, null, false, null, LinksType.frontend, tagmap, inherited, false);
		assertResponseCode(response);
		return response;
	}

	private void initContentRepository(Node node) throws NodeException, ReadOnlyException, InsufficientPrivilegesException, TransactionException {
		Transaction t = TransactionManager.getCurrentTransaction();
		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName("test");
		cr.setMultichannelling(false);

		// The entries are added to the repository's entry list before the save call, so they are
		// saved together with it.
		createTagmapEntries(cr);
		cr.save();
		t.commit(false);

		// The connection settings are written straight to the contentrepository table by the saved
		// repository's id; this runs after the commit, so the row exists.
		DBUtils.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] { "mysql", "jdbc:mariadb://localhost/test", "test", "", cr.getId() });

		// The node is fetched again with the extra true argument before it is changed, then linked
		// to the repository and set to publish into the content map.
		node = t.getObject(Node.class, node.getId(), true);
		node.setContentrepositoryId(cr.getId());
		node.setPublishContentmap(true);
		node.save();
		t.commit(false);
	}

	private void createTagmapEntries(ContentRepository cr) throws NodeException, ReadOnlyException {
		Transaction t = TransactionManager.getCurrentTransaction();
		TagmapEntry contentEntry = t.createObject(TagmapEntry.class);
		// Each map name becomes the property key in render responses: test holds node.folder.name
		// and name holds page.name, which are the keys the tests read.
		contentEntry.setMapname("test");
		contentEntry.setTagname("node.folder.name");
		contentEntry.setObject(10007);
		contentEntry.setAttributeTypeId(5);

		TagmapEntry pageNameEntry = t.createObject(TagmapEntry.class);
		pageNameEntry.setMapname("name");
		pageNameEntry.setTagname("page.name");
		pageNameEntry.setObject(10007);
		pageNameEntry.setOptimized(true);
		pageNameEntry.setAttributeTypeId(1);

		cr.getEntries().add(contentEntry);
		cr.getEntries().add(pageNameEntry);
	}

	private Page localize(Page masterPage, String name) throws NodeException, ReadOnlyException, InsufficientPrivilegesException, TransactionException {
		Page localizedPage = masterPage.copy();
		// The copy gets the channel id and the master's channel set id, which makes it the master
		// page's localization in the channel rather than an unrelated page.
		localizedPage.setChannelInfo(channelId, masterPage.getChannelSetId());
		localizedPage.setName(name);
		localizedPage.save();
		TransactionManager.getCurrentTransaction().commit(false);
		return localizedPage;
	}

	private Page createPage(String name) throws NodeException, ReadOnlyException, InsufficientPrivilegesException, TransactionException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page masterPage = t.createObject(Page.class);
		masterPage.setFolderId(masterFolder.getId());
		masterPage.setName(name);
		masterPage.setTemplateId(template.getId());
		masterPage.save();
		t.commit(false);

		return masterPage;
	}

	private Template createTemplate(Node master) throws NodeException, ReadOnlyException, InsufficientPrivilegesException, TransactionException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);
		template.setFolderId(masterFolder.getId());
		template.setMlId(1);
		template.setName("test render template");
		// The template outputs the page name, " -- " and node.folder.name; rendering for the
		// channel resolves node.folder.name to Test Channel in every expected string.
		template.setSource("<node page.name> -- <node node.folder.name>");
		template.save();
		t.commit(false);

		return template;
	}
}
