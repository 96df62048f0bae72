/*
 * Sets up two nodes with pages in several states and folders with edit, view and read-only
 * permissions, replaces one external link per replace scope as a restricted test user, and checks
 * which copies of that URL were rewritten. setupOnce builds all data and runs every replacement
 * once, before any parameterized run, and FolderSet and PageSet hold the resulting pages keyed by
 * folder and scope. Each run then reads only the pages built for its own scope and compares their
 * three URL tags with the values derived in setup. Expected results depend on scope, node, folder
 * permission, and whether the page is locked or deleted.
 */
package com.elbedor.contentnode.tests.linkchecker;

import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.perm.Permissions;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLink;
import com.elbedor.contentnode.rest.model.linkchecker.ExternalLinkList;
import com.elbedor.contentnode.rest.model.linkchecker.ReplaceExternalLinkRequest;
import com.elbedor.contentnode.rest.model.linkchecker.ReplaceScope;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.resource.impl.LinkCheckerResourceImpl;
import com.elbedor.contentnode.rest.util.MiscUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.util.Objects;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@GCNFeature(set = {Feature.LINK_CHECKER, Feature.WASTEBIN})
@RunWith(Parameterized.class)
public class LinkCheckerReplaceTest {
	// Part name of the URL construct; createPage and assertUrls pair it with each tag name to
	// reach the PageURLPartType holding the external target.
	public static final String PART = "url";
	// LINK_TAG is the tag whose link gets replaced. OTHER_LINK_TAG holds the same URL, so it shows
	// whether a replacement spread to other links. DIFFERENT_LINK_TAG holds the URL plus
	// "different", which no replacement may touch.
	public static final String LINK_TAG = "pageurl1";
	public static final String OTHER_LINK_TAG = "pageurl2";
	public static final String DIFFERENT_LINK_TAG = "pageurl3";
	// Each scope has its own base URL, so a replacement run for one scope only matches pages
	// created with that scope's URL. For example, a global replace of GLOBAL_URL leaves the pages
	// built for PAGE_URL alone.
	public static final String LINK_ONLY_URL = "http://replace.link.only/";
	public static final String PAGE_URL = "http://replace.in.page/";
	public static final String NODE_URL = "http://replace.in.node/";
	public static final String GLOBAL_URL = "http://replace.global/";
	// Page timestamps are set one minute in the past, with publish, modify and delete each one
	// second later than the previous step. This keeps the modify time after the publish time, so
	// the modified page reports a change since publishing.
	public static final long TIMESTAMP_CREATE = System.currentTimeMillis() - 60000;
	public static final long TIMESTAMP_PUBLISH = TIMESTAMP_CREATE + 1000;
	public static final long TIMESTAMP_MODIFY = TIMESTAMP_CREATE + 2000;
	public static final long TIMESTAMP_DELETE = TIMESTAMP_CREATE + 3000;
	// Maps each scope to its base URL; filled once in the static block and read by setupOnce,
	// FolderSet and setup to build and check the same strings.
	public static final Map<ReplaceScope, String> urlMap = new HashMap<>();
	static {
		urlMap.put(ReplaceScope.link, LINK_ONLY_URL);
		urlMap.put(ReplaceScope.page, PAGE_URL);
		urlMap.put(ReplaceScope.node, NODE_URL);
		urlMap.put(ReplaceScope.global, GLOBAL_URL);
	}

	// One database context shared by every parameterized run, since all test data is created once
	// in setupOnce.
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * User group for our tests
	 */
	private static UserGroup testGroup;

	/**
	 * Test user
	 */
	private static SystemUser testUser;

	/**
	 * Primary node
	 */
	private static Node node;

	/**
	 * Second (independent) node
	 */
	private static Node otherNode;

	/**
	 * Foldersets
	 */
	private static FolderSet nodeFolders;
	// Page sets of the second node, where only a global replacement is expected to reach the edit
	// folder.
	private static FolderSet otherNodeFolders;

	/**
	 * URL construct ID
	 */
	private static Integer urlConstructId;

	/**
	 * Template for our pages
	 */
	private static Template template;

	/**
	 * Source pages, one for each scope
	 */
	private static Map<ReplaceScope, Page> sourcePages = new HashMap<>();

	/**
	 * Scope
	 */
	@Parameterized.Parameter(0)
	public ReplaceScope scope;

	/**
	 * Unchanged value
	 */
	protected String unchanged;

	/**
	 * Changed value
	 */
	protected String changed;

