/*
 * Tests the page REST resource against a test database, calling render, load, translate, publish
 * and preview and comparing the output with expected strings. Most tests run inside Trx blocks as
 * the user loaded in setUp. Helper methods create folders, templates, pages, translations and tags
 * through the REST resources, and each helper opens its own transaction. The overview tests share
 * state: preparePageOverviewTestData must run first to fill the folder and page fields, which
 * doOverviewSortTest then reuses across many renders. doOverviewSortTest changes global feature
 * preferences only for the length of one render and then restores them.
 */
package com.elbedor.contentnode.tests.rest;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.contentnode.rest.exceptions.EntityNotFoundException;
import com.elbedor.contentnode.rest.model.ContentNodeItem;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.NodeFeature;
import com.elbedor.contentnode.rest.model.Overview;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.Property;
import com.elbedor.contentnode.rest.model.Reference;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.request.ContentTagCreateRequest;
import com.elbedor.contentnode.rest.model.request.FolderCreateRequest;
import com.elbedor.contentnode.rest.model.request.FolderSaveRequest;
import com.elbedor.contentnode.rest.model.request.LinksType;
import com.elbedor.contentnode.rest.model.request.PageCreateRequest;
import com.elbedor.contentnode.rest.model.request.PagePreviewRequest;
import com.elbedor.contentnode.rest.model.request.PagePublishRequest;
import com.elbedor.contentnode.rest.model.request.PageSaveRequest;
import com.elbedor.contentnode.rest.model.response.FolderLoadResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.PagePreviewResponse;
import com.elbedor.contentnode.rest.model.response.PageRenderResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.response.TagCreateResponse;
import com.elbedor.contentnode.rest.resource.FolderResource;
import com.elbedor.contentnode.rest.resource.PageResource;
import com.elbedor.contentnode.rest.resource.impl.FolderResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.NodeResourceImpl;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.i18n.CNI18nString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The class-level annotation lists MULTICHANNELLING under unset. doOverviewSortTest still writes
 * the "multichannelling" preference explicitly around each render it performs.
 */
@GCNFeature(unset = { Feature.MULTICHANNELLING })
public class PageRenderSandboxTest {

	// JUnit rule that supplies the database test context. setUp uses its transaction, and
	// doOverviewSortTest reads its node configuration.
	@Rule
	public DBTestContext testContext = new DBTestContext();

	// Construct id used for tags whose "template" part receives Velocity code. createTag asserts
	// that this construct exists before building a tag from it.
	public static final int VELOCITY_CONSTRUCT_ID = 2;

	// Construct id used in testRenderVelocity2 for the "shorty" tag, whose "text" part holds node
	// notation.
	public static final int TEXT_SHORT_CONSTRUCT_ID = 3;

	// Construct id used in testRenderVelocity3. Its parts are keyed "html" and "htmllive", and
	// createTag only fills part keys that the construct really has.
	public static final int MIXED_CONSTRUCT_ID = 15;

	// Fixture page id, kept as a String because the REST render and load calls take string ids.
	// The expected HTML resources and the URL assertions are written for this page.
	public static final String PAGE_ID = "45";

	// Id of the second user. testRenderRenderModeLockedPage renders as this user instead of the
	// setUp user.
	public static final int USER_EDITOR_ID = 26;

	// Fixture folder used by createTemplate, testRenderModes and preparePageOverviewTestData as
	// the parent for new objects. Other tests write the same id as a literal.
	public static final int ROOT_FOLDER_ID = 27;

	// Construct id given to the template tag named "overview" in the overview templates. Its
	// properties hold the Overview that doOverviewSortTest edits.
	public static final int OVERVIEW_CONSTRUCT_ID = 5;

	// Key of the property inside the overview tag that carries the Overview model. Both
	// doOverviewSortTest and testEmptyOverview look it up by this key.
	public static final String OVERVIEW_PART_NAME = "ds";

	// Folder created by preparePageOverviewTestData under ROOT_FOLDER_ID. It holds the root pages
	// and the two overview pages, and FOLDER selections point at it.
	private Folder folder;

	// Child of folder, created by preparePageOverviewTestData. It only shows up in overview
	// results when recursive is true.
	private Folder subFolder;

	// Pages created in folder follow one naming scheme. The number suffix is the priority passed
	// to createPage, and "On"/"Off" says whether that language version is in the publishPages
	// call. For example, rootDeOnEnOff_8 is a published de page with priority 8, and its en
	// translation stays unpublished.
	private Page rootDeOff_3;

	// Published de page with priority 15, named "RootDeOn". It has no translation.
	private Page rootDeOn_15;

	// De page with priority 37, and neither it nor its en translation is published. It is selected
	// in the manual tests but never appears in any expected list.
	private Page rootDeOffEnOff_37;

	// En translation of rootDeOffEnOff_37, created by translatePage, which only sets its name.
	private Page rootEnOffDeOff_37;

	// Unpublished de page with priority 26. Its en translation rootEnOnDeOff_26 is published, so
	// it appears in en overviews and, with dsfallback, in de overviews too.
	private Page rootDeOffEnOn_26;

	private Page rootEnOnDeOff_26;

	private Page rootDeOnEnOff_8;

	private Page rootEnOffDeOn_8;

	// De page with priority 77, published in both languages. In each language overview it shows as
	// its own language version.
	private Page rootDeOnEnOn_77;

	private Page rootEnOnDeOn_77;

	// Pages in subFolder use the same "On"/"Off" naming as the root pages, but createPage gets no
	// priority for them.
	private Page subDeOff;

	private Page subDeOn;

	private Page subDeOffEnOff;

	private Page subEnOffDeOff;

	private Page subDeOffEnOn;

	private Page subEnOnDeOff;

	private Page subDeOnEnOff;

	private Page subEnOffDeOn;

	private Page subDeOnEnOn;

	private Page subEnOnDeOn;

	// En page built on the overview template in folder. The overview tests configure and render it
	// directly.
	private Page overviewEn;

	// De translation of overviewEn. It carries the same overview tag, and doOverviewSortTest saves
	// the Overview settings on it separately.
	private Page overviewDe;

	// Page with no language and priority 17, never published. None of the expected overview lists
	// include it.
	private Page rootOff_17;

	// Published page with no language and priority 28. It only appears in expected lists when
	// ds_empty_cs is on, and then in both language overviews.
	private Page rootOn_28;

	private Page subOff;

	private Page subOn;

	// Acting user for the Trx blocks. setUp loads it fresh before every test.
	private SystemUser user;

	@Before
	public void setUp() throws Exception {
		// Commits the transaction that the test context holds open, so the Trx blocks that follow
		// work in their own transactions.
		testContext.getContext().getTransaction().commit();
		// Loads the user in a separate short transaction. The returned object is then passed to
		// every "new Trx(user)".
		user = Trx.supply(t -> t.getObject(SystemUser.class, 1));
	}

