package com.elbedor.contentnode.tests.nodeobject;

import static com.elbedor.contentnode.db.DBUtils.executeStatement;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createConstruct;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getPartType;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.ChannelTrx;
import com.elbedor.contentnode.factory.FeatureClosure;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.factory.Wastebin;
import com.elbedor.contentnode.factory.WastebinFilter;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.tests.utils.TestedInheritance;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.lib.i18n.CNI18nString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Test cases for checking that the invalid pageurl check and/or message still
 * works with inheritance
 */
@RunWith(Parameterized.class)
@GCNFeature(set = { Feature.MULTICHANNELLING, Feature.INVALIDPAGEURLMSG })
public class PageUrlCheckTest {
	public final static String INVALID_LINK_MSG = "notification.linkfrompage.invalid";
	public final static String DELETED_MSG = "deleted_lc";
	public final static String OFFLINE_MSG = "taken offline";

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	// Node in which the target page is taken offline or deleted; data() pairs it only with target
	// inheritances for which that node has a page.
	protected enum HandledNode {
		master, channel;

		/**
		 * An inherited target exists only in the master and a local target only in the channel, so
		 * only a localized target can be removed in either node.
		 */
		public boolean possibleFor(TestedInheritance inheritance) {
			switch (inheritance) {
			case inherited:
				return this == master;
			case localized:
				return true;
			case local:
				return this == channel;
			default:
				return false;
			}
		}
	}

	/**
	 * Wether the source object is originating from master or in the channel
	 */
	@Parameterized.Parameter(0)
	public TestedInheritance source;

	/**
	 * Wether the target object is originating from master or in the channel
	 */
	@Parameterized.Parameter(1)
	public TestedInheritance target;

	/**
	 * Wether the target will be removed in master or in the channel
	 */
	@Parameterized.Parameter(2)
	public HandledNode removeTargetIn;

	/**
	 * Master
	 */
	private static Node master;

	/**
	 * Channel
	 */
	private static Node channel;

	/**
	 * Construct Id of the construct containing a pageurl
	 */
	private static int linkConstructId;

	/**
	 * Source objects (0 = master, 1 = channel)
	 */
	private LocalizableNodeObject<?>[] sourcePages;

	/**
	 * Target objects (0 = master, 1 = channel)
	 */
	private LocalizableNodeObject<?>[] targetPages;

	/**
	 * Target masterpage
	 */
	private Page targetMaster;

	/**
	 * Name of the tag containing the pageurl (same for all pages)
	 */
	private String tagName;

	/**
	 * Test data
	 * 
	 * @return parameters for test cases
	 */
	@Parameters(name = "{index}: source {0}, target {1}, remove in {2}")
	public static Collection<Object[]> data() {
		// Each source and target inheritance is combined with every removal node that
		// possibleFor() accepts for that target.
		Collection<Object[]> data = new ArrayList<>();
		for (TestedInheritance source : TestedInheritance.values()) {
			for (TestedInheritance target : TestedInheritance.values()) {
				for (HandledNode removeTargetIn : HandledNode.values()) {
					if (removeTargetIn.possibleFor(target)) {
						data.add(new Object[] { source, target, removeTargetIn });
					}
				}
			}
		}
		return data;
	}

	/**
	 * Create the test data (node, channel, construct)
	 * 
	 * @throws Exception
	 */
	@BeforeClass
	public static void setupOnce() throws Exception {
		try (Trx trx = new Trx()) {
			master = createNode("master", "Master", PublishTarget.NONE);
			channel = createChannel(master, "Channel", "channel", "/");
			linkConstructId = createConstruct(master, PageURLPartType.class, "link", "url");
			trx.success();
		}
	}

