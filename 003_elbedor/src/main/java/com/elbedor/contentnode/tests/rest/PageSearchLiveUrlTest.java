/*
 * Runs a parameterized check of the REST page search by live URL across a master node and one
 * channel. data() fills the static searchTests map with every expected outcome and turns its keys
 * into the test parameters, so the map is filled before setup() looks up each run's expectation.
 * setupOnce() builds one matching folder and page tree with inherited, master-only, localized and
 * channel-local objects, and publishes it so live URLs exist. Each run turns its node setting into
 * a node ID or null, searches, and then checks either the found page's file name and inherited
 * flag or a NOTFOUND code.
 */
package com.elbedor.contentnode.tests.rest;

import static com.elbedor.contentnode.factory.Trx.operate;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.getPageResource;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.create;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createChannel;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createNode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createTemplate;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.localize;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertResponseCode;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertResponseCodeOk;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

@GCNFeature(set = { Feature.MULTICHANNELLING })
@RunWith(Parameterized.class)
public class PageSearchLiveUrlTest {

	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	private static Node master;
	private static Node channel;
	private static Template template;

	// Chooses which node ID the search passes: the master's, the channel's, or null for NONE.
	public static enum NodeId {
		/**
		 * Master node
		 */
		MASTER,

		/**
		 * Channel node
		 */
		CHANNEL,

		/**
		 * No node
		 */
		NONE
	}

	// Tells where a folder or page lives; its lowercase name is both the folder's publish dir and
	// the page's file name in the test URLs, and the flags say whether the master URL and the
	// channel URL can reach it.
	public static enum Inheritance {
		/**
		 * Object inherited from master to channel
		 */
		INHERITED(true, true),

		/**
		 * Object in the master node
		 */
		MASTER(true, false),

		/**
		 * Localized object
		 */
		LOCALIZED(false, true),

		/**
		 * Local object (in channel)
		 */
		LOCAL(false, true);

		/**
		 * Besides master-URL reachability, this flag is also used as the expected inherited flag
		 * of a channel hit.
		 */
		public boolean master;

		public boolean channel;

		Inheritance(boolean master, boolean channel) {
			this.master = master;
			this.channel = channel;
		}
	}

	/**
	 * Map with expected test results. The key is the pair of live URL and node ID setting, the value is a triple with [expected success, expected pagefilename, expected inherited flag].
	 */
	private static Map<Pair<String, NodeId>, Triple<Boolean, String, Boolean>> searchTests = new HashMap<>();

	@Parameter(0)
	public String liveUrl;

	@Parameter(1)
	public NodeId searchNodeId;

	/**
	 * Expectation whether to hit
	 */
	protected boolean expectHit;

	/**
	 * Expected filename of the hit
	 */
	protected String expectedPageFileName;

	/**
	 * Expected inherited flag of the hit
	 */
	protected boolean expectedInherited;

	@Parameters(name = "{index}: liveUrl {0}, nodeId {1}")
	public static Collection<Object[]> data() {
		// invalid search urls
		searchTests.put(Pair.of("bla", NodeId.MASTER), Triple.of(false, null, null));
		searchTests.put(Pair.of("bla", NodeId.CHANNEL), Triple.of(false, null, null));
		searchTests.put(Pair.of("bla", NodeId.NONE), Triple.of(false, null, null));

		// test some combinations of inheritance, master and channel urls
		for (boolean masterHost : Arrays.asList(true, false)) {
			String host = masterHost ? "www.master.com" : "www.channel.com";
			for (Inheritance folderInheritance : Inheritance.values()) {
				for (Inheritance pageInheritance : Inheritance.values()) {
					String fileName = String.format("%s.html", pageInheritance.name().toLowerCase());
					String url = String.format("%s/pages/%s/%s", host, folderInheritance.name().toLowerCase(), fileName);
					for (NodeId nodeIdSetting : NodeId.values()) {
						boolean expected = false;
						boolean inherited = false;
						if (masterHost) {
							if (folderInheritance.master && pageInheritance.master && nodeIdSetting != NodeId.CHANNEL) {
								expected = true;
								inherited = false;
							}
						} else {
							// local folders in the channel only contain local pages
							if (folderInheritance == Inheritance.LOCAL && pageInheritance != Inheritance.LOCAL) {
								expected = false;
							} else {
								if (folderInheritance.channel && pageInheritance.channel && nodeIdSetting != NodeId.MASTER) {
									expected = true;
									inherited = pageInheritance.master;
								}
							}
						}
						// Each URL gets one entry per node setting; the file name is stored even
						// when no hit is expected.
						searchTests.put(Pair.of(url, nodeIdSetting), Triple.of(expected, fileName, inherited));
					}
				}
			}
		}

		// HashMap keys have no fixed order, so each run finds its expectation by key in the map
		// rather than by its position.
		return searchTests.keySet().stream().map(p -> new Object[] { p.getLeft(), p.getRight() }).collect(Collectors.toList());
	}

