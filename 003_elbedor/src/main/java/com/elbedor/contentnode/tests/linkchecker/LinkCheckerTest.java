/*
 * Integration tests for the external link checker, run against a database and a small HTTP app
 * that this class starts itself. Pages are built from one shared template whose three tags each
 * hold a URL part and a text part. Saving a page stores external link records; the tests then
 * read, update, filter and count those records through LinkCheckerResourceImpl and LinkChecker.
 * Fixtures built once in setupData (two nodes, a construct, a template, a group and a user) are
 * shared by every test. clearData resets nodes, permissions and the checker's retry-after state
 * before each test, and checkIntegrity checks for orphaned link rows after each one. A full check
 * run always follows the same order: init, start, checkLinks(null).blockingAwait(), then stop in a
 * finally block.
 */
package com.elbedor.contentnode.tests.linkchecker;

import static org.assertj.core.api.Assertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.PropertyTrx;
import com.elbedor.contentnode.exception.FeatureRequiredException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Part;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.page.linkchecker.LinkChecker;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.ShortTextPartType;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.rest.exceptions.InsufficientPrivilegesException;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLink;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkCheckHistoryEntry;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkList;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatistics;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkStatus;
import com.elbedor.contentnode.rest.model.linkchecker.PageList;
import com.elbedor.contentnode.rest.model.linkchecker.PageWithExternalLinks;
import com.elbedor.contentnode.rest.model.linkchecker.UpdateExternalLinkStatusRequest;
import com.elbedor.contentnode.rest.resource.impl.LinkCheckerResourceImpl;
import com.elbedor.contentnode.rest.resource.parameter.LinkCheckerFilterParameterBean;
import com.elbedor.contentnode.rest.util.ModelBuilder;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestUtils;
import com.elbedor.contentnode.tests.utils.ExceptionChecker;
import com.elbedor.contentnode.tests.utils.Expected;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;
import com.elbedor.contentnode.testutils.RESTAppContext;
import com.google.common.base.Objects;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

/**
 * Sets the link checker and wastebin features for the test run. The per-node LINK_CHECKER
 * activation in setupData is applied only to nodeWithFeature, and testReadWithoutFeature depends
 * on nodeWithoutFeature lacking it.
 */
@GCNFeature(set = {Feature.LINK_CHECKER, Feature.WASTEBIN})
public class LinkCheckerTest {
	// Class-wide database context shared by all tests. setupData commits its transaction before
	// creating any fixtures.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// HTTP endpoints under /url that the link checker really calls during the tests. The numeric
	// path segment picks the status code to answer with, so url/404 answers 404. Literal paths
	// such as /count and /timeout win over the /{code} template under JAX-RS matching rules.
	@Path("/url")
	public final static class ExternalUrlResource {
		/**
		 * Static counter shared across tests and incremented only by HEAD /url/count.
		 * testDuplicateUrl sets it to 0 before its check run and expects exactly 1 afterwards.
		 */
		public static AtomicInteger counter = new AtomicInteger();

		/**
		 * Default HEAD handler. For 429 it adds Retry-After 10, which testRateLimiting waits out.
		 * For 301 it redirects to url/200 on this same app, so test301 expects a valid result once
		 * the redirect is followed. Every other code is returned unchanged with no extra headers.
		 */
		@HEAD
		@Path("/{code}")
		public Response head(@PathParam("code") int code) throws URISyntaxException {
			switch (code) {
			case 429:
				return Response.status(code).header("Retry-After", "10").build();
			case 301:
				// The Location header is built from the app context's base URI, so the redirect
				// target is served by this same resource class.
				return Response.status(code).location(new URI(LinkCheckerTest.appContext.getBaseUri() + "url/200")).build();
			default:
				return Response.status(code).build();
			}
		}

		/**
		 * GET counterpart of head for the plain /{code} path. It adds no headers, so a GET to
		 * url/301 would carry no Location.
		 */
		@GET
		@Path("/{code}")
		public Response get(@PathParam("code") int code) {
			return Response.status(code).build();
		}

		/**
		 * Test URL which only responds to a GET request
		 * @param code response code
		 * @return response
		 */
		@GET
		@Path("/get/{code}")
		public Response getOnly(@PathParam("code") int code) {
			return Response.status(code).build();
		}

		/**
		 * Test URL which "correctly" responds with 405 to HEAD, but only responds to GET
		 * @param code response code
		 * @return response
		 */
		@HEAD
		@Path("/get/{code}")
		public Response headOnly(@PathParam("code") int code) {
			// Ignores the code in the path and always answers 405 with Allow: GET. The path code
			// takes effect only if the checker falls back to GET, which test200After405 and
			// test404After405 rely on.
			return Response.status(405).allow("GET").build();
		}

		/**
		 * Test URL which "incorrectly" responds with 503 to HEAD, but with the expected code to GET
		 * @param code response code
		 * @return response
		 */
		@GET
		@Path("/getAfter503/{code}")
		public Response getOnly503(@PathParam("code") int code) {
			return Response.status(code).build();
		}

		/**
		 * Test URL which "incorrectly" responds with 503 to HEAD, but with the expected code to GET
		 * @param code response code
		 * @return response
		 */
		@HEAD
		@Path("/getAfter503/{code}")
		public Response headOnly503(@PathParam("code") int code) {
			// Always answers 503 to HEAD, whatever the path code. The code in the path is reached
			// only by a GET fallback, as tested by test200After503 and test404After503.
			return Response.status(503).build();
		}

		/**
		 * Test URL which counts the requests made
		 * @return response
		 */
		@HEAD
		@Path("/count")
		public Response count() {
			// The atomic increment keeps the count exact even if the checker sends requests from
			// several threads.
			counter.incrementAndGet();
			return Response.ok().build();
		}

		/**
		 * Test URL which waits
		 * @return response
		 * @throws InterruptedException
		 */
		@HEAD
		@Path("/timeout")
		public Response timeout() throws InterruptedException {
			// Holds the response for 2000 ms. testTimeout sets the call timeout property to 1
			// (expects a timeout) and to 3 (expects success) to bracket this delay.
			Thread.sleep(2000);
			return Response.ok().build();
		}
	}

	// Class-wide HTTP app hosting ExternalUrlResource. Its base URI prefixes every test URL that
	// must really be fetched, such as getBaseUri() + "url/200".
	@ClassRule
	public static RESTAppContext appContext = new RESTAppContext(
		new ResourceConfig()
			.registerResources(Resource.builder(ExternalUrlResource.class).build())
	);

	// Equality-only comparator for AssertJ element comparisons. It returns 0 only when the page
	// id, the ordered list of link ids and the editable flag all match, and -1 otherwise. It
	// defines no ordering, so it suits containsOnly-style checks. Because the link ids are
	// compared as lists, the order of links inside a page must match too.
	private static Comparator<PageWithExternalLinks> comparator = (p1, p2) -> {
		// Guava's Objects.equal is null-safe, so two null values count as equal here and in the
		// checks below.
		if (!Objects.equal(p1.getPage().getId(), p2.getPage().getId())) {
			return -1;
		}

		// Only link ids are compared, not status or URL. Two pages match if they carry the same
		// link records, whatever state those records are in.
		List<Integer> linkIds1 = p1.getLinks().stream().map(ExternalLink::getId).collect(Collectors.toList());
		List<Integer> linkIds2 = p2.getLinks().stream().map(ExternalLink::getId).collect(Collectors.toList());

		if (!Objects.equal(linkIds1, linkIds2)) {
			return -1;
		}

		if (!Objects.equal(p1.getEditable(), p2.getEditable())) {
			return -1;
		}

		return 0;
	};

	// Node with LINK_CHECKER activated. Every page that should produce external links is created
	// in its root folder or in a subfolder of it.
	private static Node nodeWithFeature;

	// Node without LINK_CHECKER activation. Reading links for its pages must fail with
	// FeatureRequiredException.
	private static Node nodeWithoutFeature;

	// Construct with two parts: keyname "url" (page URL part) and keyname "text" (short text
	// part). Tests reach the parts through these keynames on each content tag.
	private static Construct magicLinkConstruct;

	// Template in nodeWithFeature's folder with three public, enabled tags link1, link2 and link3,
	// each an instance of magicLinkConstruct. Pages created from it expose content tags with the
	// same names.
	private static Template template;