	/**
	 * Setup the test objects
	 * 
	 * @throws Exception
	 */
	@Before
	public void setup() throws Exception {
		try (Trx trx = new Trx()) {
			sourcePages = source.createPublished(TestedType.page, master, channel);
			targetPages = target.createPublished(TestedType.page, master, channel);

			// determine the masterpage
			if (targetPages[0] instanceof Page) {
				// The link always points to this page: the master page if one exists, otherwise
				// the channel-only page of a local target.
				targetMaster = (Page) targetPages[0];
			} else if (targetPages[1] instanceof Page) {
				targetMaster = (Page) targetPages[1];
			}

			// add pagetag to pages
			for (int i = 0; i < 2; i++) {
				// Either entry may be null depending on the source inheritance; only existing
				// pages get a link tag.
				if (sourcePages[i] instanceof Page) {
					Page editable = trx.getTransaction().getObject(Page.class, sourcePages[i].getId(), true);
					ContentTag linkTag = editable.getContent().addContentTag(linkConstructId);
					// Overwritten on each pass; composeMessage() relies on the tag getting the
					// same name in every source page.
					tagName = linkTag.getName();
					getPartType(PageURLPartType.class, linkTag, "url").setTargetPage(targetMaster);
					editable.save();
					editable.publish();
					// refresh after publish
					sourcePages[i] = (LocalizableNodeObject<?>) trx.getTransaction().getObject(sourcePages[i]);
				}
			}

			// clear msg table
			executeStatement("DELETE FROM msg", 2);
			trx.success();
		}
	}

	/**
	 * Test taking the target page offline in the correct node
	 * 
	 * @throws Exception
	 */
	@Test
	public void testTakeOffline() throws Exception {
		try (Trx trx = new Trx()) {
			trx.getTransaction().getObject(getHandledPage(), true, false).takeOffline();
			trx.success();
		}

		// check messages
		assertExpectedMessages(false);
	}

	/**
	 * Test taking the target page offline in the correct node with disabled invalidpageurlmessage feature
	 * 
	 * @throws Exception
	 */
	@Test
	public void testTakeOfflineNoFeature() throws Exception {
		// Turns off the feature enabled on the class, for this block only.
		try (FeatureClosure c = new FeatureClosure(Feature.INVALIDPAGEURLMSG, false); 
				Trx trx = new Trx()) {
			trx.getTransaction().getObject(getHandledPage(), true, false).takeOffline();
			trx.success();
		}

		// check no messages
		assertNoMessages();
	}

	/**
	 * Test deleting the target page in the correct node
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDelete() throws Exception {
		try (Trx trx = new Trx()) {
			trx.getTransaction().getObject(getHandledPage(), true, false).delete();
			trx.success();
		}

		// check messages
		assertExpectedMessages(true);
	}

	/**
	 * Test taking both source pages offline and then taking the target page offline in the correct node
	 * 
	 * @throws Exception
	 */
	@Test
	public void testTakeOfflineBoth() throws Exception {
		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();
			// take both source pages offline
			if (sourcePages[1] != null) {
				t.getObject((Page) sourcePages[1], true, false).takeOffline();
			}
			if (sourcePages[0] != null) {
				t.getObject((Page) sourcePages[0], true, false).takeOffline();
			}
			trx.success();
		}

		try (Trx trx = new Trx()) {
			Transaction t = trx.getTransaction();
			// take the handled target page offline
			t.getObject(getHandledPage(), true, false).takeOffline();
			trx.success();
		}