	@BeforeClass
	public static void setupOnce() throws Exception {
		// Ends the context's open transaction before the objects below are created in the
		// transactions that Trx.supply opens.
		testContext.getContext().getTransaction().commit();

		master = Trx.supply(() -> createNode("Master", "www.master.com", "/pages",  "/binaries", false, false));
		channel = Trx.supply(() -> createChannel(master, "Channel", "www.channel.com", "/pages"));

		template = Trx.supply(() -> createTemplate(master.getFolder(), "Template"));

		Folder inheritedFolder = Trx.supply(() -> create(Folder.class, f -> {
			f.setMotherId(master.getFolder().getId());
			f.setName("Inherited Folder");
			f.setPublishDir("/inherited");
		}));
		createPage(master, inheritedFolder, "inherited.html");
		// Kept so it can be localized in the channel as localized.html: channel URLs then reach
		// localized.html while master URLs keep master.html.
		Page masterPageInInheritedFolder = createPage(master, inheritedFolder, "master.html");
		Trx.supply(() -> update(localize(masterPageInInheritedFolder, channel), upd -> {
			upd.setName("localized.html");
			upd.setFilename("localized.html");
			upd.publish();
		}));
		// Created for the channel node, so it is local to the channel and only channel URLs should
		// find it.
		createPage(channel, inheritedFolder, "local.html");

		Folder masterFolder = Trx.supply(() -> create(Folder.class, f -> {
			f.setMotherId(master.getFolder().getId());
			f.setName("Master Folder");
			f.setPublishDir("/master");
		}));
		createPage(master, masterFolder, "inherited.html");
		Page masterPageInMasterFolder = createPage(master, masterFolder, "master.html");
		Trx.supply(() -> update(localize(masterPageInMasterFolder, channel), upd -> {
			upd.setName("localized.html");
			upd.setFilename("localized.html");
			upd.publish();
		}));
		createPage(channel, masterFolder, "local.html");
		// Localizing the folder gives it the publish dir /localized in the channel, so channel
		// URLs for its pages use localized while master URLs keep master.
		Trx.supply(() -> update(localize(masterFolder, channel), upd -> {
			upd.setName("Localized Folder");
			upd.setPublishDir("/localized");
		}));

		Folder localFolder = Trx.supply(() -> create(Folder.class, f -> {
			f.setMotherId(master.getFolder().getId());
			f.setName("Local Folder");
			f.setPublishDir("/local");
			// Marks the folder as local to the channel, so it has no master-side URL.
			f.setChannelInfo(channel.getId(), null);
		}));
		createPage(channel, localFolder, "local.html");

		// publish, to make sure live urls are generated
		try (Trx trx = new Trx()) {
			testContext.getContext().publish(false, true);
			trx.success();
		}
	}

	// Creates a page from the shared template and publishes it in one transaction; for a channel
	// node the page is marked local to that channel. The template must already exist, which
	// setupOnce() ensures by creating it first.
	protected static Page createPage(Node n, Folder f, String filename) throws NodeException {
		return Trx.supply(() -> update(create(Page.class, p -> {
			p.setFolderId(f.getId());
			p.setTemplateId(template.getId());
			if (n.isChannel()) {
				p.setChannelInfo(n.getId(), null);
			}
			p.setName(filename);
			p.setFilename(filename);
		}), upd -> {
			upd.publish();
		}));
	}

	@Before
	public void setup() throws NodeException {
		// All parameters come from the map keys; the default covers a pair missing from the map as
		// an expected miss.
		Triple<Boolean, String, Boolean> expectedResult = searchTests.getOrDefault(Pair.of(liveUrl, searchNodeId), Triple.of(false, null, false));
		expectHit = expectedResult.getLeft();
		if (expectHit) {
			expectedPageFileName = expectedResult.getMiddle();
			expectedInherited = expectedResult.getRight();
		}
	}

	@Test
	public void testSearch() throws NodeException {
		operate(() -> {
			// Stays null for NONE, so the search is sent without a node ID.
			Integer nodeId = null;
			if (searchNodeId == NodeId.MASTER) {
				nodeId = master.getId();
			} else if (searchNodeId == NodeId.CHANNEL) {
				nodeId = channel.getId();
			}

			PageLoadResponse response = getPageResource().search(false, false, true, false, false, false, false, false, false, nodeId, liveUrl);

			if (expectHit) {
				assertResponseCodeOk(response);
				// Checks the page's file name and inherited flag against the expectation stored
				// for this URL and node setting.
				assertThat(response.getPage()).as("Found Page")
					.hasFieldOrPropertyWithValue("fileName", expectedPageFileName)
					.hasFieldOrPropertyWithValue("inherited", expectedInherited);
			} else {
				// Any run without an expected hit must report NOTFOUND, not some other error code.
				assertResponseCode(response, ResponseCode.NOTFOUND);
			}
		});
	}
}