	/**
	 * Test render page.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderPage() throws Exception {
		// Renders the fixture page with its own template (the template argument is null) and with
		// the edit flag true.
		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			PageRenderResponse renderResponse = pageResource.render(PAGE_ID, null, null, true, null,
					LinksType.frontend, false, false, false);
			// The expected markup is read from a resource next to this class. assertContent
			// normalises line endings and timestamps on both sides before comparing.
			assertContent(StringUtils.readStream(getClass().getResourceAsStream("defaultContent.html")),
					renderResponse.getContent());
		}
	}

	/**
	 * Test render page in ReadOnly mode
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderPageReadOnlyMode() throws Exception {
		// Same render as testRenderPage, but with the edit flag false, and compared against a
		// different expected file.
		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			PageRenderResponse renderResponse = pageResource.render(PAGE_ID, null, null, false, null,
					LinksType.frontend, false, false, false);
			assertContent(StringUtils.readStream(getClass().getResourceAsStream("defaultContentReadOnly.html")),
					renderResponse.getContent());
		}
	}

	/**
	 * Test render with frontend links.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderFrontendLinks() throws Exception {
		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// The template argument replaces the page template, so the output is just the page URL
			// as built for frontend links.
			PageRenderResponse renderResponse = pageResource.render(PAGE_ID, null, "<node page.url>", false, null,
					LinksType.frontend, false, false, false);
			assertContent("/Content.Node/aloha3.en.html", renderResponse.getContent());
		}
	}

	/**
	 * Test render with frontend links in contentrepository mode
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderFrontendLinksCr() throws Exception {
		// The page is loaded once and reused outside its transaction, only for its id, folder and
		// node.
		com.elbedor.contentnode.object.Page page = Trx
				.supply(t -> t.getObject(com.elbedor.contentnode.object.Page.class, PAGE_ID));
		Trx.operate(t -> {
			// Loads the node editable (third argument true) and switches it from filesystem
			// publishing to content map publishing before the link rendering below.
			Node node = t.getObject(Node.class, page.getFolder().getNode().getId(), true);
			node.setPublishFilesystem(false);
			node.setPublishContentmap(true);
			node.save();
		});

		// Creates a file in the page's folder. Its id later becomes the target of the file URL
		// part.
		File file = Trx.execute(p -> {
			return ContentNodeTestDataUtils.createFile(p.getFolder(), "testfile", "testcontent".getBytes());
		}, page);

		// Creates a construct on the page's node with a FileURLPartType part keyed "fileurl". The
		// value lookup below depends on that keyname.
		int fileConstructId = Trx
				.execute(p -> ContentNodeTestDataUtils.createConstruct(p.getNode(), FileURLPartType.class, "filetag", "fileurl"), page);

		// Adds a tag of the new construct through REST with an empty request. The tag name in the
		// response is generated, so later steps read it back from the response instead of
		// hard-coding it.
		TagCreateResponse response = Trx.supply(() -> {
			ContentTagCreateRequest tagCreateRequest = new ContentTagCreateRequest();
			TagCreateResponse resp = ContentNodeRESTUtils.getPageResource().createTag(PAGE_ID, fileConstructId, null,
					tagCreateRequest);
			assertResponseOK(resp);
			return resp;
		});

		Trx.operate(t -> {
			com.elbedor.contentnode.object.Page update = t.getObject(com.elbedor.contentnode.object.Page.class,
					PAGE_ID, true);
			// Looks up the new tag by the name from the response and takes its "fileurl" value.
			com.elbedor.contentnode.object.Tag tag = update.getContent().getTag(response.getTag().getName());
			Value value = tag.getValues().getByKeyname("fileurl");
			// Fetches an editable copy of the value, then points it at the file and saves it
			// together with the page.
			value = t.getObject(value, true);
			value.setValueRef(file.getId());
			value.save();
			update.save();
		});

		// The template prints the page URL and the file URL from the new tag, separated by " | ".
		String template = "<node page.url> | <node page.tags." + response.getTag().getName() + ".fileurl.url>";
		// The expected output has plink elements carrying the page id and the file id instead of
		// resolved paths. The same string is expected for both linkway settings below.
		String expectedcontent = "<plink id=\"10007." + page.getId() + "\" /> | <plink id=\"10008."
				+ file.getId() + "\" />";

		try (Trx trx = new Trx(user)) {
			// Changes the shared default preferences inside this transaction. The first pass sets
			// both linkway keys to "auto".
			NodePreferences nodePreferences =  trx.getTransaction().getNodeConfig().getDefaultPreferences();
			nodePreferences.setProperty("contentnode.linkway", "auto");
			nodePreferences.setProperty("contentnode.linkway_file", "auto");

			renderFrontendPageAndAssert(ContentNodeRESTUtils.getPageResource(), PAGE_ID, template, expectedcontent);
			trx.success();
		}

		// Second pass with both linkway keys set to "portal", checked against the same expected
		// content.
		try (Trx trx = new Trx(user)) {
			NodePreferences nodePreferences =  trx.getTransaction().getNodeConfig().getDefaultPreferences();
			nodePreferences.setProperty("contentnode.linkway", "portal");
			nodePreferences.setProperty("contentnode.linkway_file", "portal");

			renderFrontendPageAndAssert(ContentNodeRESTUtils.getPageResource(), PAGE_ID, template, expectedcontent);
			trx.success();
		}
	}


	/**
	 * Renders the given template and asserts, if the rendered page matches with the given expected content using the given PageResource.
	 * @param pageResource
	 * @param pageId
	 * @param template
	 * @param expectedContent
	 * @throws NodeException
	 */
	protected void renderFrontendPageAndAssert(PageResource pageResource, String pageId, String template,
			String expectedContent) throws NodeException {
		// Renders in non-edit mode with frontend links and the given template. The response must
		// be OK before the content is compared.
		PageRenderResponse renderResponse = pageResource.render(pageId, null, template, false,
				null, LinksType.frontend, false, false, false);
		assertResponseOK(renderResponse);
		assertContent(expectedContent, renderResponse.getContent());
	}

	/**
	 * Gets the {@link Object} id to transform.
	 * 
	 * @param id
	 *            of object
	 * @return id
	 */
	public static Object getTransformObjectId(String id) throws EntityNotFoundException {
		// Turns a REST id string into a lookup key. A string that GlobalId.isGlobalId accepts
		// becomes a GlobalId, and any other string must parse as an int; for example, "45" gives
		// Integer 45.
		Object objectId = null;

		if (com.elbedor.contentnode.object.NodeObject.GlobalId.isGlobalId(id)) {
			objectId = new com.elbedor.contentnode.object.NodeObject.GlobalId(id);
		} else {
			try {
				objectId = Integer.parseInt(id);
			} catch (NumberFormatException e) {
				I18nString message = new CNI18nString("object.id.wrong");
				throw new EntityNotFoundException(message.toString());
			}
		}
		if (objectId == null) {
			I18nString message = new CNI18nString("object.id.wrong");
			throw new EntityNotFoundException(message.toString());
		}
		return objectId;
	}