		// check messages
		assertExpectedMessages(true);
	}

	/**
	 * Test deleting the target page in the correct node with disabled invalidpageurlmessage feature
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteNoFeature() throws Exception {
		try (FeatureClosure c = new FeatureClosure(Feature.INVALIDPAGEURLMSG, false); 
				Trx trx = new Trx()) {
			trx.getTransaction().getObject(getHandledPage(), true, false).delete();
			trx.success();
		}

		// check no messages
		assertNoMessages();
	}

	/**
	 * Test deleting the target page in the correct node into the wastebin. This is expected to create the same messages as deleting the page normally.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteIntoWastebin() throws Exception {
		try (FeatureClosure c1 = new FeatureClosure(Feature.WASTEBIN, true);
				Trx trx = new Trx()) {
			trx.getTransaction().getObject(getHandledPage(), true, false).delete();
			trx.success();
		}

		// check message
		assertExpectedMessages(true);
	}

	/**
	 * Test deleting the target page in the correct node from the wastebin
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteFromWastebin() throws Exception {
		Page handledPage = null;

		// The wastebin stays enabled for both deletes, so the first one only moves the page into
		// the wastebin.
		try (FeatureClosure c1 = new FeatureClosure(Feature.WASTEBIN, true)) {
			// delete into wastebin
			try (Trx trx = new Trx()) {
				handledPage = trx.getTransaction().getObject(getHandledPage(), true, false);
				handledPage.delete();
				trx.success();
			}

			// check message
			assertExpectedMessages(true);

			// clear msg table
			try (Trx trx = new Trx()) {
				// Drops the messages from the first delete, so the final check covers only the
				// permanent delete.
				executeStatement("DELETE FROM msg", 3);
				trx.success();
			}

			// delete from wastebin
			try (Trx trx = new Trx(); 
					WastebinFilter w = Wastebin.INCLUDE.set()) {
				handledPage = trx.getTransaction().getObject(handledPage, true, false);
				handledPage.delete(true);
				trx.success();
			}

		}

		// check no messages
		assertNoMessages();
	}

	/**
	 * Test deleting the target page in the correct node into the wastebin with disabled invalidpageurlmessage feature
	 * 
	 * @throws Exception
	 */
	@Test
	public void testDeleteIntoWastebinNoFeature() throws Exception {
		try (FeatureClosure c1 = new FeatureClosure(Feature.INVALIDPAGEURLMSG, false); 
				FeatureClosure c2 = new FeatureClosure(Feature.WASTEBIN, true); 
				Trx trx = new Trx()) {
			trx.getTransaction().getObject(getHandledPage(), true, false).delete();
			trx.success();
		}

		// check no messages
		assertNoMessages();
	}

	/**
	 * Assert that no messages have been created
	 * 
	 * @throws NodeException
	 */
	protected void assertNoMessages() throws NodeException {
		try (Trx trx = new Trx()) {
			// Fails on the first row found.
			executeStatement("SELECT * FROM msg", 0, null, rs -> {
				while (rs.next()) {
					fail("Found unexpected message " + rs.getString("msg"));
				}
			});
			trx.success();
		}
	}

	/**
	 * Assert that expected messages exist (in the DB) and that there are no additional messages
	 * 
	 * @param deleted flag to indicate that the target page has been deleted (true) or taken offline (false)
	 * @throws NodeException
	 */
	protected void assertExpectedMessages(boolean deleted) throws NodeException {
		try (Trx trx = new Trx()) {
			Set<String> expectedMessages = getExpectedMessages(deleted);

			executeStatement("SELECT * FROM msg", 0, null, rs -> {
				while (rs.next()) {
					String message = rs.getString("msg");
					// A message that appears twice also fails here, because its first match
					// already removed it from the set.
					if (!expectedMessages.contains(message)) {
						fail("Found unexpected message " + message);
					}
					expectedMessages.remove(message);
				}
			});

			// Every expected message must have been found exactly once.
			if (!expectedMessages.isEmpty()) {
				fail("Did not find expected messages: " + expectedMessages);
			}

			trx.success();
		}
	}

	/**
	 * Get the set of expected messages
	 * 
	 * @param deleted flag to indicate that the target page has been deleted (true) or taken offline (false)
	 * @return set of expected messages
	 * @throws NodeException
	 */
	protected Set<String> getExpectedMessages(boolean deleted) throws NodeException {
		Set<String> expectedMessages = new HashSet<>();

		// No source page online means no message is expected at all, whatever the inheritance
		// combination.
		if ((sourcePages[0] == null || !((Page) sourcePages[0]).isOnline()) && (sourcePages[1] == null || !((Page) sourcePages[1]).isOnline())) {
			return expectedMessages;
		}

		switch (this.source) {
		case inherited:
			switch (this.target) {
			case inherited:
				// inherited source in inherited target
				// Message for target on master
				expectedMessages.add(composeMessage((Page) sourcePages[0], (Page) targetPages[0], deleted));
				break;
			// Removing a localized target in the channel expects no message for an inherited
			// source.
			case localized:
				switch (removeTargetIn) {
				case master:
					// inherited source in localized target with removal in master
					// Message for target on master
					expectedMessages.add(composeMessage((Page) sourcePages[0], (Page) targetPages[0], deleted));
					break;
				default:
					break;
				}
				break;
			// An inherited source linking a local target expects no message.
			default:
				break;
			}
			break;
		case localized:
			switch (this.target) {
			case inherited:
				// localized source in inherited target
				// Message for target on master
				expectedMessages.add(composeMessage((Page) sourcePages[0], (Page) targetPages[0], deleted));
				// Message for target on channel
				expectedMessages.add(composeMessage((Page) sourcePages[1], (Page) targetPages[0], deleted));
				break;
			case localized:
				switch (removeTargetIn) {
				case master:
					// localized source in localized target with removal in master
					// Message for target on master
					expectedMessages.add(composeMessage((Page) sourcePages[0], (Page) targetPages[0], deleted));
					// Message for target on channel
					if (deleted) {
						expectedMessages.add(composeMessage((Page) sourcePages[1], (Page) targetPages[0], deleted));
					}
					break;
				default:
					break;
				}
				break;
			case local:
				// localized source in local target
				// Message for target on channel
				expectedMessages.add(composeMessage((Page) sourcePages[1], (Page) targetPages[1], deleted));
				break;
			default:
				break;
			}
			break;
		case local:
			switch (this.target) {
			case inherited:
				// local source in inherited target
				// Message for target on master
				expectedMessages.add(composeMessage((Page) sourcePages[1], (Page) targetPages[0], deleted));
				break;
			case localized:
				switch (removeTargetIn) {
				case master:
					// local source in localized target with removal in master
					// Message for target on master
					if (deleted) {
						expectedMessages.add(composeMessage((Page) sourcePages[1], (Page) targetPages[0], deleted));
					}
					break;
				default:
					break;
				}
				break;
			case local:
				// local source in local target
				// Message for target on channel
				expectedMessages.add(composeMessage((Page) sourcePages[1], (Page) targetPages[1], deleted));
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return expectedMessages;
	}

	/**
	 * Compose a message for given source and target pages
	 * @param deleted flag to indicate that the target page has been deleted (true) or taken offline (false)
	 * @return message string
	 * @throws NodeException
	 */
	protected String composeMessage(Page sourcePage, Page targetPage, boolean deleted) throws NodeException {
		CNI18nString message = new CNI18nString(INVALID_LINK_MSG);

		String linkQualifiedName = "";
		String targetQualifiedName = "";

		// Each qualified name is read in the channel of its own page, so it matches the node the
		// page belongs to.
		try (ChannelTrx trx = new ChannelTrx(sourcePage.getChannel())) {
			linkQualifiedName = sourcePage.getQualifiedName();
		}
		try (ChannelTrx trx = new ChannelTrx(targetPage.getChannel())) {
			targetQualifiedName = targetPage.getQualifiedName();
		}
		CNI18nString action = new CNI18nString(deleted ? DELETED_MSG : OFFLINE_MSG);

		// Parameter order: tag name, source name, source id, target name, target id, action text.
		message.addParameters(new String[] { tagName, linkQualifiedName, String.valueOf(sourcePage.getId()), targetQualifiedName,
				String.valueOf(targetPage.getId()), action.toString() });

		return message.toString();
	}

	/**
	 * Get the target page that is taken off or deleted in the correct node (depending on test parameters)
	 * @return page that is taken offline or deleted
	 */
	protected Page getHandledPage() {
		// Index 0 is the master page and index 1 the channel page, the same layout as in
		// targetPages.
		switch (removeTargetIn) {
		case master:
			return (Page) targetPages[0];
		case channel:
			return (Page) targetPages[1];
		default:
			return null;
		}
	}
}