	/**
	 * Different value
	 */
	protected String different;

	// Yields one parameter row per ReplaceScope value, so every test method runs once for each
	// scope; the scope is stored in the scope field.
	@Parameterized.Parameters(name = "{index}: scope {0}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();
		for (ReplaceScope scope : ReplaceScope.values()) {
			data.add(new Object[] { scope });
		}
		return data;
	}

	// Runs once for all scopes. Data is created first, then each scope's source link is replaced,
	// then cached pages are reloaded, so tests only assert and never change data.
	@BeforeClass
	public static void setupOnce() throws Exception {
		// initialize the license
		LicenseHelper.init();

		// create the group
		testGroup = Trx.supply(() -> ContentNodeTestDataUtils.createUserGroup("Testgroup", 2));

		// create the user
		testUser = Trx.supply(() -> ContentNodeTestDataUtils.createSystemUser("Test", "User", null, "testuser", "testuser", Arrays.asList(testGroup)));

		// create the first node and activate the link checker
		node = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		// The link checker is switched on per node so the resource can list links of this node's
		// pages.
		Trx.operate(() -> node.activateFeature(Feature.LINK_CHECKER));

		// give read and edit permissions on the root folder to the test group
		grantPermissions(Trx.supply(() -> node.getFolder()), PermType.read, PermType.readitems, PermType.updateitems);

		// create the second node and activate the link checker
		otherNode = Trx.supply(() -> ContentNodeTestDataUtils.createNode());
		// The second node gets only read and readitems on its root folder, so the test user cannot
		// edit there except in folders granted edit rights later.
		Trx.operate(() -> otherNode.activateFeature(Feature.LINK_CHECKER));

		// give view permissions on the root folder to the test group
		grantPermissions(Trx.supply(() -> otherNode.getFolder()), PermType.read, PermType.readitems);

		// create URL construct
		urlConstructId = Trx.supply(() -> ContentNodeTestDataUtils.createConstruct(node, PageURLPartType.class, "pageurl", PART));

		// create template
		template = Trx.supply(() -> {
			// The template gets three URL tags of the same construct, so every page created from
			// it has LINK_TAG, OTHER_LINK_TAG and DIFFERENT_LINK_TAG content tags to fill.
			return ContentNodeTestDataUtils.create(Template.class, tmpl -> {
				tmpl.setName("Template");
				tmpl.setFolderId(node.getFolder().getId());
				tmpl.setMlId(1);
				// The third argument false is passed to ContentNodeTestDataUtils.create for each
				// template tag, as it is for all three.
				tmpl.getTags().put(LINK_TAG, ContentNodeTestDataUtils.create(TemplateTag.class, tTag -> {
					tTag.setConstructId(urlConstructId);
					tTag.setEnabled(true);
					tTag.setName(LINK_TAG);
					tTag.setPublic(true);
				}, false));
				tmpl.getTags().put(OTHER_LINK_TAG, ContentNodeTestDataUtils.create(TemplateTag.class, tTag -> {
					tTag.setConstructId(urlConstructId);
					tTag.setEnabled(true);
					tTag.setName(OTHER_LINK_TAG);
					tTag.setPublic(true);
				}, false));
				tmpl.getTags().put(DIFFERENT_LINK_TAG, ContentNodeTestDataUtils.create(TemplateTag.class, tTag -> {
					tTag.setConstructId(urlConstructId);
					tTag.setEnabled(true);
					tTag.setName(DIFFERENT_LINK_TAG);
					tTag.setPublic(true);
				}, false));
			});
		});

		// create the foldersets and pages for the first node
		nodeFolders = new FolderSet(node);
		// create the foldersets and pages for the second node
		otherNodeFolders = new FolderSet(otherNode);

		// create a source page for each scope in the root folder of the first node
		for (ReplaceScope scope : ReplaceScope.values()) {
			// the alternate URL is used for the different link tag
			String url = urlMap.get(scope);
			// Example for page scope: the tags get PAGE_URL, PAGE_URL and PAGE_URL + "different".
			String alternateUrl = url + "different";
			// Source pages are created after both folder sets, so the target pages already exist
			// when the replacements run. The pages are unlocked and placed in the first node's
			// root, where the test group may update items.
			sourcePages.put(scope, createPage(node, Trx.supply(() -> node.getFolder()), "Source Page", url, alternateUrl, false, 0, false, true, false));
		}

		// update source pages to have a changed link
		for (Map.Entry<ReplaceScope, Page> entry : sourcePages.entrySet()) {
			// Scope of this entry, passed with the new URL so the resource decides how far the
			// replacement reaches.
			ReplaceScope scope = entry.getKey();
			Page sourcePage = entry.getValue();
			// Runs as the test user, so the test group's folder permissions apply to the
			// replacement; this is why view and no-view folders are expected unchanged.
			Trx.operate(testUser, t -> {
				// get the list of links from the page
				ExternalLinkList list = new LinkCheckerResourceImpl().getLinks(Integer.toString(sourcePage.getId()));
				ContentNodeRESTUtils.assertResponseOK(list);

				// assert the list of links
				assertThat(list.getItems()).as("Links in page").isNotEmpty();

				// Picks the link belonging to LINK_TAG. OTHER_LINK_TAG carries the same URL, so
				// filtering by tag name selects the one link to edit.
				Optional<ExternalLink> sourceLink = list.getItems().stream().filter(link -> Objects.areEqual(LINK_TAG, link.getContenttagName()))
						.findFirst();

				// After this check, the link is rewritten to its base URL plus "updated" with the
				// current scope. For page scope, PAGE_URL becomes PAGE_URL + "updated".
				assertThat(sourceLink).as("Source link").isPresent();

				// update the source link
				GenericResponse updateResponse = new LinkCheckerResourceImpl().updateLink(Integer.toString(sourcePage.getId()),
						sourceLink.get().getId(), 0, new ReplaceExternalLinkRequest().setUrl(urlMap.get(scope) + "updated").setScope(scope));
				ContentNodeRESTUtils.assertResponseOK(updateResponse);
			});
		}

		// force reloading of folderset to retrieve updated pages
		nodeFolders.reload();
		otherNodeFolders.reload();
	}

