package com.elbedor.contentnode.tests.factory;

import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.factory.Trx.supply;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases for testing the loading of multiple pages (directly) using {@link Transaction#getObjects(Class, Collection, boolean)}
 */
@RunWith(value = Parameterized.class)
@GCNFeature(set = { Feature.MULTICHANNELLING })
public class PageLoadTest {
	/**
	 * Test context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Top level master node
	 */
	private static Node node;

	/**
	 * Channel
	 */
	private static Node channel;

	/**
	 * Inherited Page
	 */
	private static Page inherited;

	/**
	 * Overwritten Page
	 */
	private static Page overwritten;

	/**
	 * Localized Page
	 */
	private static Page localized;

	/**
	 * Local Page
	 */
	private static Page local;

	/**
	 * Scope of the node, that is set to the transaction as channelId
	 */
	@Parameter(0)
	public Scope scope;

	/**
	 * Flag to enable caching by loading the pages before re-loading them
	 */
	@Parameter(1)
	public boolean cache;

	/**
	 * Flag to set the editable parameter of getObjects
	 */
	@Parameter(2)
	public boolean editable;

	/**
	 * Initialize the parameters
	 * @return paramaters
	 */
	@Parameters(name = "{index}: scope {0}, cache {1}, editable {2}")
	public static Collection<Object[]> data() {
		// Every combination is run: 3 scopes × 2 cache flags × 2 editable flags = 12 runs.
		Collection<Object[]> data = new ArrayList<>();
		for (Scope scope : Scope.values()) {
			for (boolean cache : Arrays.asList(true, false)) {
				for (boolean editable : Arrays.asList(true, false)) {
					data.add(new Object[] { scope, cache, editable });
				}
			}
		}
		return data;
	}

	/**
	 * Create test data once
	 * @throws Exception
	 */
	@BeforeClass
	public static void setupOnce() throws Exception {
		// The transaction opened by the test context is committed before the test data is created
		// through Trx.
		testContext.getContext().getTransaction().commit();
		node = supply(() -> ContentNodeTestDataUtils.createNode("Node", "node", "/Content.Node", null, false, false));
		channel = supply(() -> ContentNodeTestDataUtils.createChannel(node, "Channel", "channel", "/Content.Node"));

		Template template = supply(() -> create(Template.class, create -> {
			create.setMlId(1);
			create.setName("Template");
			create.setSource("Template source");
			create.getFolders().add(node.getFolder());
		}));

		// Each of the four pages covers one multichannelling case, and each is expected to be
		// visible in different scopes.
		inherited = supply(() -> createPage(node, node.getFolder(), template));

		overwritten = supply(() -> createPage(node, node.getFolder(), template));

		// This must run after the overwritten page exists, because the localized page is a copy of
		// it in the channel.
		localized = supply(() -> localizePage(overwritten, channel));

		// This page is created in the channel, but in the master node's folder, so it exists only
		// in the channel.
		local = supply(() -> createPage(channel, node.getFolder(), template));
	}

	/**
	 * Create a page in the given node in the given folder
	 * @param node node
	 * @param folder folder
	 * @param template template
	 * @return created page
	 * @throws NodeException
	 */
	protected static Page createPage(Node node, Folder folder, Template template) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page newPage = t.createObject(Page.class);
		newPage.setFolderId(folder.getId());
		newPage.setTemplateId(template.getId());
		if (node.isChannel()) {
			// Giving the page its own channel set id in the channel makes it a page local to that
			// channel.
			newPage.setChannelInfo(node.getId(), newPage.getChannelSetId());
		}
		newPage.save();
		t.commit(false);

		return t.getObject(Page.class, newPage.getId());
	}

	/**
	 * Localize the given page in the given Channel
	 * @param page page
	 * @param channel channel
	 * @return localized page
	 * @throws NodeException
	 */
	protected static Page localizePage(Page page, Node channel) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page copy = page.copy();
		// Reusing the master page's channel set id is what makes the copy a localization of that
		// page rather than a new page.
		copy.setChannelInfo(channel.getId(), page.getChannelSetId());
		copy.save();
		t.commit(false);

		return t.getObject(Page.class, copy.getId());
	}

	/**
	 * Clear the object cache
	 */
	@Before
	public void setUp() throws Exception {
		// The cache is cleared before every run. With cache=false the pages are loaded fresh, and
		// with cache=true only the pages warmed in that run are cached.
		operate(t -> t.clearNodeObjectCache());
	}

	@Test
	public void testLoadPages() throws Exception {
		if (cache) {
			// The cache is warmed in a separate transaction without a channel id, before the
			// scoped load.
			operate(t -> {
				t.getObject(Page.class, inherited.getId());
				t.getObject(Page.class, overwritten.getId());
				t.getObject(Page.class, localized.getId());
				t.getObject(Page.class, local.getId());
			});
		}

		operate(t -> {
			// Scope NONE leaves the channel id unset, so no channel filtering applies.
			switch (scope) {
			case MASTER:
				t.setChannelId(node.getId());
				break;
			case CHANNEL:
				t.setChannelId(channel.getId());
				break;
			default:
				break;
			}

			Set<Integer> pageIds = new HashSet<>();
			pageIds.add(ObjectTransformer.getInteger(inherited.getId(), null));
			pageIds.add(ObjectTransformer.getInteger(overwritten.getId(), null));
			pageIds.add(ObjectTransformer.getInteger(localized.getId(), null));
			pageIds.add(ObjectTransformer.getInteger(local.getId(), null));

			List<Page> loadedPages = t.getObjects(Page.class, pageIds, editable);
			assertEquals("Check whether inherited page was fetched", true, loadedPages.contains(inherited));
			// Without a channel id all four pages are returned. The master scope hides the
			// channel-only versions, and the channel scope replaces the overwritten page with its
			// localized copy.
			assertEquals("Check whether overwritten page was fetched", asList(Scope.MASTER, Scope.NONE).contains(scope), loadedPages.contains(overwritten));
			assertEquals("Check whether localized page was fetched", asList(Scope.CHANNEL, Scope.NONE).contains(scope), loadedPages.contains(localized));
			assertEquals("Check whether local page was fetched", asList(Scope.CHANNEL, Scope.NONE).contains(scope), loadedPages.contains(local));
			for (Page loadedPage : loadedPages) {
				// The editable flag passed to getObjects must hold for every returned page,
				// whether or not it was loaded from the cache.
				assertEquals("Check editable state of loaded " + loadedPage, editable, loadedPage.getObjectInfo().isEditable());
			}
		});
	}

	/**
	 * Scope for the {@link PageLoadTest#node}
	 */
	public static enum Scope {
		/**
		 * No Scope (transaction without channelId)
		 */
		NONE,

		/**
		 * Master scope (transaction channelId = master node id)
		 */
		MASTER,

		/**
		 * Channel scope (transaction channelId = channel id)
		 */
		CHANNEL
	}

}