	// Rule paired with the @Expected annotations on tests that must end with a given exception
	// type and message.
	@Rule
	public ExceptionChecker exceptionChecker  = new ExceptionChecker();

	// Group whose permissions on nodeWithFeature's folder are reset in clearData and narrowed or
	// widened by the permission tests.
	private static UserGroup testGroup;

	// Member of testGroup. Passing it to Trx.supply or Trx.operate runs the call as this user
	// instead of the default one.
	private static SystemUser testUser;

	// Builds the shared fixtures once, each in its own transaction. The order matters: the
	// construct must exist before the template tags reference its id, the template folder comes
	// from nodeWithFeature, and the group must exist before the user joins it.
	@BeforeClass
	public static void setupData() throws Exception {
		LicenseHelper.init();

		// commit the changes to the test db context
		testContext.getContext().getTransaction().commit();

		// Creates the node first and activates the feature in a separate transaction, so
		// activation works on a node that is already stored.
		nodeWithFeature = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		Trx.consume(node -> node.activateFeature(Feature.LINK_CHECKER), nodeWithFeature);
		// The second node never gets the feature, which the feature-required test depends on.
		nodeWithoutFeature = Trx.supply(() -> ContentNodeTestDataUtils.createNode());

		// Both parts are created inline and added to the construct's part list, so the construct
		// and its parts are saved together in this one transaction.
		magicLinkConstruct = Trx.supply(() -> ContentNodeTestDataUtils.create(Construct.class, c -> {
			c.setAutoEnable(true);
			c.setIconName("icon");
			c.setKeyword("gtxalohapagelink");
			c.setName("Aloha Link", 1);
			// The "url" part takes its type id from PageURLPartType. Tests later fetch this part
			// with getPartType(PageURLPartType.class, tag, "url").
			c.getParts().add(ContentNodeTestDataUtils.create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("url");
				p.setName("URL", 1);
				p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(PageURLPartType.class));
			}, false));
			// The "text" part is the short text that becomes the link text stored on each external
			// link record.
			c.getParts().add(ContentNodeTestDataUtils.create(Part.class, p -> {
				p.setEditable(1);
				p.setHidden(false);
				p.setKeyname("text");
				p.setName("Text", 1);
				p.setPartTypeId(ContentNodeTestDataUtils.getPartTypeId(ShortTextPartType.class));
			}, false));
		}));

		// The template lives in the feature node's root folder, so pages from it can be created in
		// that folder and in its subfolders.
		template = Trx.supply(() -> ContentNodeTestDataUtils.create(Template.class, tmpl -> {
			tmpl.setFolderId(nodeWithFeature.getFolder().getId());
			tmpl.setMlId(1);
			tmpl.setName("Template");
			tmpl.setSource("");
			// Map keys equal the tag names, so p.getContentTag("link1") on a page finds the tag
			// created from this entry.
			tmpl.getTemplateTags().put("link1", ContentNodeTestDataUtils.create(TemplateTag.class, tTag -> {
				tTag.setConstructId(magicLinkConstruct.getId());
				tTag.setEnabled(true);
				tTag.setName("link1");
				tTag.setPublic(true);
			}, false));
			tmpl.getTemplateTags().put("link2", ContentNodeTestDataUtils.create(TemplateTag.class, tTag -> {
				tTag.setConstructId(magicLinkConstruct.getId());
				tTag.setEnabled(true);
				tTag.setName("link2");
				tTag.setPublic(true);
			}, false));
			tmpl.getTemplateTags().put("link3", ContentNodeTestDataUtils.create(TemplateTag.class, tTag -> {
				tTag.setConstructId(magicLinkConstruct.getId());
				tTag.setEnabled(true);
				tTag.setName("link3");
				tTag.setPublic(true);
			}, false));
		}));

		testGroup = Trx.supply(() -> ContentNodeTestDataUtils.createUserGroup("Testgroup", 2));
		// The user is created with testGroup as its only group, so all of its rights in these
		// tests come from that group's permissions.
		testUser = Trx.supply(() -> ContentNodeTestDataUtils.createSystemUser("Tester", "Tester", null, "tester", "tester", Arrays.asList(testGroup)));
	}

	// Runs before each test. It clears both nodes so pages and links from earlier tests cannot
	// show up in page lists or statistics. It then resets testGroup on the feature folder to
	// Permission(0, 11), the baseline under which testUser may read and list links but may not
	// update their status.
	@Before
	public void clearData() throws NodeException {
		for (Node n : Arrays.asList(nodeWithFeature, nodeWithoutFeature)) {
			// Each node is cleared in its own transaction.
			Trx.consume(node -> ContentNodeTestDataUtils.clear(node), n);
		}

		Trx.operate(() -> {
			String perm = new PermHandler.Permission(0, 11).toString();
			// Tests that need other rights repeat this call with a different Permission value
			// before creating their pages.
			PermHandler.setPermissions(10001, nodeWithFeature.getFolder().getId(), Arrays.asList(testGroup), perm);
		});

		// reset link checker
		LinkChecker.resetRetryAfterMap();
	}

	// Runs after every test, including the deletion, cancel and restore tests. Each query
	// left-joins external_link to its content, contenttag or value row; a NULL on the joined id
	// marks a link row whose target row is gone.
	@After
	public void checkIntegrity() throws NodeException {
		Trx.operate(() -> {
			// No external_link without a content_id must exist
			Set<Integer> elsWithoutContent = DBUtils.select("SELECT el.id FROM external_link el LEFT JOIN content c ON el.content_id = c.id WHERE c.id IS NULL",
					DBUtils.IDS);
			assertThat(elsWithoutContent).as("External Links without content").isEmpty();

			// No external_link without a contenttag_id must exist
			Set<Integer> elsWithoutTag = DBUtils.select("SELECT el.id FROM external_link el LEFT JOIN contenttag c ON el.contenttag_id = c.id WHERE c.id IS NULL",
					DBUtils.IDS);
			assertThat(elsWithoutTag).as("External Links without tag").isEmpty();

			// No external_link without a value_id must exist
			Set<Integer> elsWithoutValue = DBUtils.select("SELECT el.id FROM external_link el LEFT JOIN value v ON el.value_id = v.id WHERE v.id IS NULL",
					DBUtils.IDS);
			assertThat(elsWithoutValue).as("External Links without value").isEmpty();
		});
	}

	/**
	 * Test getting external links from a page with feature
	 * @throws NodeException
	 */
	@Test
	public void testReadWithFeature() throws NodeException {
		// createPage leaves all link tags empty, so the page has no external links. The call must
		// still succeed and return an empty list.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.createPage(nodeWithFeature.getFolder(), template, "Page"));

		// getLinks takes the page id as a string, and the other tests use it the same way.
		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("External Links").isEmpty();
	}

	/**
	 * Test getting external links from a page without feature
	 * @throws NodeException
	 */
	@Test
	@Expected(ex = FeatureRequiredException.class,
			message = "Das erforderliche Feature link_checker ist nicht aktiviert.")
	public void testReadWithoutFeature() throws NodeException {
		// The page sits in the node without the feature, so the getLinks call below must throw the
		// expected FeatureRequiredException.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.createPage(nodeWithoutFeature.getFolder(), template, "Page"));

		Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));
	}

	/**
	 * Test getting external links with enough permissions
	 * @throws NodeException
	 */
	@Test
	public void testReadPermission() throws NodeException {
		// The page has one external link, so testUser's read under the baseline permission returns
		// real data, not an empty result.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			// getPartType finds the part with the given keyname on content tag link1. Setting an
			// external target is what makes the value an external link.
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		// Runs as testUser, so the permission check applies to that user rather than the default
		// one.
		ExternalLinkList response = Trx.supply(testUser, () -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
	}

	/**
	 * Test getting external links with not enough permissions
	 * @throws NodeException
	 */
	@Test
	@Expected(ex = InsufficientPrivilegesException.class,
			message = "Sie haben zu wenig Berechtigungen auf die angegebene Seite.")
	public void testReadNoPermission() throws NodeException {
		// Narrows testGroup to Permission(0) before the page exists, so testUser may no longer
		// read it. The getLinks call below is expected to throw InsufficientPrivilegesException.
		Trx.operate(() -> {
			String perm = new PermHandler.Permission(0).toString();
			PermHandler.setPermissions(10001, nodeWithFeature.getFolder().getId(), Arrays.asList(testGroup), perm);
		});

		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		ExternalLinkList response = Trx.supply(testUser, () -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
	}

	/**
	 * Test listing pages containing external links with enough permissions
	 * @throws NodeException
	 */
	@Test
	public void testListPermission() throws NodeException {
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		// Loads the stored link records by content id (not page id) to build the expected list
		// entry.
		Collection<ExternalLink> pageLinks = Trx.supply(() -> LinkChecker.load(page.getContent().getId()));

		// All five arguments are null, meaning no paging, sorting or filter is applied, and the
		// call runs as testUser.
		PageList response = Trx.supply(testUser, () -> new LinkCheckerResourceImpl().getPages(null, null, null, null, null));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// The expected entry has editable false: under the baseline permission testUser can list
		// the page but is not allowed to edit it.
		assertThat(response.getItems()).as("Pages").usingElementComparator(comparator).containsOnly(build(page, pageLinks, false));
	}

	/**
	 * Test listing pages containing external links without enough permissions
	 * @throws NodeException
	 */
	@Test
	public void testListNoPermission() throws NodeException {
		// With only Permission(0) the page is hidden from testUser. The listing still succeeds,
		// but it returns no pages.
		Trx.operate(() -> {
			String perm = new PermHandler.Permission(0).toString();
			PermHandler.setPermissions(10001, nodeWithFeature.getFolder().getId(), Arrays.asList(testGroup), perm);
		});

		Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		PageList response = Trx.supply(testUser, () -> new LinkCheckerResourceImpl().getPages(null, null, null, null, null));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("Pages").isEmpty();
	}

	/**
	 * Test the creation of external links
	 * @throws NodeException
	 */
	@Test
	public void testSaveExternalLinks() throws NodeException {
		// Creates a page with a distinct external URL and text in each of the three tags.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget("http://www.company.example/b");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link2"), "text").getValueObject().setValueText("link b");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link3"), "url").setExternalTarget("http://www.company.example/c");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link3"), "text").getValueObject().setValueText("link c");
		}));

		// The content, tag and value ids are read after saving, each in its own transaction, to
		// build the expected records.
		int contentId = Trx.supply(() -> page.getContent().getId());
		int contenttag1Id = Trx.supply(() -> page.getContentTag("link1").getId());
		int contenttag2Id = Trx.supply(() -> page.getContentTag("link2").getId());
		int contenttag3Id = Trx.supply(() -> page.getContentTag("link3").getId());

		// Each link record points at the value row of the "url" part, not at the text part.
		int value1Id = Trx.supply(() -> page.getContentTag("link1").getValues().getByKeyname("url").getId());
		int value2Id = Trx.supply(() -> page.getContentTag("link2").getValues().getByKeyname("url").getId());
		int value3Id = Trx.supply(() -> page.getContentTag("link3").getValues().getByKeyname("url").getId());

		// External Links must be saved with all contents/tags/values
		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// New records start as unchecked with lastCheckTimestamp 0. Only id is ignored because it
		// is generated by the database, so history must also match its default.
		assertThat(response.getItems()).as("External Links").usingElementComparatorIgnoringFields("id").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastCheckTimestamp(0)
				.setLastStatus(ExternalLinkStatus.unchecked)
				.setText("link a")
				.setUrl("http://www.company.example/a")
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastCheckTimestamp(0)
				.setLastStatus(ExternalLinkStatus.unchecked)
				.setText("link b")
				.setUrl("http://www.company.example/b")
				.setContenttagId(contenttag2Id)
				.setContenttagName("link2")
				.setPartName("URL")
				.setValueId(value2Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastCheckTimestamp(0)
				.setLastStatus(ExternalLinkStatus.unchecked)
				.setText("link c")
				.setUrl("http://www.company.example/c")
				.setContenttagId(contenttag3Id)
				.setContenttagName("link3")
				.setPartName("URL")
				.setValueId(value3Id));
	}

	/**
	 * Test whether an external link is updated in the DB when the page is updated
	 * @throws NodeException
	 */
	@Test
	public void testUpdateExternalLink() throws NodeException {
		// Checks that changing a link edits the existing record instead of adding a new one.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);

		// Keeps the stored record, including its id, to compare against after the page update.
		ExternalLink externalLink = response.getItems().get(0);

		// update all values and save
		Trx.execute(obj -> ContentNodeTestDataUtils.update(obj, upd -> {
			// The URL and the text of link1 both change in the same update.
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, upd.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/b");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, upd.getContentTag("link1"), "text").getValueObject().setValueText("link b");
		}), page);

		// check if all old entries were removed
		externalLink.setUrl("http://www.company.example/b");
		// The expected record is the old one with only the URL and text replaced.
		externalLink.setText("link b");

		response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// The field-by-field comparison includes id, so the updated record must keep its id.
		// containsOnly also rules out a leftover record for the old URL.
		assertThat(response.getItems()).as("External links after update").usingFieldByFieldElementComparator().containsOnly(externalLink);
	}

	/**
	 * Test that obsolete external links are removed from DB when page with links is updated
	 * @throws NodeException
	 */
	@Test
	public void testRemoveExternalLink() throws NodeException {
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);

		// change link to an internal target and save
		Trx.execute(obj -> ContentNodeTestDataUtils.update(obj, upd -> {
			// Points link1 at the page itself, an internal target, so the value no longer holds an
			// external URL and its record must be deleted.
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, upd.getContentTag("link1"), "url").setTargetPage(upd);
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, upd.getContentTag("link1"), "text").getValueObject().setValueText("link b");
		}), page);

		// check that old url-link was removed
		response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// No external records remain after the switch to an internal target, and checkIntegrity
		// then confirms no orphaned row is left behind.
		assertThat(response.getItems()).as("External links after update").isEmpty();
	}

	/**
	 * Test updating status of external links
	 * @throws NodeException
	 */
	@Test
	public void testUpdateStatus() throws NodeException {
		// Sets the status of one of three links through the REST call and checks that the other
		// two are untouched.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget("http://www.company.example/b");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link2"), "text").getValueObject().setValueText("link b");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link3"), "url").setExternalTarget("http://www.company.example/c");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link3"), "text").getValueObject().setValueText("link c");
		}));

		int contentId = Trx.supply(() -> page.getContent().getId());
		int contenttag1Id = Trx.supply(() -> page.getContentTag("link1").getId());
		int contenttag2Id = Trx.supply(() -> page.getContentTag("link2").getId());
		int contenttag3Id = Trx.supply(() -> page.getContentTag("link3").getId());
		int value1Id = Trx.supply(() -> page.getContentTag("link1").getValues().getByKeyname("url").getId());
		int value2Id = Trx.supply(() -> page.getContentTag("link2").getValues().getByKeyname("url").getId());
		int value3Id = Trx.supply(() -> page.getContentTag("link3").getValues().getByKeyname("url").getId());

		// Looks up the record for URL a through getLinks to obtain its generated id.
		ExternalLink externalLink = get(page, "http://www.company.example/a");

		// The request item carries only the id and the new status. Every other field of the record
		// must stay as stored.
		Trx.operate(() -> new LinkCheckerResourceImpl().updateLinkStatus(Integer.toString(page.getId()),
				new UpdateExternalLinkStatusRequest()
				.setItems(Arrays.asList(
						new ExternalLink()
						.setId(externalLink.getId())
						.setLastStatus(ExternalLinkStatus.valid)
				))));

		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// id, history and lastCheckTimestamp are ignored, so only the status fields are asserted.
		// Link a becomes valid while b and c stay unchecked, which shows that only the listed id
		// is updated.
		assertThat(response.getItems()).as("External Links").usingElementComparatorIgnoringFields("id", "history", "lastCheckTimestamp").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setText("link a")
				.setUrl("http://www.company.example/a")
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.unchecked)
				.setText("link b")
				.setUrl("http://www.company.example/b")
				.setContenttagId(contenttag2Id)
				.setContenttagName("link2")
				.setPartName("URL")
				.setValueId(value2Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.unchecked)
				.setText("link c")
				.setUrl("http://www.company.example/c")
				.setContenttagId(contenttag3Id)
				.setContenttagName("link3")
				.setPartName("URL")
				.setValueId(value3Id));
	}

	/**
	 * Test updating status of external links with enough permissions
	 * @throws NodeException
	 */
	@Test
	public void testUpdateStatusPermission() throws NodeException {
		// Widens the baseline by adding 13. The status update below, run as testUser, must then
		// pass without an exception. testUpdateStatusNoPermission keeps the baseline and is
		// expected to fail.
		Trx.operate(() -> {
			String perm = new PermHandler.Permission(0, 11, 13).toString();
			PermHandler.setPermissions(10001, nodeWithFeature.getFolder().getId(), Arrays.asList(testGroup), perm);
		});

		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		// Fetched with the default user, so the lookup itself does not depend on testUser's
		// rights.
		ExternalLink externalLink = get(page, "http://www.company.example/a");

		// Succeeds if no exception is thrown; there is no assertion on the result.
		Trx.operate(testUser, () -> new LinkCheckerResourceImpl().updateLinkStatus(Integer.toString(page.getId()),
				new UpdateExternalLinkStatusRequest()
				.setItems(Arrays.asList(
						new ExternalLink()
						.setId(externalLink.getId())
						.setLastStatus(ExternalLinkStatus.valid)
				))));
	}

	/**
	 * Test updating status of external links without enough permissions
	 * @throws NodeException
	 */
	@Test
	@Expected(ex = InsufficientPrivilegesException.class,
			message = "Sie haben zu wenig Berechtigungen auf die angegebene Seite.")
	public void testUpdateStatusNoPermission() throws NodeException {
		// Uses the baseline permission from clearData (0, 11), which lets testUser read links but
		// not update them.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		ExternalLink externalLink = get(page, "http://www.company.example/a");

		// Expected to throw InsufficientPrivilegesException with the message given in the
		// @Expected annotation.
		Trx.operate(testUser, () -> new LinkCheckerResourceImpl().updateLinkStatus(Integer.toString(page.getId()),
				new UpdateExternalLinkStatusRequest()
				.setItems(Arrays.asList(
						new ExternalLink()
						.setId(externalLink.getId())
						.setLastStatus(ExternalLinkStatus.valid)
				))));
	}

	/**
	 * Test that the history is truncated to the last 5 entries
	 * @throws NodeException
	 */
	@Test
	public void testHistoryTruncation() throws NodeException {
		// One link is checked six times at fixed timestamps. Only the last five checks must remain
		// in its history.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		// The records are loaded once and reused: each loop pass changes the status on these same
		// objects before saving them.
		Collection<ExternalLink> links = Trx.supply(() -> LinkChecker.load(page.getContent().getId()));

		// Odd timestamps write invalid and even timestamps write valid, so the run goes 1 invalid,
		// 2 valid, and so on up to 6 valid.
		for (int timestamp : Arrays.asList(1, 2, 3, 4, 5, 6)) {
			ExternalLinkStatus status = timestamp % 2 == 0 ? ExternalLinkStatus.valid : ExternalLinkStatus.invalid;
			links.forEach(link -> link.setLastStatus(status));
			// Each update runs in its own transaction with its time set by at(timestamp), so the
			// history entries carry the timestamps 1 to 6. success() marks the transaction as
			// successful before try-with-resources closes it.
			try (Trx trx = new Trx()) {
				trx.at(timestamp);
				LinkChecker.updateStatus(links);
				trx.success();
			}
		}

		// loadStatusHistory needs a function from each record to its id, and the result map is
		// keyed by those ids.
		Map<Integer, List<ExternalLinkCheckHistoryEntry>> statusHistoryMap = Trx.supply(
				() -> LinkChecker.loadStatusHistory(links, obj -> ((ExternalLink) obj).getId()));

		for (List<ExternalLinkCheckHistoryEntry> history : statusHistoryMap.values()) {
			// The entry for timestamp 1 (invalid) is dropped, leaving entries 2 to 6 oldest first
			// with alternating statuses. containsExactly also checks that order.
			assertThat(history)
			.as("Status check history")
			.usingFieldByFieldElementComparator()
			.containsExactly(
					new ExternalLinkCheckHistoryEntry().setTimestamp(2).setStatus(ExternalLinkStatus.valid),
					new ExternalLinkCheckHistoryEntry().setTimestamp(3).setStatus(ExternalLinkStatus.invalid),
					new ExternalLinkCheckHistoryEntry().setTimestamp(4).setStatus(ExternalLinkStatus.valid),
					new ExternalLinkCheckHistoryEntry().setTimestamp(5).setStatus(ExternalLinkStatus.invalid),
					new ExternalLinkCheckHistoryEntry().setTimestamp(6).setStatus(ExternalLinkStatus.valid)
			);
		}
	}

	/**
	 * Test that the history of an external link must be cleared when the link is changed
	 * @throws NodeException
	 */
	@Test
	public void testClearHistoryOnUpdate() throws NodeException {
		// Shows that a text-only change keeps the check state and history, while a URL change
		// resets them.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		int contentId = Trx.supply(() -> page.getContent().getId());
		int contenttag1Id = Trx.supply(() -> page.getContentTag("link1").getId());
		int value1Id = Trx.supply(() -> page.getContentTag("link1").getValues().getByKeyname("url").getId());

		Collection<ExternalLink> links = Trx.supply(() -> LinkChecker.load(page.getContent().getId()));

		// Five checks: the last one, at timestamp 5, is odd and so writes invalid. That is why the
		// expected record below has timestamp 5 and status invalid.
		for (int timestamp : Arrays.asList(1, 2, 3, 4, 5)) {
			ExternalLinkStatus status = timestamp % 2 == 0 ? ExternalLinkStatus.valid : ExternalLinkStatus.invalid;
			links.forEach(link -> link.setLastStatus(status));
			try (Trx trx = new Trx()) {
				trx.at(timestamp);
				LinkChecker.updateStatus(links);
				trx.success();
			}
		}

		// Change the text of the link to create a new version
		Trx.operate(() -> ContentNodeTestDataUtils.update(page, upd -> {
			// Only the link text changes; the URL stays the same.
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, upd.getContentTag("link1"), "text").getValueObject().setValueText("link b");
		}));

		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));
		ContentNodeTestUtils.assertResponseCodeOk(response);
		// After the text change the record keeps lastCheckTimestamp 5, status invalid and its ids,
		// with only the text now "link b".
		assertThat(response.getItems()).as("External Links").usingElementComparatorIgnoringFields("id", "history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastCheckTimestamp(5)
				.setLastStatus(ExternalLinkStatus.invalid)
				.setText("link b")
				.setUrl("http://www.company.example/a")
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id));
		// The whole history of five entries (timestamps 1 to 5) survives the text change.
		assertThat(response.getItems().get(0).getHistory())
		.as("Status check history")
		.usingFieldByFieldElementComparator()
		.containsExactly(
				new ExternalLinkCheckHistoryEntry().setTimestamp(1).setStatus(ExternalLinkStatus.invalid),
				new ExternalLinkCheckHistoryEntry().setTimestamp(2).setStatus(ExternalLinkStatus.valid),
				new ExternalLinkCheckHistoryEntry().setTimestamp(3).setStatus(ExternalLinkStatus.invalid),
				new ExternalLinkCheckHistoryEntry().setTimestamp(4).setStatus(ExternalLinkStatus.valid),
				new ExternalLinkCheckHistoryEntry().setTimestamp(5).setStatus(ExternalLinkStatus.invalid)
		);

		// Change the URL of the link to create a new version
		Trx.operate(() -> ContentNodeTestDataUtils.update(page, upd -> {
			// Now only the URL changes, which must reset the record's check state.
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, upd.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/b");
		}));

		response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));
		ContentNodeTestUtils.assertResponseCodeOk(response);
		// The new URL gives a fresh record: unchecked and lastCheckTimestamp 0. The content, tag
		// and value ids stay the same.
		assertThat(response.getItems()).as("External Links").usingElementComparatorIgnoringFields("id", "history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastCheckTimestamp(0)
				.setLastStatus(ExternalLinkStatus.unchecked)
				.setText("link b")
				.setUrl("http://www.company.example/b")
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id));
		// The history is cleared with the URL change; either null or an empty list is accepted.
		assertThat(response.getItems().get(0).getHistory())
		.as("Status check history")
		.isNullOrEmpty();
	}

	/**
	 * Test filtering pages containing external links by status
	 * @throws NodeException
	 */
	@Test
	public void testStatusFiltering() throws NodeException {
		// Two pages each hold links a and b. Exactly one link is marked valid and one invalid
		// across both pages; the other two stay unchecked.
		Page pageA = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget("http://www.company.example/b");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link2"), "text").getValueObject().setValueText("link b");
		}));

		Page pageB = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget("http://www.company.example/b");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link2"), "text").getValueObject().setValueText("link b");
		}));

		// built one valid and one invalid link
		ExternalLink externalLink = get(pageA, "http://www.company.example/a");
		// Sets the status on the fetched record and sends the whole record back. updateLinkStatus
		// matches it by id.
		externalLink.setLastStatus(ExternalLinkStatus.valid);
		Trx.consume(obj -> {
				new LinkCheckerResourceImpl().updateLinkStatus(
						Integer.toString(pageA.getId()),
						new UpdateExternalLinkStatusRequest().setItems(Arrays.asList(obj)));
			}, externalLink);
		// Takes link b from pageB (not from pageA), so each page ends up with a different checked
		// link.
		externalLink = get(pageB, "http://www.company.example/b");
		externalLink.setLastStatus(ExternalLinkStatus.invalid);
		Trx.consume(obj -> {
			new LinkCheckerResourceImpl().updateLinkStatus(
					Integer.toString(pageB.getId()),
					new UpdateExternalLinkStatusRequest().setItems(Arrays.asList(obj)));
		}, externalLink);

		Collection<ExternalLink> pageALinks = Trx.supply(() -> LinkChecker.load(pageA.getContent().getId()));
		// The expected link lists for the filtered results are built by applying the same status
		// test to the loaded records.
		Collection<ExternalLink> pageAValidLinks = pageALinks.stream().filter(link -> link.getLastStatus() == ExternalLinkStatus.valid).collect(Collectors.toList());
		Collection<ExternalLink> pageBLinks = Trx.supply(() -> LinkChecker.load(pageB.getContent().getId()));
		Collection<ExternalLink> pageBInvalidLinks = pageBLinks.stream().filter(link -> link.getLastStatus() == ExternalLinkStatus.invalid).collect(Collectors.toList());

		PageList response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, null, null));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// With no filter, both pages appear with all their links. build gives editable true
		// because these calls run as the default user.
		assertThat(response.getItems()).as("Unfiltered pages").usingElementComparator(comparator).containsOnly(
				build(pageA, pageALinks),
				build(pageB, pageBLinks));

		LinkCheckerFilterParameterBean filter = new LinkCheckerFilterParameterBean();
		// filter.status is a set of statuses. With {valid}, only pageA comes back, and its link
		// list holds only link a. So the filter narrows the links inside each page, not just which
		// pages appear.
		filter.status = Collections.singleton(ExternalLinkStatus.valid);

		response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, filter, null));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("Pages with valid links").usingElementComparator(comparator).containsOnly(build(pageA, pageAValidLinks));

		// With {invalid}, only pageB comes back, and only with its link b.
		filter.status = Collections.singleton(ExternalLinkStatus.invalid);

		response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, filter, null));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("Pages with valid links").usingElementComparator(comparator).containsOnly(build(pageB, pageBInvalidLinks));
	}

	/**
	 * Test filtering pages containing external links by language
	 * @throws NodeException
	 */
	@Test
	public void testLanguageFiltering() throws NodeException {
		// getLanguage runs outside a transaction, while reading each language id is done inside
		// one. The ids are turned into strings because the filter takes string values.
		ContentLanguage english = ContentNodeTestDataUtils.getLanguage("en");
		String englishId = Trx.execute(obj -> ((NodeObject) obj).getId(), english).toString();
		ContentLanguage german = ContentNodeTestDataUtils.getLanguage("de");
		String germanId = Trx.execute(obj -> ((NodeObject) obj).getId(), german).toString();

		// Three otherwise equal pages: one English, one German and one with no language set.
		Page englishPage = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setLanguage(english);
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));
		Collection<ExternalLink> englishPageLinks = Trx.supply(() -> LinkChecker.load(englishPage.getContent().getId()));
		PageWithExternalLinks englishWithLinks = build(englishPage, englishPageLinks);

		Page germanPage = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			p.setLanguage(german);
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));
		Collection<ExternalLink> germanPageLinks = Trx.supply(() -> LinkChecker.load(germanPage.getContent().getId()));
		PageWithExternalLinks germanWithLinks = build(germanPage, germanPageLinks);

		Page noLanguagePage = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget("http://www.company.example/a");
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));
		Collection<ExternalLink> noLanguagePageLinks = Trx.supply(() -> LinkChecker.load(noLanguagePage.getContent().getId()));
		PageWithExternalLinks noLanguageWithLinks = build(noLanguagePage, noLanguagePageLinks);

		PageList response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, null, null));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("Unfiltered pages").usingElementComparator(comparator).containsOnly(
				englishWithLinks,
				germanWithLinks,
				noLanguageWithLinks);

		// test filtering for different languages
		LinkCheckerFilterParameterBean filter = new LinkCheckerFilterParameterBean();
		// Each case pairs the filter's language values with the pages expected back. Values may be
		// language codes such as "en", numeric ids as strings, "0" for pages with no language, or
		// a mix. An unknown code such as "bla" matches no page.
		List<Pair<Collection<String>, Collection<PageWithExternalLinks>>> testCases = new ArrayList<>();
		testCases.add(Pair.of(
				Arrays.asList("en"),
				Arrays.asList(englishWithLinks)));
		testCases.add(Pair.of(
				Arrays.asList(germanId),
				Arrays.asList(germanWithLinks)));
		testCases.add(Pair.of(
				Arrays.asList("de", englishId),
				Arrays.asList(englishWithLinks, germanWithLinks)));
		testCases.add(Pair.of(
				Arrays.asList("0"),
				Arrays.asList(noLanguageWithLinks)));
		testCases.add(Pair.of(
				Arrays.asList("de", "0"),
				Arrays.asList(noLanguageWithLinks, germanWithLinks)));
		testCases.add(Pair.of(
				Arrays.asList("bla"),
				Collections.emptyList()));
		for (Pair<Collection<String>, Collection<PageWithExternalLinks>> testCase : testCases) {
			// A fresh set per case replaces the previous filter value, since the same filter
			// object is reused.
			filter.language = new HashSet<>(testCase.getLeft());
			response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, filter, null));
			ContentNodeTestUtils.assertResponseCodeOk(response);
			// containsOnlyElementsOf requires every returned page to be one of the expected pages
			// for this case.
			assertThat(response.getItems()).as("Pages filtered by " + testCase.getLeft()).usingElementComparator(comparator).containsOnlyElementsOf(testCase.getRight());
		}
	}

	/**
	 * Test filtering pages containing external links by online status
	 * @throws NodeException
	 */
	@Test
	public void testOnlineFiltering() throws NodeException {
		// Both pages go into a new subfolder of the feature node.
		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(nodeWithFeature.getFolder(), "Folder"));

		Page offline = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			// The offline page is never published, and no link text is set for it.
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/404");
		}));

		// update(create(...), Page::publish) creates the page and publishes it in one transaction,
		// so this page counts as online.
		Page online = Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/200");
		}), Page::publish));

		Collection<ExternalLink> offlineLinks = Trx.supply(() -> LinkChecker.load(offline.getContent().getId()));
		Collection<ExternalLink> onlineLinks = Trx.supply(() -> LinkChecker.load(online.getContent().getId()));

		PageList response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, null, null));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("Unfiltered pages").usingElementComparator(comparator).containsOnly(
				build(online, onlineLinks),
				build(offline, offlineLinks));

		LinkCheckerFilterParameterBean filter = new LinkCheckerFilterParameterBean();
		// online = true returns only the published page; online = false returns only the
		// unpublished one.
		filter.online = true;
		response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, filter, null));
		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("Online pages").usingElementComparator(comparator).containsOnly(build(online, onlineLinks));

		filter.online = false;
		response = Trx.supply(() -> new LinkCheckerResourceImpl().getPages(null, null, null, filter, null));
		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("Offline pages").usingElementComparator(comparator).containsOnly(build(offline, offlineLinks));
	}

	/**
	 * Test link check (OK)
	 * @throws NodeException
	 */
	@Test
	public void test200() throws NodeException {
		// A plain 200 must give valid with a null reason.
		testCheck(appContext.getBaseUri() + "url/200", true, null);
	}

	/**
	 * Test link check (redirect + OK)
	 * @throws NodeException
	 */
	@Test
	public void test301() throws NodeException {
		// HEAD returns 301 with a Location pointing at url/200. The result must be valid, which
		// requires the redirect to be followed.
		testCheck(appContext.getBaseUri() + "url/301", true, null);
	}

	/**
	 * Test link check (404)
	 * @throws NodeException
	 */
	@Test
	public void test404() throws NodeException {
		// A failed check stores the status code as text in the reason, here "404".
		testCheck(appContext.getBaseUri() + "url/404", false, "404");
	}

	/**
	 * Test link check (405 for HEAD and OK for GET)
	 * @throws NodeException
	 */
	@Test
	public void test200After405() throws NodeException {
		// HEAD gets 405 and the GET fallback gets 200, so the link is valid.
		testCheck(appContext.getBaseUri() + "url/get/200", true, null);
	}

	/**
	 * Test link check (405 for HEAD and 404 for GET)
	 * @throws NodeException
	 */
	@Test
	public void test404After405() throws NodeException {
		// HEAD gets 405 and the GET fallback gets 404, so the link is invalid with reason "404".
		testCheck(appContext.getBaseUri() + "url/get/404", false, "404");
	}

	/**
	 * Test link check (503 for HEAD and OK for GET)
	 * @throws NodeException
	 */
	@Test
	public void test200After503() throws NodeException {
		// HEAD gets 503, yet the GET answer of 200 decides the result.
		testCheck(appContext.getBaseUri() + "url/getAfter503/200", true, null);
	}

	/**
	 * Test link check (503 for HEAD and 404 for GET)
	 * @throws NodeException
	 */
	@Test
	public void test404After503() throws NodeException {
		// HEAD gets 503 and GET gets 404; the reason comes from the GET answer.
		testCheck(appContext.getBaseUri() + "url/getAfter503/404", false, "404");
	}

	/**
	 * Test link check with unknown host
	 * @throws NodeException
	 */
	@Test
	public void testUnknownHost() throws NodeException {
		// The host lies under the reserved example domain, so name resolution fails and the reason
		// is "unknown host".
		testCheck("http://unknown.host.company.example/", false, "unknown host");
	}

	/**
	 * Test for an invalid URL with scheme `http` only
	 * @throws NodeException
	 */
	@Test
	public void testInvalidUrlSchemeOnly() throws NodeException {
		// The reason repeats the rejected input, giving "Invalid URL: http:".
		testInvalidUrl("http:");
	}

	/**
	 * Test for an invalid URL with unspecified host
	 * @throws NodeException
	 */
	@Test
	public void testIncompleteUrl() throws NodeException {
		testInvalidUrl("http://");
	}

	/**
	 * Test for an invalid URL with broken schema without following slashes
	 * @throws NodeException
	 */
	@Test
	public void testUrlBrokenSchemaNoSlashes() throws NodeException {
		// A scheme followed directly by a host name, with no "//" between them.
		testInvalidUrl("http:company.example");
	}

	/**
	 * Test for an invalid URL with broken schema with too many slashes
	 * @throws NodeException
	 */
	@Test
	public void testUrlBrokenSchemaTooManySlashes() throws NodeException {
		// Three slashes leave the authority empty, so the host name ends up in the path.
		testInvalidUrl("http:///company.example");
	}

	/**
	 * Test that an extremely long lastReason string is shortened
	 * @throws NodeException
	 */
	@Test
	public void testTooLongLastReason() throws NodeException {
		// Shortening happens in the setter itself, with no database round trip. Reading the reason
		// back yields a leading part of the digits ending in "..." instead of the full string.
		ExternalLink link = new ExternalLink()
				.setLastReason("123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890");
		assertThat(link.getLastReason()).as("Shortened Last Reason").isEqualTo(
				"123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789...");
	}

	/**
	 * Test check for callto (currently not supported)
	 * @throws NodeException
	 */
	@Test
	public void testCallto() throws NodeException {
		// Uses testUnchecked: URLs with schemes like this one must not produce any external link
		// record.
		testUnchecked("callto:1234567890");
	}

	/**
	 * Test check for mailto (currently not supported)
	 * @throws NodeException
	 */
	@Test
	public void testMailto() throws NodeException {
		// A mailto target is stored in the URL part, but no link record may result from it.
		testUnchecked("mailto:jdoe@company.example");
	}

	/**
	 * Test check for javascript (currently not supported)
	 * @throws NodeException
	 */
	@Test
	public void testJavascript() throws NodeException {
		// A script URL, which also must yield no link record.
		testUnchecked("javascript:alert('not tested');");
	}

	/**
	 * Test check for file (currently not supported)
	 * @throws NodeException
	 */
	@Test
	public void testFile() throws NodeException {
		// A file URL with a Windows-style path; no record is expected.
		testUnchecked("file:c:\\bla.html");
	}

	/**
	 * Test check for tel (currently not supported)
	 * @throws NodeException
	 */
	@Test
	public void testTel() throws NodeException {
		// A tel URL; no record is expected.
		testUnchecked("tel:12345678980");
	}

	/**
	 * Test check for skype (currently not supported)
	 * @throws NodeException
	 */
	@Test
	public void testSkype() throws NodeException {
		// A skype URL; no record is expected.
		testUnchecked("skype:jdoe");
	}

	/**
	 * Test check for relative anchor (currently not supported)
	 * @throws NodeException
	 */
	@Test
	public void testAnchor() throws NodeException {
		// A fragment-only target with no scheme at all must be skipped as well.
		testUnchecked("#relative");
	}

	/**
	 * Test that all links to an identical URL (in one page) are verified by performing one GET/HEAD request.
	 * @throws NodeException
	 */
	@Test
	public void testDuplicateUrl() throws NodeException {
		// All three tags point at the counting endpoint, so the counter shows how many requests
		// one check run sends for a repeated URL.
		String url = appContext.getBaseUri() + "url/count";

		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(url);
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget(url);
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link2"), "text").getValueObject().setValueText("link b");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link3"), "url").setExternalTarget(url);
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link3"), "text").getValueObject().setValueText("link c");
		}));

		int contentId = Trx.supply(() -> page.getContent().getId());
		int contenttag1Id = Trx.supply(() -> page.getContentTag("link1").getId());
		int contenttag2Id = Trx.supply(() -> page.getContentTag("link2").getId());
		int contenttag3Id = Trx.supply(() -> page.getContentTag("link3").getId());
		int value1Id = Trx.supply(() -> page.getContentTag("link1").getValues().getByKeyname("url").getId());
		int value2Id = Trx.supply(() -> page.getContentTag("link2").getValues().getByKeyname("url").getId());
		int value3Id = Trx.supply(() -> page.getContentTag("link3").getValues().getByKeyname("url").getId());

		// Resets the shared counter just before the run, so requests from earlier tests or from
		// page creation do not count.
		ExternalUrlResource.counter.set(0);

		// Unlike testCheck, init() is not called here; the run uses start, checkLinks and stop
		// only.
		LinkChecker.start();
		try {
			// blockingAwait waits for the check run to finish, so the stored statuses are final
			// before the assertions read them. stop runs in finally even if the run fails.
			LinkChecker.checkLinks(null).blockingAwait();
		} finally {
			LinkChecker.stop();
		}

		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// All three records must be valid, and each keeps its own tag, value and text even though
		// the URL is shared.
		assertThat(response.getItems()).as("External Links").usingElementComparatorIgnoringFields("id", "lastCheckTimestamp", "history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setText("link b")
				.setUrl(url)
				.setContenttagId(contenttag2Id)
				.setContenttagName("link2")
				.setPartName("URL")
				.setValueId(value2Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setText("link c")
				.setUrl(url)
				.setContenttagId(contenttag3Id)
				.setContenttagName("link3")
				.setPartName("URL")
				.setValueId(value3Id));

		// Three records with one URL led to one HEAD request, so a single result was applied to
		// all of them.
		assertThat(ExternalUrlResource.counter.get()).as("Number of requests").isEqualTo(1);
	}

	/**
	 * Test link check request timeouts
	 * @throws NodeException
	 */
	@Test
	public void testTimeout() throws NodeException {
		// The call timeout property applies inside this try block only. A setting of 1 must time
		// out against the endpoint's 2000 ms sleep, giving the reason "timeout".
		try (PropertyTrx pTrx = new PropertyTrx("contentnode.global.config.link_checker.call_timeout", "1")) {
			testCheck(appContext.getBaseUri() + "url/timeout", false, "timeout");
		}
		// A setting of 3 must let the same endpoint answer in time, so the link is valid.
		try (PropertyTrx pTrx = new PropertyTrx("contentnode.global.config.link_checker.call_timeout", "3")) {
			testCheck(appContext.getBaseUri() + "url/timeout", true, null);
		}
	}

	/**
	 * Test the cancellation of a page (to check, that external links are kept)
	 * @throws NodeException
	 */
	@Test
	public void testCancel() throws NodeException {
		// Checks that cancelling a page edit keeps its external links and their checked status.
		String url = appContext.getBaseUri() + "url/200";

		// The transaction timestamp is set to 1000 for the page creation, and the cancel later
		// runs at 2000, so the two actions are told apart by time.
		Page page = Trx.supply(t -> {
			t.setTimestamp(1000);
			return ContentNodeTestDataUtils.create(Page.class, p -> {
				p.setFolderId(nodeWithFeature.getFolder().getId());
				p.setTemplateId(template.getId());
				p.setName("Page");
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(url);
				ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget(url);
				// Both tags share one URL and one text, so the records differ only in their tag
				// and value ids.
				ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link2"), "text").getValueObject().setValueText("link a");
			});
		});

		int contentId = Trx.supply(() -> page.getContent().getId());
		int contenttag1Id = Trx.supply(() -> page.getContentTag("link1").getId());
		int contenttag2Id = Trx.supply(() -> page.getContentTag("link2").getId());
		int value1Id = Trx.supply(() -> page.getContentTag("link1").getValues().getByKeyname("url").getId());
		int value2Id = Trx.supply(() -> page.getContentTag("link2").getValues().getByKeyname("url").getId());

		// A full check run first, so both links are valid before the cancel.
		LinkChecker.init();
		LinkChecker.start();
		try {
			LinkChecker.checkLinks(null).blockingAwait();
		} finally {
			LinkChecker.stop();
		}

		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("External Links before cancel").usingElementComparatorIgnoringFields("id", "lastCheckTimestamp", "history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setLastReason(null)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setLastReason(null)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag2Id)
				.setContenttagName("link2")
				.setPartName("URL")
				.setValueId(value2Id));

		// cancel the page
		Trx.operate(t -> {
			t.setTimestamp(2000);
			// Cancels through the page REST resource at timestamp 2000; the second argument is
			// null.
			ContentNodeRESTUtils.getPageResource().cancel(page.getId(), null);
		});

		response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// After the cancel the same two records remain valid with null reasons, which shows the
		// cancel did not remove or reset them.
		assertThat(response.getItems()).as("External Links after cancel").usingElementComparatorIgnoringFields("id", "lastCheckTimestamp", "history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setLastReason(null)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setLastReason(null)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag2Id)
				.setContenttagName("link2")
				.setPartName("URL")
				.setValueId(value2Id));
	}

	/**
	 * Test restoring of a page version to check, that external links are present again
	 * @throws NodeException
	 */
	@Test
	public void testRestore() throws NodeException {
		// newUrl is the redirecting endpoint, so it also checks as valid. That lets the later
		// unchecked status be traced to the restore and not to a failed check.
		String url = appContext.getBaseUri() + "url/200";
		String newUrl = appContext.getBaseUri() + "url/301";

		Page page = Trx.supply(t -> {
			t.setTimestamp(1000);
			return ContentNodeTestDataUtils.create(Page.class, p -> {
				p.setFolderId(nodeWithFeature.getFolder().getId());
				p.setTemplateId(template.getId());
				p.setName("Page");
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(url);
				ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget(url);
				ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link2"), "text").getValueObject().setValueText("link a");
			});
		});

		int contentId = Trx.supply(() -> page.getContent().getId());
		int contenttag1Id = Trx.supply(() -> page.getContentTag("link1").getId());
		int contenttag2Id = Trx.supply(() -> page.getContentTag("link2").getId());
		int value1Id = Trx.supply(() -> page.getContentTag("link1").getValues().getByKeyname("url").getId());
		int value2Id = Trx.supply(() -> page.getContentTag("link2").getValues().getByKeyname("url").getId());

		// change url
		Trx.operate(t -> {
			// At timestamp 2000 only link2's URL changes, which creates a second page version.
			t.setTimestamp(2000);
			ContentNodeTestDataUtils.update(page, p -> {
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link2"), "url").setExternalTarget(newUrl);
			});
		});

		// The check run happens after the URL change, so both the old URL (on link1) and newUrl
		// (on link2) are checked.
		LinkChecker.init();
		LinkChecker.start();
		try {
			LinkChecker.checkLinks(null).blockingAwait();
		} finally {
			LinkChecker.stop();
		}

		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// Before the restore, link2 carries newUrl and both links are valid.
		assertThat(response.getItems()).as("External Links before restore").usingElementComparatorIgnoringFields("id", "lastCheckTimestamp", "history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setLastReason(null)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setLastReason(null)
				.setText("link a")
				.setUrl(newUrl)
				.setContenttagId(contenttag2Id)
				.setContenttagName("link2")
				.setPartName("URL")
				.setValueId(value2Id));

		// restore to old version
		Trx.operate(t -> {
			t.setTimestamp(3000);
			// Restores version 1, the state created at timestamp 1000, in a transaction at
			// timestamp 3000.
			ContentNodeRESTUtils.getPageResource().restoreVersion(Integer.toString(page.getId()), 1);
		});

		response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// link1 never changed and stays valid. link2's URL is back at url, and because its URL
		// changed again it is unchecked until the next run.
		assertThat(response.getItems()).as("External Links after restore").usingElementComparatorIgnoringFields("id", "lastCheckTimestamp", "history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.valid)
				.setLastReason(null)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id),
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(ExternalLinkStatus.unchecked)
				.setLastReason(null)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag2Id)
				.setContenttagName("link2")
				.setPartName("URL")
				.setValueId(value2Id));
	}

	/**
	 * Test the retrieving of external link statistics
	 * @throws NodeException
	 */
	@Test
	public void testStats() throws NodeException {
		// One page with a valid link and one with an invalid link, both in a subfolder that is
		// later deleted.
		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(nodeWithFeature.getFolder(), "Folder"));

		Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/200");
		}));

		Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/404");
		}));

		LinkChecker.init();
		LinkChecker.start();
		try {
			LinkChecker.checkLinks(null).blockingAwait();
		} finally {
			LinkChecker.stop();
		}

		// With a node id and null as the second argument, the stats count all of the node's pages:
		// 1 valid (url/200) and 1 invalid (url/404).
		ExternalLinkStatistics stats = Trx.supply(() -> new LinkCheckerResourceImpl().getStats(nodeWithFeature.getId(), null));
		assertThat(stats).as("Node stats").hasFieldOrPropertyWithValue("valid", 1).hasFieldOrPropertyWithValue("invalid", 1);

		// With a null node the stats are global. They match the node counts here because clearData
		// emptied both test nodes before the test.
		stats = Trx.supply(() -> new LinkCheckerResourceImpl().getStats(null, null));
		assertThat(stats).as("Global stats").hasFieldOrPropertyWithValue("valid", 1).hasFieldOrPropertyWithValue("invalid", 1);

		// delete folder
		Trx.consume(obj -> ((NodeObject) obj).delete(), folder);

		// After the folder is deleted, both counts drop to 0 for the node and globally. The class
		// runs with Feature.WASTEBIN set, so this covers deletion with that feature on.
		stats = Trx.supply(() -> new LinkCheckerResourceImpl().getStats(nodeWithFeature.getId(), null));
		assertThat(stats).as("Node stats").hasFieldOrPropertyWithValue("valid", 0).hasFieldOrPropertyWithValue("invalid", 0);

		stats = Trx.supply(() -> new LinkCheckerResourceImpl().getStats(null, null));
		assertThat(stats).as("Global stats").hasFieldOrPropertyWithValue("valid", 0).hasFieldOrPropertyWithValue("invalid", 0);
	}

	/**
	 * Test the retrieving of external links statistics considering online status filters
	 * @throws NodeException
	 */
	@Test
	public void testStatsOnline() throws NodeException {
		// Six pages in one subfolder: two unpublished (1 valid, 1 invalid) and four published (2
		// valid, 2 invalid).
		Folder folder = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(nodeWithFeature.getFolder(), "Folder"));

		// Page with valid link in folder / offline / unpublished
		Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/200");
		}));

		// Page with invalid link in folder / offline / unpublished
		Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/404");
		}));

		// Page with valid link in folder / online / published
		Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/200");
		}), Page::publish));

		// Page with invalid link in folder / online / published
		Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/404");
		}), Page::publish));

		// Page with valid link in folder / online / published
		Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/200");
		}), Page::publish));

		// Page with invalid link in folder / online / published
		Trx.supply(() -> ContentNodeTestDataUtils.update(ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(folder.getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(appContext.getBaseUri() + "url/404");
		}), Page::publish));

		LinkChecker.init();
		LinkChecker.start();
		try {
			LinkChecker.checkLinks(null).blockingAwait();
		} finally {
			LinkChecker.stop();
		}

		ExternalLinkStatistics stats = Trx.supply(() -> new LinkCheckerResourceImpl().getStats(nodeWithFeature.getId(), null));
		// With null for online, all six pages count, giving 3 valid and 3 invalid.
		assertThat(stats).as("Node stats").hasFieldOrPropertyWithValue("valid", 3).hasFieldOrPropertyWithValue("invalid", 3);

		// true limits the count to published pages (2 and 2), and false limits it to unpublished
		// ones (1 and 1). Together these add up to the totals above.
		stats = Trx.supply(() -> new LinkCheckerResourceImpl().getStats(nodeWithFeature.getId(), true));
		assertThat(stats).as("Node online stats").hasFieldOrPropertyWithValue("valid", 2).hasFieldOrPropertyWithValue("invalid", 2);

		stats = Trx.supply(() -> new LinkCheckerResourceImpl().getStats(nodeWithFeature.getId(), false));
		assertThat(stats).as("Node online stats").hasFieldOrPropertyWithValue("valid", 1).hasFieldOrPropertyWithValue("invalid", 1);
	}

	/**
	 * Test that a 429 response blocks further checks until the Retry-After time has passed
	 * @throws NodeException
	 * @throws InterruptedException
	 */
	@Test
	public void testRateLimiting() throws NodeException, InterruptedException {
		// Calls LinkChecker.check directly, without start or stop, and reads the returned pair of
		// status and reason.
		LinkChecker.init();

		Pair<ExternalLinkStatus, String> result = LinkChecker.check(appContext.getBaseUri() + "url/429");
		// A 429 does not mark the link invalid: the status stays unchecked and the reason is the
		// code "429".
		assertThat(result.getLeft()).as("Check result").isEqualTo(ExternalLinkStatus.unchecked);
		assertThat(result.getRight()).as("Reason").isEqualTo("429");

		// A following check of another URL on the same host is refused with the reason "Blocked
		// due to prior 429".
		result = LinkChecker.check(appContext.getBaseUri() + "url/200");
		assertThat(result.getLeft()).as("Check result").isEqualTo(ExternalLinkStatus.unchecked);
		assertThat(result.getRight()).as("Reason").isEqualTo("Blocked due to prior 429");

		// Waits 11000 ms, longer than the Retry-After of 10 seconds sent with the 429 (HTTP gives
		// Retry-After in seconds).
		Thread.sleep(11000);

		// Once the wait has passed, the same URL checks valid with a null reason.
		result = LinkChecker.check(appContext.getBaseUri() + "url/200");
		assertThat(result.getLeft()).as("Check result").isEqualTo(ExternalLinkStatus.valid);
		assertThat(result.getRight()).as("Reason").isNull();
	}

	/**
	 * Test for a single invalid URL
	 * @param url URL to be tested
	 * @throws NodeException
	 */
	protected void testInvalidUrl(String url) throws NodeException {
		// The expected reason is the prefix followed by the input, e.g. "http:" gives "Invalid
		// URL: http:".
		testCheck(url, false, "Invalid URL: " + url);
	}

	/**
	 * Test the link check result for the given URL
	 * @throws NodeException
	 */
	protected void testCheck(String url, boolean valid, String reason) throws NodeException {
		// Creates one page whose link1 holds the given URL with the text "link a", runs a full
		// check, and asserts the stored result.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(url);
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		int contentId = Trx.supply(() -> page.getContent().getId());
		int contenttag1Id = Trx.supply(() -> page.getContentTag("link1").getId());
		int value1Id = Trx.supply(() -> page.getContentTag("link1").getValues().getByKeyname("url").getId());

		// This is the order every check run in this class uses: init, start, the blocking run, and
		// stop in a finally block so the checker stops even when the run throws.
		LinkChecker.init();
		LinkChecker.start();
		try {
			LinkChecker.checkLinks(null).blockingAwait();
		} finally {
			LinkChecker.stop();
		}

		// External Links must be saved with all contents/tags/values
		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		// id, lastCheckTimestamp and history are ignored because they depend on the run. A false
		// valid argument maps to invalid, so this helper cannot express an unchecked result.
		assertThat(response.getItems()).as("External Links").usingElementComparatorIgnoringFields(
				"id",
				"lastCheckTimestamp",
				"history").containsOnly(
				new ExternalLink()
				.setContentId(contentId)
				.setLastStatus(valid ? ExternalLinkStatus.valid : ExternalLinkStatus.invalid)
				.setLastReason(reason)
				.setText("link a")
				.setUrl(url)
				.setContenttagId(contenttag1Id)
				.setContenttagName("link1")
				.setPartName("URL")
				.setValueId(value1Id));
	}

	/**
	 * Test the unchecked status for all links with uninteresting schemas
	 * @throws NodeException
	 */
	protected void testUnchecked(String url) throws NodeException {
		// The page is saved and a full check runs, yet getLinks must return nothing. For these
		// URLs no record exists either before or after the run.
		Page page = Trx.supply(() -> ContentNodeTestDataUtils.create(Page.class, p -> {
			p.setFolderId(nodeWithFeature.getFolder().getId());
			p.setTemplateId(template.getId());
			p.setName("Page");
			ContentNodeTestDataUtils.getPartType(PageURLPartType.class, p.getContentTag("link1"), "url").setExternalTarget(url);
			ContentNodeTestDataUtils.getPartType(ShortTextPartType.class, p.getContentTag("link1"), "text").getValueObject().setValueText("link a");
		}));

		LinkChecker.init();
		LinkChecker.start();
		try {
			LinkChecker.checkLinks(null).blockingAwait();
		} finally {
			LinkChecker.stop();
		}

		// External link must not have been created
		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		assertThat(response.getItems()).as("External Links").isEmpty();
	}

	/**
	 * Get the external link with given URL from the page
	 * @param page page
	 * @param url URL
	 * @return external link
	 * @throws NodeException
	 */
	protected ExternalLink get(Page page, String url) throws NodeException {
		// Reads the page's links as the default user and returns the first one whose URL equals
		// the given one. It fails the test if there is none.
		ExternalLinkList response = Trx.supply(() -> new LinkCheckerResourceImpl().getLinks(Integer.toString(page.getId())));

		ContentNodeTestUtils.assertResponseCodeOk(response);
		Optional<ExternalLink> optionalLink = response.getItems().stream().filter(
				link -> Objects.equal(url, link.getUrl())).findFirst();
		assertThat(optionalLink).isPresent();
		return optionalLink.get();
	}

	/**
	 * Build an expected {@link PageWithExternalLinks} with editable = true
	 * @param page page
	 * @param links links
	 * @return PageWithExternalLinks
	 * @throws NodeException
	 */
	protected PageWithExternalLinks build(Page page, Collection<ExternalLink> links) throws NodeException {
		// Default used by tests that run the REST calls as the default user, where every listed
		// page is editable.
		return build(page, links, true);
	}

	/**
	 * Build an expected {@link PageWithExternalLinks}
	 * @param page page
	 * @param links links
	 * @param editable editable flag
	 * @return PageWithExternalLinks
	 * @throws NodeException
	 */
	protected PageWithExternalLinks build(Page page, Collection<ExternalLink> links, boolean editable) throws NodeException {
		// Builds the expected entry inside a transaction because ModelBuilder.getPage reads the
		// page. The links collection is passed through as given.
		return Trx.supply(() -> new PageWithExternalLinks()
				.setPage(ModelBuilder.getPage(page))
				.setLinks(links)
				.setEditable(editable));
	}
}