	/**
	 * Grant the given permissions on the given folder to the testGroup
	 * 
	 * @param folder
	 * @param perms
	 * @throws NodeException
	 */
	protected static void grantPermissions(Folder folder, PermType... perms) throws NodeException {
		// Runs in its own transaction; the permission handler of that transaction is passed to
		// MiscUtils.setPermissions.
		Trx.operate(t -> {
			// Builds a permission value with exactly the given types set; it is serialized for
			// MiscUtils.setPermissions, which applies it to testGroup only.
			Permissions p = Permissions.set(Permissions.get(), perms);
			MiscUtils.setPermissions(folder, Arrays.asList(testGroup), Permissions.toString(p), Collections.emptySet(),
					t.getPermHandler(), false);
		});
	}

	// Creates a page from the shared template with url in both link tags and alternateUrl in the
	// different tag. The flags then publish it (publishAt is passed to publish, 0 in the
	// non-planned calls), unlock it, modify it and delete it, in that order. Returns the page
	// reloaded with deleted objects included.
	protected static Page createPage(Node node, Folder folder, String name, String url, String alternateUrl, boolean publish, int publishAt, boolean modify, boolean unlock, boolean delete)
			throws NodeException {
		return Trx.supply(() -> {
			// The same transaction carries every step, with its timestamp moved forward before
			// each step so the page history gets distinct times.
			Transaction t = TransactionManager.getCurrentTransaction();
			t.setTimestamp(TIMESTAMP_CREATE);
			Page created = ContentNodeTestDataUtils.create(Page.class, c -> {
				c.setFolderId(folder.getId());
				c.setTemplateId(template.getId());
				c.setName(name);
				// For a channel node the page is bound to that channel; both nodes used here come
				// from createNode.
				if (node != null && node.isChannel()) {
					c.setChannelInfo(node.getId(), c.getChannelSetId());
				}
				// set the url for the url construct
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, c.getContentTag(LINK_TAG), PART).setExternalTarget(url);
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, c.getContentTag(OTHER_LINK_TAG), PART).setExternalTarget(url);
				// The different tag gets alternateUrl, which never equals the URL being replaced,
				// so it must survive every scope.
				ContentNodeTestDataUtils.getPartType(PageURLPartType.class, c.getContentTag(DIFFERENT_LINK_TAG), PART).setExternalTarget(alternateUrl);
			});

			// Publish and unlock share one editable copy and one commit; a page with both flags
			// false keeps the lock taken when it was created.
			if (publish || unlock) {
				t.setTimestamp(TIMESTAMP_PUBLISH);

				// Asking for the editable copy with true is needed before publish or unlock can
				// change the page.
				Page editable = t.getObject(created, true);
				if (publish) {
					// publishAt 0 publishes now; a future value in seconds plans the publication,
					// which PageSet uses for plannedPage.
					editable.publish(publishAt, null);
				}
				if (unlock) {
					editable.unlock();
				}

				// Commits the publish and unlock before the later modify and delete steps.
				t.commit(false);
			}

			if (modify) {
				t.setTimestamp(TIMESTAMP_MODIFY);

				Page update = t.getObject(created, true);
				// A new name is enough to make a published page count as modified, because the
				// save happens at TIMESTAMP_MODIFY, after TIMESTAMP_PUBLISH.
				update.setName("Modified" + update.getName());
				update.save();
				// Fetching the editable copy again locks the page, so it is unlocked again after
				// saving.
				if (unlock) {
					update.unlock();
				}
			}

			if (delete) {
				t.setTimestamp(TIMESTAMP_DELETE);

				// With the wastebin feature on, the page is kept as a deleted object, which is why
				// the reload below includes the wastebin.
				created.delete();
			}

			// Without Wastebin.INCLUDE the deleted page could not be reloaded; the filter is
			// closed by try-with-resources after the reload.
			try (WastebinFilter wf = new WastebinFilter(Wastebin.INCLUDE)) {
				return created.reload();
			}
		});
	}

	/**
	 * Assert that the given page has the given urls in the url tags
	 * 
	 * @param page
	 * @param url
	 * @param otherUrl
	 * @param differentUrl
	 * @throws NodeException
	 */
	protected static void assertUrls(Page page, String url, String otherUrl, String differentUrl) throws NodeException {
		// Reads all three tags in one transaction and labels each assertion with its tag, so a
		// failure names the tag that is wrong.
		Trx.operate(() -> {
			assertThat(ContentNodeTestDataUtils.getPartType(PageURLPartType.class, page.getContentTag(LINK_TAG), PART).getExternalTarget()).as("Link URL")
					.isEqualTo(url);
			assertThat(ContentNodeTestDataUtils.getPartType(PageURLPartType.class, page.getContentTag(OTHER_LINK_TAG), PART).getExternalTarget())
					.as("Other Link URL").isEqualTo(otherUrl);
			assertThat(ContentNodeTestDataUtils.getPartType(PageURLPartType.class, page.getContentTag(DIFFERENT_LINK_TAG), PART).getExternalTarget())
					.as("Different Link URL")
					.isEqualTo(differentUrl);
		});
	}

	@Before
	public void setup() {
		// unchanged is the scope's base URL, as stored at creation.
		unchanged = urlMap.get(scope);
		changed = urlMap.get(scope) + "updated";
		// different matches alternateUrl, so every assertion expects it unchanged.
		different = urlMap.get(scope) + "different";
	}

	// For link scope only the edited tag changes. For every other scope the sister tag with the
	// same URL in the source page changes too.
	@Test
	public void testPage() throws NodeException {
		// the link in the source page has been replaced, the one in the other tag only if the scope is not "link"
		assertUrls(sourcePages.get(scope), changed, scope == ReplaceScope.link ? unchanged : changed, different);
	}

	@Test
	public void testEditSameNode() throws NodeException {
		PageSet pageSet = nodeFolders.pages.get(Pair.of(nodeFolders.edit, scope));
		// The first node's edit folder changes only for node and global scope; link and page scope
		// stay within the source page.
		boolean expectChange = scope == ReplaceScope.node || scope == ReplaceScope.global;

		// Offline, published, modified and planned pages all follow the same rule; the state
		// assertions check that setup put each page in its intended state.
		assertUrls(pageSet.offlinePage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.offlinePage).as("Offline page").isOffline();

		assertUrls(pageSet.publishedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.publishedPage).as("Published page").isOnline().isNotModified();

		assertUrls(pageSet.modifiedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.modifiedPage).as("Modified page").isOnline().isModified();

		assertUrls(pageSet.plannedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.plannedPage).as("Planned page").isOffline().isPlanned();

		// Locked and deleted pages are expected unchanged in every scope, even in a folder the
		// user may edit.
		assertUrls(pageSet.lockedPage, unchanged, unchanged, different);

		assertUrls(pageSet.deletedPage, unchanged, unchanged, different);
	}

	@Test
	public void testViewSameNode() throws NodeException {
		PageSet pageSet = nodeFolders.pages.get(Pair.of(nodeFolders.view, scope));
		// The test user has only read and readitems here, so no scope is expected to change these
		// pages.
		boolean expectChange = false;

		assertUrls(pageSet.offlinePage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.offlinePage).as("Offline page").isOffline();

		assertUrls(pageSet.publishedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.publishedPage).as("Published page").isOnline().isNotModified();

		assertUrls(pageSet.modifiedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.modifiedPage).as("Modified page").isOnline().isModified();

		assertUrls(pageSet.plannedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.plannedPage).as("Planned page").isOffline().isPlanned();

		assertUrls(pageSet.lockedPage, unchanged, unchanged, different);

		assertUrls(pageSet.deletedPage, unchanged, unchanged, different);
	}

	@Test
	public void testNoViewSameNode() throws NodeException {
		PageSet pageSet = nodeFolders.pages.get(Pair.of(nodeFolders.noView, scope));
		// The no-view folder grants only read, so nothing changes in any scope.
		boolean expectChange = false;

		assertUrls(pageSet.offlinePage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.offlinePage).as("Offline page").isOffline();

		assertUrls(pageSet.publishedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.publishedPage).as("Published page").isOnline().isNotModified();

		assertUrls(pageSet.modifiedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.modifiedPage).as("Modified page").isOnline().isModified();

		assertUrls(pageSet.plannedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.plannedPage).as("Planned page").isOffline().isPlanned();

		assertUrls(pageSet.lockedPage, unchanged, unchanged, different);

		assertUrls(pageSet.deletedPage, unchanged, unchanged, different);
	}

	@Test
	public void testEditOtherNode() throws NodeException {
		PageSet pageSet = otherNodeFolders.pages.get(Pair.of(otherNodeFolders.edit, scope));
		// A folder of the second node with edit rights changes only for global scope, since node
		// scope is expected to stay within the source page's node.
		boolean expectChange = scope == ReplaceScope.global;

		assertUrls(pageSet.offlinePage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.offlinePage).as("Offline page").isOffline();

		assertUrls(pageSet.publishedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.publishedPage).as("Published page").isOnline().isNotModified();

		assertUrls(pageSet.modifiedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.modifiedPage).as("Modified page").isOnline().isModified();

		assertUrls(pageSet.plannedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.plannedPage).as("Planned page").isOffline().isPlanned();

		assertUrls(pageSet.lockedPage, unchanged, unchanged, different);

		assertUrls(pageSet.deletedPage, unchanged, unchanged, different);
	}

	@Test
	public void testViewOtherNode() throws NodeException {
		// View rights in the second node: expected unchanged for all scopes.
		PageSet pageSet = otherNodeFolders.pages.get(Pair.of(otherNodeFolders.view, scope));
		boolean expectChange = false;

		assertUrls(pageSet.offlinePage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.offlinePage).as("Offline page").isOffline();

		assertUrls(pageSet.publishedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.publishedPage).as("Published page").isOnline().isNotModified();

		assertUrls(pageSet.modifiedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.modifiedPage).as("Modified page").isOnline().isModified();

		assertUrls(pageSet.plannedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.plannedPage).as("Planned page").isOffline().isPlanned();

		assertUrls(pageSet.lockedPage, unchanged, unchanged, different);

		assertUrls(pageSet.deletedPage, unchanged, unchanged, different);
	}

	@Test
	public void testNoViewOtherNode() throws NodeException {
		// Read-only folder in the second node: expected unchanged for all scopes.
		PageSet pageSet = otherNodeFolders.pages.get(Pair.of(otherNodeFolders.noView, scope));
		boolean expectChange = false;

		assertUrls(pageSet.offlinePage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.offlinePage).as("Offline page").isOffline();

		assertUrls(pageSet.publishedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.publishedPage).as("Published page").isOnline().isNotModified();

		assertUrls(pageSet.modifiedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.modifiedPage).as("Modified page").isOnline().isModified();

		assertUrls(pageSet.plannedPage, expectChange ? changed : unchanged, expectChange ? changed : unchanged, different);
		assertThat(pageSet.plannedPage).as("Planned page").isOffline().isPlanned();

		assertUrls(pageSet.lockedPage, unchanged, unchanged, different);

		assertUrls(pageSet.deletedPage, unchanged, unchanged, different);
	}

	/**
	 * Set of test pages in various states
	 */
	protected static class PageSet {
		/**
		 * Never published and unlocked; expected offline.
		 */
		protected Page offlinePage;
		/**
		 * Published at TIMESTAMP_PUBLISH and not changed since.
		 */
		protected Page publishedPage;
		/**
		 * Published, then renamed and saved later, so it is online and modified.
		 */
		protected Page modifiedPage;
		/**
		 * Publication planned one day ahead, so it stays offline but planned.
		 */
		protected Page plannedPage;
		/**
		 * Never unlocked, so it keeps the lock from creation; every test expects its URLs
		 * unchanged.
		 */
		protected Page lockedPage;
		/**
		 * Deleted into the wastebin; every test expects its URLs unchanged.
		 */
		protected Page deletedPage;

		public PageSet(Node node, Folder folder, String url, String alternateUrl) throws NodeException {
			offlinePage = createPage(node, folder, "Offline Page", url, alternateUrl, false, 0, false, true, false);
			publishedPage = createPage(node, folder, "Published Page", url, alternateUrl, true, 0, false, true, false);
			modifiedPage = createPage(node, folder, "Modified Page", url, alternateUrl, true, 0, true, true, false);
			// publishAt is in seconds: current seconds plus 86400, which is one day, so the page
			// is still planned while the tests run.
			plannedPage = createPage(node, folder, "Planned Page", url, alternateUrl, true, (int)(System.currentTimeMillis() / 1000) + 86400, false, true, false);
			lockedPage = createPage(node, folder, "Locked Page", url, alternateUrl, false, 0, false, false, false);
			deletedPage = createPage(node, folder, "Deleted Page", url, alternateUrl, false, 0, false, true, true);
		}

		/**
		 * Reload all pages of this set
		 * @throws NodeException
		 */
		protected void reload() throws NodeException {
			// Replaces each cached page with a freshly loaded one so the assertions see URLs
			// written by the replacements; each reload runs in its own transaction.
			this.offlinePage = (Page) Trx.execute(NodeObject::reload, offlinePage);
			this.publishedPage = (Page) Trx.execute(NodeObject::reload, publishedPage);
			this.modifiedPage = (Page) Trx.execute(NodeObject::reload, modifiedPage);
			this.plannedPage = (Page) Trx.execute(NodeObject::reload, plannedPage);
			this.lockedPage = (Page) Trx.execute(NodeObject::reload, lockedPage);
			// The deleted page is reloaded with wastebin objects included, matching how createPage
			// loaded it.
			this.deletedPage = Trx.execute(object -> {
				try (WastebinFilter wb = new WastebinFilter(Wastebin.INCLUDE)) {
					return object.reload();
				}
			}, deletedPage);
		}
	}

	/**
	 * Set of test folders containing pages in various states for the available permissions
	 */
	protected static class FolderSet {
		/**
		 * Folder granting read, readitems and updateitems to the test group.
		 */
		protected Folder edit;
		/**
		 * Folder granting read and readitems.
		 */
		protected Folder view;
		/**
		 * Folder granting read only.
		 */
		protected Folder noView;
		/**
		 * One PageSet per folder and scope. Lookups use the same Folder instances stored here, as
		 * the tests do through edit, view and noView.
		 */
		protected Map<Pair<Folder, ReplaceScope>, PageSet> pages = new HashMap<>();

		/**
		 * Creates three folders under the node's root folder with decreasing rights, then a
		 * PageSet for every pair of folder and scope.
		 */
		public FolderSet(Node node) throws NodeException {
			// create "edit" folder and grant edit permissions for it
			edit = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "Edit"));
			grantPermissions(edit, PermType.read, PermType.readitems, PermType.updateitems);
			// create "view" folder and grant view permissions for it
			view = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "View"));
			grantPermissions(view, PermType.read, PermType.readitems);
			noView = Trx.supply(() -> ContentNodeTestDataUtils.createFolder(node.getFolder(), "No View"));
			grantPermissions(noView, PermType.read);

			// create all pages in the folders
			for (Folder f : Arrays.asList(edit, view, noView)) {
				for (ReplaceScope scope : ReplaceScope.values()) {
					String url = urlMap.get(scope);
					// Each PageSet gets its scope's base URL and the URL plus "different",
					// matching what the tests derive in setup.
					pages.put(Pair.of(f, scope), new PageSet(node, f, url, url + "different"));
				}
			}
		}

		/**
		 * Reload all pages in all pagesets of this object
		 * @throws NodeException
		 */
		protected void reload() throws NodeException {
			// Reloads every PageSet; setupOnce calls this after the replacements, before any test
			// reads the pages.
			for (PageSet set : pages.values()) {
				set.reload();
			}
		}
	}
}