	/**
	 * Test rendering the live url of the page.
	 * 
	 * @throws Exception
	 */
	@Test
	@GCNFeature(set = { Feature.LIVE_URLS })
	public void testRenderLiveUrl() throws Exception {
		PageResource pageResource;
		Page page;
		// Only the page model is loaded here. The live URL comes from load, not from render, and
		// this test's annotation sets LIVE_URLS.
		try (Trx trx = new Trx(user)) {
			pageResource = ContentNodeRESTUtils.getPageResource();
			page = pageResource.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null,
					null).getPage();
			assertContent("http://example.com/Content.Node/aloha3.en.html", page.getLiveUrl());
		}
	}

	/**
	 * Test rendering the live url of the page when live_urls_per_node feature is
	 * active.
	 * 
	 * @throws Exception
	 */
	@Test
	@GCNFeature(set = { Feature.LIVE_URLS_PER_NODE })
	public void testRenderLiveUrlPerNode() throws NodeException {
		// Before the node feature is activated, the loaded page must have an empty live URL. The
		// master node id is returned so the next step can target that node.
		Integer nodeId = Trx.supply(user, () -> {
			Page page = ContentNodeRESTUtils.getPageResource()
					.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null, null)
					.getPage();
			Assertions.assertThat(page.getLiveUrl()).isEmpty();

			return page.getMasterNodeId();
		});

		Trx.operate(user, () -> {
			NodeResourceImpl nodeResource = ContentNodeRESTUtils.getNodeResource();
			// Activates live_urls_per_node on the page's master node through the node REST
			// resource, in its own transaction.
			nodeResource.activateFeature(Integer.toString(nodeId), NodeFeature.live_urls_per_node);
		});

		// Reloads the page in a new transaction so the activated feature applies, and expects the
		// same live URL that LIVE_URLS gives.
		Trx.operate(user, () -> {
			Page page = ContentNodeRESTUtils.getPageResource()
					.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null, null)
					.getPage();

			assertContent("http://example.com/Content.Node/aloha3.en.html", page.getLiveUrl());
		});
	}

	/**
	 * Test render with backend links.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderBackendLinks() throws Exception {
		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// Backend links point to the backend page view. The expected URL is built from the
			// current transaction's session id because the link embeds it.
			PageRenderResponse renderResponse = pageResource.render(PAGE_ID, null, "<node page.url>", false, null,
					LinksType.backend, false, false, false);
			assertContent(
					"/CNPortletapp/alohapage?nodeid=5&language=2&sid="
							+ TransactionManager.getCurrentTransaction().getSession().getSessionId()
							+ "&real=view&realid=45",
					renderResponse.getContent());
			trx.success();
		}
	}

	/**
	 * Test rendering a template (instead of a page)
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderTemplate() throws Exception {
		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();

			// A custom template with the edit flag true and backend links: the page name followed
			// by the htmllive1 tag, compared against a resource file.
			PageRenderResponse renderResponse = pageResource.render(PAGE_ID, null,
					"Page name:<node page.name>\n<node htmllive1>", true, null, LinksType.backend, false, false, false);

			assertContent(StringUtils.readStream(getClass().getResourceAsStream("specialTemplateContent.html")),
					renderResponse.getContent());
		}
	}

	/**
	 * Test rendering velocity code.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderVelocity1() throws Exception {
		// This local user shadows the field with the same user id 1.
		SystemUser user = Trx.supply(t -> t.getObject(SystemUser.class, 1));
		Folder f = Trx.supply(() -> {
			// The resource is created directly and bound to the current transaction, so it must be
			// used inside this Trx.supply.
			PageResourceImpl pageResource = new PageResourceImpl();
			pageResource.setTransaction(TransactionManager.getCurrentTransaction());
			Page page = pageResource
					.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null, null)
					.getPage();
			// The folder's name_de is "<node folder.name>", so rendering name_de gives the folder
			// name. That is why the expected output repeats f.getName() three times.
			Folder folder = createFolder("Velocity Render Test Folder", page.getFolderId(), "<node folder.name>");
			Map<String, String> parts = new HashMap<String, String>();
			// The Velocity template loads the new folder by id and prints its name, its name_de
			// object property, and that property's text part.
			parts.put("template",
					"#set($folder = $cms.imps.loader.getFolder(" + folder.getId() + "))##\n" + "folder.name: $folder.name\n"
							+ "folder.object.name_de: $folder.object.name_de\n"
							+ "folder.object.name_de.parts.text: $folder.object.name_de.parts.text");
			// Adds the tag as "vtl" to the fixture page. The render below selects it with the
			// template "<node vtl>".
			createTag(page, VELOCITY_CONSTRUCT_ID, "vtl", parts, pageResource);
			return folder;
		});
		try (Trx trx = new Trx(user)) {
			PageResourceImpl pageResource = new PageResourceImpl();
			pageResource.setTransaction(TransactionManager.getCurrentTransaction());
			// Renders only the vtl tag by passing "<node vtl>" as the template, with backend links
			// and without edit mode.
			PageRenderResponse renderResponse = pageResource.render(PAGE_ID, null, "<node vtl>", false, null,
					LinksType.backend, false, false, false);
			assertContent("folder.name: " + f.getName() + "\n" + "folder.object.name_de: " + f.getName() + "\n"
					+ "folder.object.name_de.parts.text: " + f.getName(), renderResponse.getContent());
			trx.success();
		}
	}

	/**
	 * Test rendering a page through velocity.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderVelocity2() throws Exception {
		// The page model is loaded in one transaction and then reused by the helpers, each of
		// which opens its own transaction.
		Page page = Trx.supply(() -> ContentNodeRESTUtils.getPageResource()
				.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null, null)
				.getPage());
		// The folder's name_de renders to its own name. otherPage goes into this folder with the
		// fixture page's template.
		Folder folder = createFolder("Velocity Render Test Folder", page.getFolderId(), "<node folder.name>");
		Page otherPage = createPage(page.getTemplateId(), folder.getId(), null, null, null);
		Map<String, String> parts = new HashMap<String, String>();
		// The shorty text is node notation that resolves in otherPage's context, so it renders as
		// the new folder's name.
		parts.put("text", "<node folder.name>");
		Trx.operate(() -> createTag(otherPage, TEXT_SHORT_CONSTRUCT_ID, "shorty", parts,
				ContentNodeRESTUtils.getPageResource()));
		// The map is cleared and reused. createTag has already finished with the first contents
		// because Trx.operate runs it synchronously.
		parts.clear();
		// The Velocity code loads otherPage by id and prints its name, its shorty tag and shorty's
		// text part. Both shorty lines are expected to show the folder name.
		parts.put("template",
				"#set($page = $cms.imps.loader.getPage(" + otherPage.getId() + "))##\n" + "page.name: $page.name\n"
						+ "page.tags.shorty: $page.tags.shorty\n"
						+ "page.tags.shorty.parts.text: $page.tags.shorty.parts.text");
		Trx.operate(
				() -> createTag(page, VELOCITY_CONSTRUCT_ID, "vtl", parts, ContentNodeRESTUtils.getPageResource()));
		try (Trx trx = new Trx(user)) {
			PageRenderResponse renderResponse = ContentNodeRESTUtils.getPageResource().render(PAGE_ID, null, "<node vtl>",
					false, null, LinksType.backend, false, false, false);
			assertContent("page.name: " + otherPage.getName() + "\n" + "page.tags.shorty: " + folder.getName() + "\n"
					+ "page.tags.shorty.parts.text: " + folder.getName(), renderResponse.getContent());
			trx.success();
		}
	}

	/**
	 * Test rendering a page with mixed content through velocity.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderVelocity3() throws Exception {
		Page page = Trx.supply(() -> ContentNodeRESTUtils.getPageResource()
				.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null, null)
				.getPage());
		Map<String, String> parts = new HashMap<>();
		// The "html" part refers to the "htmllive" part by node notation, so both parts render as
		// "This is the output!".
		parts.put("html", "<node htmllive>");
		parts.put("htmllive", "This is the output!");
		Trx.operate(
				() -> createTag(page, MIXED_CONSTRUCT_ID, "mixed", parts, ContentNodeRESTUtils.getPageResource()));
		parts.clear();
		parts.put("template",
				"Node Notation (Tag): <node mixed>\n"
				+ "Node Notation (Part html): <node mixed.parts.html>\n"
				+ "Node Notation (Part htmllive): <node mixed.parts.htmllive>\n"
				+ "Velocity (Tag): $cms.page.tags.mixed\n"
				+ "Velocity (Part html): $cms.page.tags.mixed.parts.html\n"
				+ "Velocity (Part htmllive): $cms.page.tags.mixed.parts.htmllive");
		// The vtl tag prints the mixed tag and each of its parts, first in node notation and then
		// through Velocity.
		Trx.operate(() -> createTag(page, VELOCITY_CONSTRUCT_ID, "vtl", parts, ContentNodeRESTUtils.getPageResource()));
		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// Rendering the mixed tag alone gives the construct's container markup with the
			// live-editable and non-live-editable lines.
			assertContent("<div class=\"container\">\n" + "Live editable: This is the output!<br/>\n"
					+ "Not live editable: This is the output!\n" + "</div>",
					pageResource.render(PAGE_ID, null, "<node mixed>", false, null, LinksType.backend, false, false, false).getContent());
			// Both notations must give the same output, whether for the whole tag or for single
			// parts. For example, "<node mixed.parts.html>" and "$cms.page.tags.mixed.parts.html"
			// both render as "This is the output!".
			assertContent("Node Notation (Tag): <div class=\"container\">\n" +
					"Live editable: This is the output!<br/>\n" +
					"Not live editable: This is the output!\n" +
					"</div>\n" +
					"Node Notation (Part html): This is the output!\n" +
					"Node Notation (Part htmllive): This is the output!\n" +
					"Velocity (Tag): <div class=\"container\">\n" +
					"Live editable: This is the output!<br/>\n" +
					"Not live editable: This is the output!\n" +
					"</div>\n" +
					"Velocity (Part html): This is the output!\n" +
					"Velocity (Part htmllive): This is the output!",
					pageResource.render(PAGE_ID, null, "<node vtl>", false, null, LinksType.backend, false, false, false).getContent());
			trx.success();
		}
	}

	/**
	 * Test Render Velocity includer does not inherit from nested includees
	 * 
	 * @throws Exception
	 */
	@Test
	public void testVelocityConfigNonInheritance() throws NodeException {
		// Uses the fixture folder by literal id 27. Its node becomes the node of all three
		// constructs.
		com.elbedor.contentnode.object.Folder rootFolder = Trx
				.supply(t -> t.getObject(com.elbedor.contentnode.object.Folder.class, 27));

		Node node = Trx.supply(() -> rootFolder.getNode());

		// The includer construct has three parts: a visible vtl part, a hidden macros part with
		// default "Te", and a hidden template part whose default prints the includee and includee2
		// tags of the current page.
		Construct includer = Trx.supply(t -> {
			Construct constr = t.createObject(Construct.class);
			constr.setKeyword("includer");
			constr.setName("includer (de)", 1);
			constr.setName("includer (en)", 2);
			constr.setIconName("icon.png");
			constr.getNodes().add(node);
			Part vtl = t.createObject(Part.class);
			vtl.setKeyname("vtl");
			vtl.setHidden(false);
			vtl.setEditable(0);
			vtl.setName("Velocity", 1);
			vtl.setName("Velocity", 2);
			// The part type ids are fixed numbers. The three constructs use the same ids for the
			// parts with the same keyname.
			vtl.setPartTypeId(33);
			Part macros = t.createObject(Part.class);
			macros.setKeyname("macros");
			macros.setHidden(true);
			macros.setEditable(0);
			macros.setName("Macros", 1);
			macros.setName("Macros", 2);
			macros.setPartTypeId(21);
			Part template = t.createObject(Part.class);
			template.setKeyname("template");
			template.setHidden(true);
			template.setEditable(0);
			template.setName("Template", 1);
			template.setName("Template", 2);
			template.setPartTypeId(21);
			Value mValue = t.createObject(Value.class);
			mValue.setPart(macros);
			mValue.setValueText("Te");
			macros.setDefaultValue(mValue);
			Value tValue = t.createObject(Value.class);
			tValue.setPart(template);
			tValue.setValueText("${cms.page.tags.includee}${cms.page.tags.includee2}");
			template.setDefaultValue(tValue);
			constr.getParts().add(vtl);
			constr.getParts().add(macros);
			constr.getParts().add(template);
			constr.save();
			return constr;
		});

		// The includee construct has only the vtl and macros parts, with "e" as its macros
		// default, and no template part.
		Construct includee = Trx.supply(t -> {
			Construct constr = t.createObject(Construct.class);
			constr.setKeyword("includee");
			constr.setName("includee (de)", 1);
			constr.setName("includee (en)", 2);
			constr.setIconName("icon.png");
			constr.getNodes().add(node);
			Part vtl = t.createObject(Part.class);
			vtl.setKeyname("vtl");
			vtl.setHidden(false);
			vtl.setEditable(0);
			vtl.setName("Velocity", 1);
			vtl.setName("Velocity", 2);
			vtl.setPartTypeId(33);
			Part macros = t.createObject(Part.class);
			macros.setKeyname("macros");
			macros.setHidden(true);
			macros.setEditable(0);
			macros.setName("Macros", 1);
			macros.setName("Macros", 2);
			macros.setPartTypeId(21);
			Value mValue = t.createObject(Value.class);
			mValue.setPart(macros);
			mValue.setValueText("e");
			macros.setDefaultValue(mValue);
			constr.getParts().add(vtl);
			constr.getParts().add(macros);
			constr.save();
			return constr;
		});

		// The includee2 construct has no macros part. Its template default prints the includee tag
		// followed by the literal "st".
		Construct includee2 = Trx.supply(t -> {
			Construct constr = t.createObject(Construct.class);
			constr.setKeyword("includee2");
			constr.setName("includee2 (de)", 1);
			constr.setName("includee2 (en)", 2);
			constr.setIconName("icon.png");
			constr.getNodes().add(node);
			Part vtl = t.createObject(Part.class);
			vtl.setKeyname("vtl");
			vtl.setHidden(false);
			vtl.setEditable(0);
			vtl.setName("Velocity", 1);
			vtl.setName("Velocity", 2);
			vtl.setPartTypeId(33);
			Part template = t.createObject(Part.class);
			template.setKeyname("template");
			template.setHidden(true);
			template.setEditable(0);
			template.setName("Template", 1);
			template.setName("Template", 2);
			template.setPartTypeId(21);
			Value tValue = t.createObject(Value.class);
			tValue.setPart(template);
			tValue.setValueText("${cms.page.tags.includee}st");
			template.setDefaultValue(tValue);
			constr.getParts().add(vtl);
			constr.getParts().add(template);
			constr.save();
			return constr;
		});

		// The template source contains only the includer tag, so the page output is exactly
		// whatever includer renders.
		Template pageTemplate = Trx.supply(t -> {
			Template tpl = t.createObject(Template.class);
			tpl.setFolderId(rootFolder.getId());
			tpl.setMlId(1);
			tpl.setName("Test template");
			tpl.setSource("<node includer>");
			tpl.save();
			return tpl;
		});

		com.elbedor.contentnode.object.Page page = Trx.supply(t -> {
			com.elbedor.contentnode.object.Page p = t.createObject(com.elbedor.contentnode.object.Page.class);
			p.setFolderId(rootFolder.getId());
			p.setTemplateId(pageTemplate.getId());
			// Content tags are added by construct id and named after the keywords. Those names
			// must match the ones the Velocity defaults use, cms.page.tags.includee and
			// cms.page.tags.includee2.
			ContentTag tag = p.getContent().addContentTag(ObjectTransformer.getInt(includer.getId(), 0));
			tag.setEnabled(true);
			tag.setName("includer");
			ContentTag tag2 = p.getContent().addContentTag(ObjectTransformer.getInt(includee.getId(), 0));
			tag2.setEnabled(true);
			tag2.setName("includee");
			ContentTag tag3 = p.getContent().addContentTag(ObjectTransformer.getInt(includee2.getId(), 0));
			tag3.setEnabled(true);
			tag3.setName("includee2");
			p.save();
			return p;
		});

		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// Renders with the node id from the folder and an empty string for the fifth argument.
			// The whole output must equal "Test".
			PageRenderResponse rendered = pageResource.render(page.getId().toString(),
					ObjectTransformer.getInt(node.getId(), 0), null, false, "", LinksType.backend, false, false, false);
			Assert.assertEquals("Test", rendered.getContent());
			trx.success();
		}
	}

	/**
	 * Test to see if a velocity tag will run on EDIT render mode if enabled is
	 * set Display
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderVelocityTagEnabledOnEditInEditMode() throws Exception {
		com.elbedor.contentnode.object.Page page = Trx.supply((t) -> {
			// Loads the fixture page editable; PAGE_ID is converted to an int for getObject.
			return t.getObject(com.elbedor.contentnode.object.Page.class,
					ObjectTransformer.getInteger(PAGE_ID, 0), true);
		});
		Collection<Reference> fillRefs = new Vector<>();
		fillRefs.add(Reference.CONTENT_TAGS);
		// Builds the REST model with content tags filled so that createTag can add to the page's
		// tag map and save it.
		Page restPage = Trx.supply(() -> ModelBuilder.getPage(page, fillRefs));
		Map<String, String> parts = new HashMap<>();
		// The Velocity template is empty. The test only checks that rendering succeeds, not what
		// it outputs.
		parts.put("template", "");
		Tag tag = Trx.supply(() -> {
			return createTag(restPage, VELOCITY_CONSTRUCT_ID, "vtl", parts, ContentNodeRESTUtils.getPageResource());
		});
		ContentTag contentTag = Trx.supply(t -> {
			Integer tagid = ObjectTransformer.getInteger(tag.getId(), 0);
			ContentTag cTag = t.getObject(ContentTag.class, tagid, true);
			// Sets the enabled state by number through the int overload, instead of the boolean
			// used elsewhere in this class.
			cTag.setEnabled(3);

			cTag.save();
			return cTag;
		});
		try (Trx trx = new Trx(user)) {
			Transaction t = trx.getTransaction();
			// Builds the render type by hand instead of going through the REST resource, so that
			// the single content tag can be rendered directly under a chosen edit mode.
			RenderType renderType = RenderType.getDefaultRenderType(t.getNodeConfig().getDefaultPreferences(),
					8, t.getSessionId(), 0);
			renderType.setParameter("aloha_links", "backend");
			renderType.setEditMode(8);
			renderType.setFrontEnd(false);
			// The same RenderResult is registered on the transaction and passed to render. The
			// return code is read from it afterwards.
			RenderResult renderResult = new RenderResult();
			t.setRenderResult(renderResult);
			renderType.addRenderer("aloha");
			t.setRenderType(renderType);
			// Pushes the page so the tag renders in that page's context. The pop in finally keeps
			// the render type's stack balanced even if render throws.
			renderType.push(page);
			try {
				contentTag.render(renderResult);
			} finally {
				renderType.pop();
			}
			// Any render error would change the return code, so "OK" means the tag rendered in
			// this edit mode.
			Assert.assertEquals("OK", renderResult.getReturnCode());
			trx.success();
		}
	}

	/**
	 * Test rendering velocity code.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderRenderMode() throws Exception {
		Page page = Trx.supply(() -> ContentNodeRESTUtils.getPageResource()
				.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null, null)
				.getPage());
		Map<String, String> parts = new HashMap<String, String>();
		// Prints every render-mode flag on its own line, so each of the four renders below can be
		// checked flag by flag.
		parts.put("template", "cms.rendermode.publish: $cms.rendermode.publish\n"
				+ "cms.rendermode.live: $cms.rendermode.live\n" + "cms.rendermode.edit: $cms.rendermode.edit\n"
				+ "cms.rendermode.preview: $cms.rendermode.preview\n"
				+ "cms.rendermode.real: $cms.rendermode.real\n" + "cms.rendermode.backend: $cms.rendermode.backend\n"
				+ "cms.rendermode.frontend: $cms.rendermode.frontend\n");
		// The returned tag supplies the id that appears in the edit-mode wrapper markup.
		Tag tag = Trx.supply(() -> createTag(page, VELOCITY_CONSTRUCT_ID, "vtl", parts, ContentNodeRESTUtils.getPageResource()));
		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// Edit flag false with backend links gives preview true, and backend true, frontend
			// false.
			assertContent("cms.rendermode.publish: false\n" + "cms.rendermode.live: false\n"
					+ "cms.rendermode.edit: false\n" + "cms.rendermode.preview: true\n"
					+ "cms.rendermode.real: false\n" + "cms.rendermode.backend: true\n"
					+ "cms.rendermode.frontend: false\n",
					pageResource.render(PAGE_ID, null, "<node vtl>", false, null, LinksType.backend, false, false, false)
							.getContent());
			// Switching only LinksType to frontend flips backend and frontend and leaves the other
			// flags as they were.
			assertContent("cms.rendermode.publish: false\n" + "cms.rendermode.live: false\n"
					+ "cms.rendermode.edit: false\n" + "cms.rendermode.preview: true\n"
					+ "cms.rendermode.real: false\n" + "cms.rendermode.backend: false\n"
					+ "cms.rendermode.frontend: true\n",
					pageResource.render(PAGE_ID, null, "<node vtl>", false, null, LinksType.frontend, false, false, false)
							.getContent());
			// With the edit flag true the output is wrapped in an aloha-block div that carries the
			// page id, tag id, tag name and construct name. Inside it, edit is true and preview is
			// false.
			assertContent(
					"<div data-gcn-pageid=\"" + PAGE_ID + "\" data-gcn-tagid=\"" + tag.getId()
							+ "\" data-gcn-tagname=\"vtl\" data-gcn-i18n-constructname=\"Velocity Code\" class=\"aloha-block\" id=\"ELBEDOR_BLOCK_"
							+ tag.getId() + "\">" + "cms.rendermode.publish: false\n"
							+ "cms.rendermode.live: false\n" + "cms.rendermode.edit: true\n"
							+ "cms.rendermode.preview: false\n" + "cms.rendermode.real: false\n"
							+ "cms.rendermode.backend: true\n" + "cms.rendermode.frontend: false\n" + "</div>",
					pageResource.render(PAGE_ID, null, "<node vtl>", true, null, LinksType.backend, false, false, false).getContent());
			// Edit mode with frontend links: the same wrapper, with backend false and frontend
			// true.
			assertContent(
					"<div data-gcn-pageid=\"" + PAGE_ID + "\" data-gcn-tagid=\"" + tag.getId()
							+ "\" data-gcn-tagname=\"vtl\" data-gcn-i18n-constructname=\"Velocity Code\" class=\"aloha-block\" id=\"ELBEDOR_BLOCK_"
							+ tag.getId() + "\">" + "cms.rendermode.publish: false\n"
							+ "cms.rendermode.live: false\n" + "cms.rendermode.edit: true\n"
							+ "cms.rendermode.preview: false\n" + "cms.rendermode.real: false\n"
							+ "cms.rendermode.backend: false\n" + "cms.rendermode.frontend: true\n" + "</div>",
					pageResource.render(PAGE_ID, null, "<node vtl>", true, null, LinksType.frontend, false, false, false)
							.getContent());
			trx.success();
		}
	}

	/**
	 * Tests that a page rendered in edit mode will show the same render mode
	 * boolean values if it is locked as when it not locked
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderRenderModeLockedPage() throws Exception {
		Page page = Trx.supply(() -> ContentNodeRESTUtils.getPageResource()
				.load(PAGE_ID, true, false, false, false, false, false, false, false, false, false, null, null)
				.getPage());
		Map<String, String> parts = new HashMap<String, String>();
		parts.put("template",
				"cms.rendermode.publish: $cms.rendermode.publish\n"
						 + "cms.rendermode.live: $cms.rendermode.live\n"
						+ "cms.rendermode.edit: $cms.rendermode.edit\n"
						+ "cms.rendermode.preview: $cms.rendermode.preview\n"
						+ "cms.rendermode.real: $cms.rendermode.real\n");
		Trx.operate(() -> createTag(page, VELOCITY_CONSTRUCT_ID, "vtl", parts, ContentNodeRESTUtils.getPageResource()));

		// The page is rendered by a second user, not by the user who created the tag.
		SystemUser editor = Trx.supply(t -> t.getObject(SystemUser.class, USER_EDITOR_ID));
		try (Trx trx = new Trx(editor)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();

			// For this user both renders, with the edit flag false and with it true, are expected
			// to report preview true and edit false.
			PageRenderResponse response = pageResource.render(PAGE_ID, null, "<node vtl>", false, null, LinksType.backend, false, false, false);
			Assert.assertEquals("Check response code", ResponseCode.OK, response.getResponseInfo().getResponseCode());
			assertContent("cms.rendermode.publish: false\n" + "cms.rendermode.live: false\n"
					+ "cms.rendermode.edit: false\n" + "cms.rendermode.preview: true\n"
					+ "cms.rendermode.real: false\n",
					response.getContent());

			// Even with the edit flag true, no aloha-block wrapper is expected, and edit stays
			// false.
			response = pageResource.render(PAGE_ID, null, "<node vtl>", true, null, LinksType.backend, false, false, false);
			Assert.assertEquals("Check response code", ResponseCode.OK, response.getResponseInfo().getResponseCode());
			assertContent("cms.rendermode.publish: false\n" + "cms.rendermode.live: false\n"
					+ "cms.rendermode.edit: false\n" + "cms.rendermode.preview: true\n"
					+ "cms.rendermode.real: false\n",
					response.getContent());
			trx.success();
		}
	}

	/**
	 * Test to see that a page rendered as published on a publish process will have the correct render mode value
	 * @throws Exception
	 */
	@Test
	public void testRenderPublishRenderModePage() throws Exception {
		// Creates a separate node, template and page, so the publish render below does not depend
		// on the fixture page.
		Node node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		com.elbedor.contentnode.object.Page nodePage = Trx.supply(() -> ContentNodeTestDataUtils.createTemplateAndPage(node.getFolder(), "testRenderPublishRenderModePage"));
		Page page = Trx.supply(() -> ContentNodeRESTUtils.getPageResource()
				.load(nodePage.getId().toString(), true, false, false, false, false, false, false, false, false, false, null, null)
				.getPage());
		Map<String, String> parts = new HashMap<String, String>();
		parts.put("template",
				"cms.rendermode.publish: $cms.rendermode.publish\n"
						 + "cms.rendermode.live: $cms.rendermode.live\n"
						+ "cms.rendermode.edit: $cms.rendermode.edit\n"
						+ "cms.rendermode.preview: $cms.rendermode.preview\n"
						+ "cms.rendermode.real: $cms.rendermode.real\n");
		Trx.operate(() -> createTag(page, VELOCITY_CONSTRUCT_ID, "vtl", parts, ContentNodeRESTUtils.getPageResource()));

		try (Trx trx = new Trx(user)) {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();

			// The last render flag is true here. The expected flags then show publish true and
			// preview false.
			PageRenderResponse response = pageResource.render(page.getId().toString(), null, "<node vtl>", false, null, LinksType.frontend, false, false, true);
			Assert.assertEquals("Check response code", ResponseCode.OK, response.getResponseInfo().getResponseCode());
			assertContent("cms.rendermode.publish: true\n" + "cms.rendermode.live: false\n"
					+ "cms.rendermode.edit: false\n" + "cms.rendermode.preview: false\n"
					+ "cms.rendermode.real: false\n",
					response.getContent());
			trx.success();
		}
	}

	/**
	 * Test manual selection of pages with sorting by self. Expecting pages to be
	 * sorted raw.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testManualSelectSelfSortPageOverview() throws Exception {
		// Fills the folder and page fields. Each doOverviewSortTest call below then runs with one
		// combination of dsfallback and ds_empty_cs against either the de or the en overview.
		preparePageOverviewTestData();

		// Mixed manual selection by id: de pages in every published state plus both pages with no
		// language, in this order: 8, 28, 15, 26, 17, 77, 37, 3.
		List<Integer> selected = Arrays.asList(rootDeOnEnOff_8.getId(),
				rootOn_28.getId(),
				rootDeOn_15.getId(),
				rootDeOffEnOn_26.getId(),
				rootOff_17.getId(),
				rootDeOnEnOn_77.getId(),
				rootDeOffEnOff_37.getId(),
				rootDeOff_3.getId());
		// Without dsfallback, the de overview keeps only the selected pages published in de, in
		// selection order. From 8, 28, 15, 26, 17, 77, 37, 3 that leaves 8, 15, 77.
		doOverviewSortTest(false, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootDeOnEnOn_77));
		// The en overview lists the published en translations of the selected de pages. Ids 26 and
		// 77 give rootEnOnDeOff_26 and rootEnOnDeOn_77.
		doOverviewSortTest(false, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77));
		// With dsfallback, id 26 has no published de version, so the de overview falls back to its
		// published en translation at that position: 8, 15, 26, 77.
		doOverviewSortTest(true, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootEnOnDeOff_26, rootDeOnEnOn_77));
		doOverviewSortTest(true, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootEnOnDeOff_26, rootEnOnDeOn_77));
		// ds_empty_cs adds the published page with no language, rootOn_28, at its selection
		// position. rootOff_17 stays out because it is unpublished.
		doOverviewSortTest(false, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootOn_28, rootDeOn_15, rootDeOnEnOn_77));
		doOverviewSortTest(false, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootOn_28, rootEnOnDeOff_26, rootEnOnDeOn_77));
		doOverviewSortTest(true, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootOn_28, rootDeOn_15, rootEnOnDeOff_26, rootDeOnEnOn_77));
		doOverviewSortTest(true, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.SELF, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootOn_28, rootDeOn_15, rootEnOnDeOff_26, rootEnOnDeOn_77));
	}

	/**
	 * Test manual selection of pages with sorting by name. Expecting pages to be
	 * sorted alphabetically by name.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testManualSelectSortByNamePageOverview() throws Exception {
		preparePageOverviewTestData();

		List<Integer> selected = Arrays.asList(rootDeOnEnOff_8.getId(),
				rootOn_28.getId(),
				rootDeOn_15.getId(),
				rootDeOffEnOn_26.getId(),
				rootOff_17.getId(),
				rootDeOnEnOn_77.getId(),
				rootDeOffEnOff_37.getId(),
				rootDeOff_3.getId());
		// ALPHABETICALLY sorts by name. "RootDeOn" comes before "RootDeOnEnOff", which comes
		// before "RootDeOnEnOn", so the order becomes 15, 8, 77.
		doOverviewSortTest(false, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77));
		doOverviewSortTest(false, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77));
		// With dsfallback the fallback page sorts by its en name: "RootEnOnDeOff" comes after all
		// "RootDe..." names.
		doOverviewSortTest(true, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26));
		doOverviewSortTest(true, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77));
		// "RootOn" sorts after every "RootDe..." and "RootEn..." name, so rootOn_28 always comes
		// last.
		doOverviewSortTest(false, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootOn_28));
		doOverviewSortTest(false, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28));
		doOverviewSortTest(true, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26, rootOn_28));
		doOverviewSortTest(true, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28));
	}

	/**
	 * Test manual selection of pages with sorting by priority. Expecting pages to
	 * be sorted by priority (from low to high).
	 * 
	 * @throws Exception
	 */
	@Test
	public void testManualSelectSortByPriorityPageOverview() throws Exception {
		preparePageOverviewTestData();

		List<Integer> selected = Arrays.asList(rootDeOnEnOff_8.getId(),
				rootOn_28.getId(),
				rootDeOn_15.getId(),
				rootDeOffEnOn_26.getId(),
				rootOff_17.getId(),
				rootDeOnEnOn_77.getId(),
				rootDeOffEnOff_37.getId(),
				rootDeOff_3.getId());
		// PRIORITY sorts by the number given to createPage, low to high. The de list is 8, 15, 77.
		doOverviewSortTest(false, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootDeOnEnOn_77));
		doOverviewSortTest(false, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77));
		doOverviewSortTest(true, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootEnOnDeOff_26, rootDeOnEnOn_77));
		doOverviewSortTest(true, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootEnOnDeOff_26, rootEnOnDeOn_77));
		// With ds_empty_cs, rootOn_28 with priority 28 fits between 15 and 77.
		doOverviewSortTest(false, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootOn_28, rootDeOnEnOn_77));
		// The en list follows the suffix numbers of its source pages: 26, then 28, then 77.
		doOverviewSortTest(false, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootOn_28, rootEnOnDeOn_77));
		// dsfallback and ds_empty_cs together give 8, 15, 26, 28, 77 in the de overview.
		doOverviewSortTest(true, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootEnOnDeOff_26, rootOn_28, rootDeOnEnOn_77));
		doOverviewSortTest(true, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.MANUAL, false,
				Overview.OrderBy.PRIORITY, selected, "<node page.name>|",
				Arrays.asList(rootDeOnEnOff_8, rootDeOn_15, rootEnOnDeOff_26, rootOn_28, rootEnOnDeOn_77));
	}

	/**
	 * Test selecting pages by folder with sorting by name. Expecting pages to be
	 * sorted alphabetically by name.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSelectFoldersSortByNamePageOverview() throws Exception {
		preparePageOverviewTestData();

		// Selects the whole folder instead of single pages. Since every selected id earlier was a
		// root page, the expected lists match the manual alphabetical test.
		List<Integer> selected = Arrays.asList(folder.getId());
		doOverviewSortTest(false, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77));
		doOverviewSortTest(false, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77));
		doOverviewSortTest(true, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26));
		doOverviewSortTest(true, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77));
		doOverviewSortTest(false, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootOn_28));
		doOverviewSortTest(false, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28));
		doOverviewSortTest(true, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26, rootOn_28));
		doOverviewSortTest(true, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, false,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28));
	}

	/**
	 * Test selecting all pages of a recursive folder with sorting by name.
	 * Expecting pages to be sorted alphabetically by name.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSelectFoldersRecursiveSortByNamePageOverview() throws Exception {
		preparePageOverviewTestData();

		// recursive true also takes pages from subFolder. All "Sub..." names sort after the
		// "Root..." names, so the subfolder pages follow the root pages.
		List<Integer> selected = Arrays.asList(folder.getId());
		doOverviewSortTest(false, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, subDeOn, subDeOnEnOff, subDeOnEnOn));
		doOverviewSortTest(false, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77, subEnOnDeOff, subEnOnDeOn));
		doOverviewSortTest(true, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26, subDeOn, subDeOnEnOff,
						subDeOnEnOn, subEnOnDeOff));
		doOverviewSortTest(true, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77, subDeOn, subDeOnEnOff,
						subEnOnDeOff, subEnOnDeOn));
		// In the subfolder, subOn is the published page with no language. It only appears when
		// ds_empty_cs is on.
		doOverviewSortTest(false, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootOn_28, subDeOn, subDeOnEnOff,
						subDeOnEnOn, subOn));
		doOverviewSortTest(false, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28, subEnOnDeOff, subEnOnDeOn, subOn));
		doOverviewSortTest(true, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26, rootOn_28, subDeOn,
						subDeOnEnOff, subDeOnEnOn, subEnOnDeOff, subOn));
		doOverviewSortTest(true, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.FOLDER, true,
				Overview.OrderBy.ALPHABETICALLY, selected, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28, subDeOn,
						subDeOnEnOff, subEnOnDeOff, subEnOnDeOn, subOn));
	}

	/**
	 * Test overview with selection = current folder with sorting by name.
	 * Expecting pages to be sorted alphabetically by name.
	 * <p>
	 * This tests the same feature as testSelectFoldersSortByNamePageOverview.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testCurrentFolderSortByNamePageOverview() throws Exception {
		preparePageOverviewTestData();

		// AUTO with no selected ids uses the folder the overview page sits in, which is folder.
		// The results are therefore the same as in the FOLDER selection tests.
		doOverviewSortTest(false, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77));
		doOverviewSortTest(false, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77));
		doOverviewSortTest(true, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26));
		doOverviewSortTest(true, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77));
		doOverviewSortTest(false, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootOn_28));
		doOverviewSortTest(false, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28));
		doOverviewSortTest(true, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26, rootOn_28));
		doOverviewSortTest(true, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, false,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28));
	}

	/**
	 * Test that an empty overview has undefined settings.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testEmptyOverview() throws Exception {
		String tagname = "overview";

		// Builds its own folder, template and page instead of using preparePageOverviewTestData,
		// so the overview stays unconfigured.
		Folder folder = createFolder("Folder", 27, "Ordner");
		int folderId = folder.getId();
		// The template source contains only the overview tag. The template is linked to the new
		// folder so that pages can be created there with it.
		Template template = Trx.supply(t -> {
			Template newTemplate = t.createObject(Template.class);
			newTemplate.setName("Template with Overview");
			newTemplate.setMlId(1);
			newTemplate.setSource("<node " + tagname + ">");
			TemplateTag overviewTag = t.createObject(TemplateTag.class);
			overviewTag.setConstructId(OVERVIEW_CONSTRUCT_ID);
			overviewTag.setEnabled(true);
			overviewTag.setPublic(true);
			overviewTag.setName(tagname);
			newTemplate.getTags().put(overviewTag.getName(), overviewTag);
			newTemplate.getFolders().add(t.getObject(com.elbedor.contentnode.object.Folder.class, folderId));
			newTemplate.save();
			return newTemplate;
		});
		// The page is created with the name "Overview (En)" and the language "en". createPage then
		// saves it once, to apply the name.
		Page overviewEn = createPage(ObjectTransformer.getInteger(template.getId(), 0), folderId, "Overview (En)", "en", null);

		// An overview that nobody has configured reports UNDEFINED for select type, order by and
		// list type, and ASC as its direction.
		Overview emptyOverview = overviewEn.getTags().get(tagname).getProperties().get(OVERVIEW_PART_NAME).getOverview();
		Assert.assertEquals("Check if selectType is undefined", Overview.SelectType.UNDEFINED, emptyOverview.getSelectType());
		Assert.assertEquals("Check if orderBy is undefined", Overview.OrderBy.UNDEFINED, emptyOverview.getOrderBy());
		Assert.assertEquals("Check if orderDirection is asc", Overview.OrderDirection.ASC, emptyOverview.getOrderDirection());
		Assert.assertEquals("Check if listType is undefined", Overview.ListType.UNDEFINED, emptyOverview.getListType());

		// The selected ids may be null or an empty list. The check only fails if ids are present.
		List<Integer> selectedItemIds = emptyOverview.getSelectedItemIds();
		if (selectedItemIds != null) {
			Assert.assertTrue("Check if no items are selected", selectedItemIds.isEmpty());
		}
	}

	/**
	 * Test overview with selection = current folder and subfolders with sorting by
	 * name. Expecting pages to be sorted alphabetically by name.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testCurrentFolderRecursiveSortByNamePageOverview() throws Exception {
		preparePageOverviewTestData();

		doOverviewSortTest(false, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, subDeOn, subDeOnEnOff, subDeOnEnOn));
		doOverviewSortTest(false, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77, subEnOnDeOff, subEnOnDeOn));
		doOverviewSortTest(true, false, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26, subDeOn, subDeOnEnOff,
						subDeOnEnOn, subEnOnDeOff));
		doOverviewSortTest(true, false, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77, subDeOn, subDeOnEnOff,
						subEnOnDeOff, subEnOnDeOn));
		doOverviewSortTest(false, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootOn_28, subDeOn, subDeOnEnOff,
						subDeOnEnOn, subOn));
		doOverviewSortTest(false, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28, subEnOnDeOff, subEnOnDeOn, subOn));
		doOverviewSortTest(true, true, false, overviewDe, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOff_26, rootOn_28, subDeOn,
						subDeOnEnOff, subDeOnEnOn, subEnOnDeOff, subOn));
		doOverviewSortTest(true, true, false, overviewEn, Overview.ListType.PAGE, Overview.SelectType.AUTO, true,
				Overview.OrderBy.ALPHABETICALLY, null, "<node page.name>|",
				Arrays.asList(rootDeOn_15, rootDeOnEnOff_8, rootEnOnDeOff_26, rootEnOnDeOn_77, rootOn_28, subDeOn,
						subDeOnEnOff, subEnOnDeOff, subEnOnDeOn, subOn));
	}

	/**
	 * Test the backend and frontend render mode flags in the page preview.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testRenderModes() throws Exception {
		// createTemplate gives a template whose only tag is the Velocity-construct tag "test". The
		// page is created in ROOT_FOLDER_ID with priority 17.
		int templateId = ObjectTransformer.getInteger(createTemplate().getId(), 0);
		Page page = createPage(templateId, ROOT_FOLDER_ID, "TestRenderModes", null, 17);

		Assert.assertFalse(null == page);

		try (Trx trx = new Trx(user)) {
			PageResource resource = ContentNodeRESTUtils.getPageResource();

			Map<String, String> parts = new HashMap<>();
			parts.put("template", "cms.rendermode.backend:  $cms.rendermode.backend\n"
					+ "cms.rendermode.frontend: $cms.rendermode.frontend\n");

			// createTag adds the "test" content tag to the page with the Velocity template that
			// prints the two flags.
			createTag(page, VELOCITY_CONSTRUCT_ID, "test", parts, resource);
			// Preview is expected to report frontend true and backend false. previewPage sends the
			// page model through the preview call.
			assertContent("cms.rendermode.backend:  false\n" + "cms.rendermode.frontend: true\n",
					previewPage(page, resource));
			trx.success();
		}
	}

	/**
	 * Prepare the data structure for page overview tests
	 * 
	 * @throws Exception
	 */
	protected void preparePageOverviewTestData() throws Exception {
		// The tag name is used both in the template source and as the key under which
		// doOverviewSortTest looks up the overview.
		String tagname = "overview";

		// Stores the new folder in the field. The FOLDER selection tests read its id from there.
		folder = createFolder("Folder", ROOT_FOLDER_ID, "Ordner");
		int folderId = folder.getId();
		// The template carries the overview template tag and is linked to folder. The page
		// creation below relies on that link.
		Template template = Trx.supply(t -> {
			Template newTemplate = t.createObject(Template.class);
			newTemplate.setName("Template with Overview");
			newTemplate.setMlId(1);
			newTemplate.setSource("<node " + tagname + ">");
			TemplateTag overviewTag = t.createObject(TemplateTag.class);
			overviewTag.setConstructId(OVERVIEW_CONSTRUCT_ID);
			overviewTag.setEnabled(true);
			overviewTag.setPublic(true);
			overviewTag.setName(tagname);
			newTemplate.getTags().put(overviewTag.getName(), overviewTag);
			newTemplate.getFolders().add(t.getObject(com.elbedor.contentnode.object.Folder.class, folderId));
			newTemplate.save();
			return newTemplate;
		});
		int templateId = ObjectTransformer.getInteger(template.getId(), 0);
		// Creates the subfolder inside folder, so only the recursive overviews reach its pages.
		subFolder = createFolder("Subfolder", folderId, "Unterordner");
		int subFolderId = subFolder.getId();

		// Add all pages
		rootOff_17 = createPage(templateId, folderId, "RootOff", null, 17);
		rootOn_28 = createPage(templateId, folderId, "RootOn", null, 28);
		rootDeOff_3 = createPage(templateId, folderId, "RootDeOff", "de", 3);
		rootDeOn_15 = createPage(templateId, folderId, "RootDeOn", "de", 15);
		rootDeOffEnOff_37 = createPage(templateId, folderId, "RootDeOffEnOff", "de", 37);
		// translatePage must follow the createPage of its source page because it needs the source
		// page's id.
		rootEnOffDeOff_37 = translatePage(rootDeOffEnOff_37, "RootEnOffDeOff", "en");
		rootDeOffEnOn_26 = createPage(templateId, folderId, "RootDeOffEnOn", "de", 26);
		rootEnOnDeOff_26 = translatePage(rootDeOffEnOn_26, "RootEnOnDeOff", "en");
		rootDeOnEnOff_8 = createPage(templateId, folderId, "RootDeOnEnOff", "de", 8);
		rootEnOffDeOn_8 = translatePage(rootDeOnEnOff_8, "RootEnOffDeOn", "en");
		rootDeOnEnOn_77 = createPage(templateId, folderId, "RootDeOnEnOn", "de", 77);
		rootEnOnDeOn_77 = translatePage(rootDeOnEnOn_77, "RootEnOnDeOn", "en");
		subOff = createPage(templateId, subFolderId, "SubOff", null, null);
		subOn = createPage(templateId, subFolderId, "SubOn", null, null);
		subDeOff = createPage(templateId, subFolderId, "SubDeOff", "de", null);
		subDeOn = createPage(templateId, subFolderId, "SubDeOn", "de", null);
		subDeOffEnOff = createPage(templateId, subFolderId, "SubDeOffEnOff", "de", null);
		subEnOffDeOff = translatePage(subDeOffEnOff, "SubEnOffDeOff", "en");
		subDeOffEnOn = createPage(templateId, subFolderId, "SubDeOffEnOn", "de", null);
		subEnOnDeOff = translatePage(subDeOffEnOn, "SubEnOnDeOff", "en");
		subDeOnEnOff = createPage(templateId, subFolderId, "SubDeOnEnOff", "de", null);
		subEnOffDeOn = translatePage(subDeOnEnOff, "SubEnOffDeOn", "en");
		subDeOnEnOn = createPage(templateId, subFolderId, "SubDeOnEnOn", "de", null);
		subEnOnDeOn = translatePage(subDeOnEnOn, "SubEnOnDeOn", "en");

		// With allLang false, only the language version passed in is published. That is how
		// rootDeOnEnOff_8 stays published in de while rootEnOffDeOn_8 stays unpublished.
		publishPages(false, rootOn_28, rootDeOn_15, rootEnOnDeOff_26, rootDeOnEnOff_8, rootDeOnEnOn_77, rootEnOnDeOn_77,
				subOn, subDeOn, subEnOnDeOff, subDeOnEnOff, subDeOnEnOn, subEnOnDeOn);

		// Create overviews
		overviewEn = createPage(ObjectTransformer.getInteger(template.getId(), 0), folderId, "Overview (En)", "en",
				null);
		// Created after all content pages and never published. The overviews list only published
		// pages, so the two overview pages never appear in their own output.
		overviewDe = translatePage(overviewEn, "Overview (De)", "de");
	}

	/**
	 * Test all possible combinations of given parameters.
	 * 
	 * @param dsFallback      should dsfallback feature be activated
	 * @param emptyCs         should ds_empty_cs be activated
	 * @param multichannelling should multichannelling be activated
	 * @param overviewPage    the page with overview tag
	 * @param listType        the list type of the overview
	 * @param selectType      the seleciton type of the overview
	 * @param recursive       the recursiveness of the overview
	 * @param orderBy         the order by of the overview
	 * @param selectedItems   the selected items of the overview
	 * @param source          source of the overview
	 * @param items           expected items of the overview
	 */
	@SuppressWarnings("deprecation")
	protected void doOverviewSortTest(boolean dsFallback, boolean emptyCs, boolean multichannelling, Page overviewPage,
			Overview.ListType listType, Overview.SelectType selectType, boolean recursive, Overview.OrderBy orderBy,
			List<Integer> selectedItems, String source, List<? extends ContentNodeItem> items) throws NodeException {
		// test all possible max items and order directions
		for (int i = 0; i <= items.size(); i++) {
			// Renders once for each maxItems from 0 up to items.size(). At 0 the full list is
			// expected, and at i the first i items; for three items the calls expect all, then 1,
			// 2 and 3 items.
			doOverviewSortTest(dsFallback, emptyCs, multichannelling, overviewPage, listType, selectType, i, recursive,
					orderBy, Overview.OrderDirection.ASC, selectedItems, source, i == 0 ? items : items.subList(0, i));
		}
		// Reverses the caller's list in place. DESC then expects the same pages in reverse order
		// with the same prefixes, so callers pass a new list on every call.
		Collections.reverse(items);
		for (int i = 0; i <= items.size(); i++) {
			doOverviewSortTest(dsFallback, emptyCs, multichannelling, overviewPage, listType, selectType, i, recursive,
					orderBy, Overview.OrderDirection.DESC, selectedItems, source, i == 0 ? items : items.subList(0, i));
		}
	}

	/**
	 * Test the different outputs of the overview tag with all possible combinations
	 * of list types and order bys.
	 * 
	 * @param dsFallback      should dsfallback feature be activated
	 * @param emptyCs         should ds_empty_cs be activated
	 * @param multichannelling should multichannelling be activated
	 * @param overviewPage    the page with overview tag
	 * @param listType        the list type of the overview
	 * @param selectType      the seleciton type of the overview
	 * @param maxItems        the max items of the overview
	 * @param recursive       the recursiveness of the overview
	 * @param orderBy         the order by of the overview
	 * @param orderDirection  the order direction of the overview
	 * @param selectedItems   the selected items of the overview
	 * @param source          source of the overview
	 * @param items           expected items of the overview
	 */
	@SuppressWarnings("deprecation")
	protected void doOverviewSortTest(boolean dsFallback, boolean emptyCs, boolean multichannelling, Page overviewPage,
			Overview.ListType listType, Overview.SelectType selectType, int maxItems, boolean recursive, Overview.OrderBy orderBy,
			Overview.OrderDirection orderDirection, List<Integer> selectedItems, String source,
			List<? extends ContentNodeItem> items) throws NodeException {
		String tagname = "overview";

		// Edits the Overview inside the REST page model and saves the page. The render then uses
		// these stored settings, not the in-memory object.
		Overview overview = overviewPage.getTags().get(tagname).getProperties().get(OVERVIEW_PART_NAME).getOverview();
		overview.setListType(listType);
		overview.setSelectType(selectType);
		overview.setMaxItems(maxItems);
		overview.setRecursive(recursive);
		overview.setOrderBy(orderBy);
		overview.setOrderDirection(orderDirection);
		overview.setSource(source);
		overview.setSelectedItemIds(selectedItems);
		savePage(overviewPage);
		// The three feature preferences are global. Their old values are saved here and restored
		// in finally, so one combination cannot leak into the next call, even when the assertion
		// fails.
		NodePreferences prefs = testContext.getContext().getNodeConfig().getDefaultPreferences();
		boolean oldDsFallback = prefs.getFeature("dsfallback");
		boolean oldEmptyCs = prefs.getFeature("ds_empty_cs");
		boolean oldMultichannelling = prefs.getFeature("multichannelling");
		try (Trx trx = new Trx(user)) {
			prefs.setFeature("dsfallback", dsFallback);
			prefs.setFeature("ds_empty_cs", emptyCs);
			prefs.setFeature("multichannelling", multichannelling);
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// Renders the overview page with its own template, without edit mode and with backend
			// links. The output is the overview alone.
			PageRenderResponse renderedOverviewEn = pageResource.render(Integer.toString(overviewPage.getId()), null, null,
					false, null, LinksType.backend, false, false, false);
			assertResponseOK(renderedOverviewEn);
			// The source renders each item as its name followed by "|". For items 8, 15, 77 the
			// expected string is "RootDeOnEnOff|RootDeOn|RootDeOnEnOn|", including the final
			// separator.
			StringBuffer expectedOutput = new StringBuffer();
			for (ContentNodeItem item : items) {
				expectedOutput.append(item.getName()).append("|");
			}
			// The failure message names the page, list type, select type, order and active
			// features, so it is clear which combination failed.
			StringBuffer message = new StringBuffer();
			message.append(overviewPage.getName()).append(listType).append(" ").append(selectType)
					.append(", ordered by ").append(orderBy).append(", ").append(orderDirection);
			if (dsFallback) {
				message.append(" dsfallback");
			}
			if (emptyCs) {
				message.append(" ds_empty_cs");
			}
			if (multichannelling) {
				message.append(" multichannelling");
			}
			Assert.assertEquals(message.toString(), expectedOutput.toString(), renderedOverviewEn.getContent());
			trx.success();
		} finally {
			prefs.setFeature("dsfallback", oldDsFallback);
			prefs.setFeature("ds_empty_cs", oldEmptyCs);
			prefs.setFeature("multichannelling", oldMultichannelling);
		}
	}

	/**
	 * Create a new folder
	 * 
	 * @param name    folder name (english)
	 * @param motherId folder mother
	 * @param nameDe  folder name in german
	 * @return create folder
	 * @throws NodeException
	 */
	protected Folder createFolder(String name, Integer motherId, String nameDe) throws NodeException {
		// Creates the folder first, then sets the text of its object.name_de tag, activates that
		// tag, and saves the folder again. The created folder must therefore have that tag with a
		// "text" part.
		return Trx.supply(() -> {
			FolderResource folderResource = getFolderResource();
			FolderCreateRequest folderCreateRequest = new FolderCreateRequest();
			// motherId must not be null, because it is converted with toString.
			folderCreateRequest.setMotherId(motherId.toString());
			folderCreateRequest.setName(name);
			FolderLoadResponse loadResponse = folderResource.create(folderCreateRequest);
			Folder folder = loadResponse.getFolder();
			folder.getTags().get("object.name_de").getProperties().get("text").setStringValue(nameDe);
			folder.getTags().get("object.name_de").setActive(true);
			FolderSaveRequest folderSaveRequest = new FolderSaveRequest();
			folderSaveRequest.setFolder(folder);
			// The returned folder model contains the name_de change that was just saved.
			folderResource.save(folder.getId().toString(), folderSaveRequest);
			return folder;
		});
	}

	/**
	 * Create a new page
	 * 
	 * @param templateId indicates which template should be used
	 * @param folderId   indicates which folder the page will be created in
	 * @param name       name of the page
	 * @param language   optional language for the page
	 * @param priority   optional priority for the page
	 * @return the created page
	 */
	protected Page createPage(Integer templateId, Integer folderId, String name, String language, Integer priority)
			throws NodeException {
		// Creation runs in its own transaction. The language is only sent when it is not empty.
		Page page = Trx.supply(() -> {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			PageCreateRequest pageCreateRequest = new PageCreateRequest();
			pageCreateRequest.setFolderId(folderId.toString());
			pageCreateRequest.setTemplateId(templateId);
			if (!ObjectTransformer.isEmpty(language)) {
				pageCreateRequest.setLanguage(language);
			}
			return pageResource.create(pageCreateRequest).getPage();
		});

		// A second save happens only when a name or a priority is given. That save goes through
		// savePage, which also asks to unlock the page.
		if (!StringUtils.isEmpty(name) || priority != null) {
			if (!StringUtils.isEmpty(name)) {
				page.setName(name);
			}
			if (priority != null) {
				page.setPriority(priority);
			}
			savePage(page);
		}

		return page;
	}

	/**
	 * Create a new page translation in another language
	 * 
	 * @param page     source page
	 * @param name     name of the new translation
	 * @param language language for the new translation
	 * @return the translation
	 * @throws NodeException
	 */
	protected Page translatePage(Page page, String name, String language) throws NodeException {
		Page translation = Trx.supply(() -> {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// Creates the translation through REST and requires an OK response. The translation's
			// name starts out as whatever the server assigns.
			PageLoadResponse loadResponse = pageResource.translate(page.getId(), language, false, null);
			assertResponseOK(loadResponse);
			return loadResponse.getPage();
		});

		// The translation is renamed only when a name is given; nothing else is changed on it.
		if (!StringUtils.isEmpty(name)) {
			translation.setName(name);
			savePage(translation);
		}

		return translation;
	}

	/**
	 * Save page changes
	 * 
	 * @param page
	 * @throws NodeException
	 */
	protected void savePage(Page page) throws NodeException {
		Trx.operate(() -> {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			// Builds the save request from the full page model and asks for the page to be
			// unlocked after saving. A non-OK response fails the test.
			PageSaveRequest request = new PageSaveRequest(page);
			request.setUnlock(true);
			assertResponseOK(pageResource.save(Integer.toString(page.getId()), request));
		});
	}

	/**
	 * Publish pages
	 * 
	 * @param allLang whether all languages should be published
	 * @param pages   pages to publish
	 * @throws NodeException
	 */
	protected void publishPages(boolean allLang, Page... pages) throws NodeException {
		// All pages are published one by one in a single transaction. The first non-OK response
		// stops the loop with an assertion failure.
		Trx.operate(() -> {
			PageResource pageResource = ContentNodeRESTUtils.getPageResource();
			PagePublishRequest request = new PagePublishRequest();
			request.setAlllang(allLang);
			for (Page page : pages) {
				assertResponseOK(pageResource.publish(Integer.toString(page.getId()), null, request));
			}
		});
	}

	/**
	 * Creates a new tag on the given page.
	 * 
	 * @param page
	 * @param constructId
	 * @param tagName
	 * @param parts
	 * @param pageResource
	 * @return tag copy
	 * @throws NodeException
	 */
	protected Tag createTag(Page page, Integer constructId, String tagName, Map<String, String> parts,
			PageResource pageResource) throws NodeException {
		// find the construct and parts in the construct
		Construct construct = TransactionManager.getCurrentTransaction().getObject(Construct.class, constructId);
		// Reads the construct through the current transaction, so this method must be called
		// inside an open Trx.
		Assertions.assertThat(construct).as("Construct").isNotNull();
		// Maps each part by keyname. Collectors.toMap throws if two parts of the construct share a
		// keyname.
		Map<String, Part> partMap = construct.getParts().stream()
				.collect(Collectors.toMap(p -> p.getKeyname(), p -> p));

		// create a tag copy and assign it to the page
		Tag tag = new Tag();
		// The tag is built as an active content tag. Properties are attached only when the parts
		// map is not empty.
		tag.setActive(true);
		tag.setConstructId(constructId);
		tag.setName(tagName);
		tag.setType(Tag.Type.CONTENTTAG);
		if (!ObjectTransformer.isEmpty(parts)) {
			Map<String, Property> props = new HashMap<>();
			for (Map.Entry<String, String> entry : parts.entrySet()) {
				// Entries whose key is not a part keyname of the construct are skipped without
				// error, so a misspelled key simply leaves that part unset.
				if (!partMap.containsKey(entry.getKey())) {
					continue;
				}
				Property value = new Property();
				// Each property takes its type from the matching part's part type. The string
				// value is then stored under that type.
				value.setType(partMap.get(entry.getKey()).getPartType(null).getPropertyType());
				value.setStringValue(entry.getValue());
				props.put(entry.getKey(), value);
			}

			tag.setProperties(props);
		}
		// Putting the tag into the model's map replaces any tag with the same name. The page model
		// passed in is changed in place.
		page.getTags().put(tagName, tag);
		pageResource.save(page.getId().toString(), new PageSaveRequest(page));
		// Reloads the page so the returned tag is the stored version, including the id the server
		// assigned.
		PageLoadResponse loadResponse = pageResource.load(ObjectTransformer.getString(page.getId(), null), false, false, false, false,
				false, false, false, false, false, false, null, null);
		assertResponseOK(loadResponse);
		return loadResponse.getPage().getTags().get(tagName);
	}

	/**
	 * Assert rendered content with expected content
	 * 
	 * @param expected
	 * @param actual
	 * @throws NodeException
	 */
	protected void assertContent(String expected, String actual) throws NodeException {
		// Both sides get CRLF turned into LF and timestamps reset, so only real differences in
		// content fail the comparison.
		expected = removeTimestamps(expected.replaceAll("\r\n", "\n"));
		actual = removeTimestamps(actual.replaceAll("\r\n", "\n"));
		Assert.assertEquals("Check the rendered content", expected, actual);
	}

	/**
	 * Remove timestamps, so contents can be compared
	 * 
	 * @param string
	 * @return cleaned string
	 */
	private String removeTimestamps(String string) {
		// The first pattern allows exactly one whitespace character on each side of the colon. For
		// example, "\"timestamp\" : 1234" becomes "\"timestamp\" : 0" and "time=98765" becomes
		// "time=0".
		return string.replaceAll("\"timestamp\"\\s:\\s[0-9]*", "\"timestamp\" : 0")
				.replaceAll("time=[0-9]*", "time=0")
				.replaceAll("\r\n", "\n");
	}

	/**
	 * Get folder REST resource
	 * 
	 * @return resource
	 * @throws TransactionException
	 */
	protected FolderResource getFolderResource() throws TransactionException {
		// The resource is bound to the transaction that is current at call time, so it is only
		// usable inside the caller's Trx.
		FolderResourceImpl folderResource = new FolderResourceImpl();
		folderResource.setTransaction(TransactionManager.getCurrentTransaction());
		return folderResource;
	}

	/**
	 * Assert that the response is OK, prints message if not
	 * 
	 * @param response
	 */
	protected void assertResponseOK(GenericResponse response) {
		// The response message is used as the failure text, so a failed call shows the server's
		// explanation.
		Assert.assertTrue(response.getResponseInfo().getResponseMessage(),
				response.getResponseInfo().getResponseCode() == ResponseCode.OK);
	}

	/**
	 * Creates a template
	 * 
	 * @return template
	 * @throws NodeException
	 */
	private Template createTemplate() throws NodeException {
		// The template source contains only the "test" tag, which uses the Velocity construct. The
		// template is linked to ROOT_FOLDER_ID so that pages can be created there with it.
		return Trx.supply(t -> {
			Template template = t.createObject(Template.class);

			template.setName("TestTemplate");
			template.setMlId(1);
			template.setSource("<node test>");

			TemplateTag tag = t.createObject(TemplateTag.class);

			tag.setConstructId(VELOCITY_CONSTRUCT_ID);
			tag.setEnabled(true);
			tag.setPublic(true);
			tag.setName("test");
			template.getTags().put(tag.getName(), tag);
			template.getFolders().add(t.getObject(com.elbedor.contentnode.object.Folder.class, ROOT_FOLDER_ID));
			template.save();

			return template;
		});
	}

	/**
	 * Returns the preview of the page
	 * 
	 * @param page
	 * @param resource
	 * @return page preview
	 */
	private String previewPage(Page page, PageResource resource) {
		// The request is an anonymous subclass whose instance initializer sets the page. The
		// response must be OK before the preview text is returned.
		PagePreviewResponse response = resource.preview(new PagePreviewRequest() {
			{
				setPage(page);
			}
		});
		assertResponseOK(response);
		return response.getPreview();
	}
}
