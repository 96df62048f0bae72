/*
 * Parameterized JUnit tests that build a master node with a chain of five nested channels, publish
 * a klingon page and its interlingua translation with localized copies in chosen channels, then
 * change one translation variant. They check that the dirt queue marks the source page for
 * republishing in every channel whose cross-language reference changes, and in strict mode only
 * there. They also check that after a publish run each channel's content repository holds the
 * expected contentid_ina and contentid_tlh references. The nodes array, languages and template are
 * static state built once per class; originalPage, translatedPage and crNode are per-test state
 * read by the assert helpers, so originalPage must be set before they run.
 */
package com.elbedor.contentnode.tests.dirting;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.ContentMap;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.factory.MultichannellingFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.rest.model.response.PageLoadResponse;
import com.elbedor.contentnode.rest.resource.impl.PageResourceImpl;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.lib.datasource.mccr.WritableMCCRDatasource;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.db.PoolConnection;
import com.elbedor.lib.db.SQLExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class MultichannellingLanguagesetDirtingTestNoMCCR {
	/**
	 * Depth offset of a channel relative to another in the nodes chain: NONE means there is no
	 * such channel, DIRECT means one level below and INDIRECT two levels below.
	 */
	public enum ChannelRelationship {
		NONE (0),
		DIRECT (1),
		INDIRECT (2);
		
		private int extraHeight;

		ChannelRelationship(int extraHeight) {
			this.extraHeight = extraHeight;
		}

		public int getExtraHeight() {
			return extraHeight;
		}
	}
	
	/**
	 * Describes one channel layout: the index into nodes of the channel whose translation variant
	 * the test changes, and the indices where the source page gets localized copies. Equality and
	 * hashing go through toString, so instances built from different arguments but holding the
	 * same indices count as one.
	 */
	static class FixedChannelSubset {
		private final int changeableChannel;
		private final List<Integer> localizations;
		
		public FixedChannelSubset(ChannelRelationship predecessor, boolean changeableChannelLocalized, ChannelRelationship successor) {
			// The changeable channel's index is the predecessor depth, so NONE makes it the master
			// at index 0.
			this.changeableChannel = predecessor.getExtraHeight();
			this.localizations = new ArrayList<Integer>();
			
			int height = predecessor.getExtraHeight();
			// The changeable channel only gets a localization when it is a real channel; with
			// predecessor NONE the flag has no effect, so NONE with true and NONE with false yield
			// equal subsets.
			if (height > 0 && changeableChannelLocalized) {
				this.localizations.add(height);
			}
			
			// The successor localization lies below the changeable channel. Example: predecessor
			// DIRECT, localized true, successor INDIRECT gives changeable 1 and localizations [1,
			// 3].
			if (successor != ChannelRelationship.NONE) {
				height += successor.getExtraHeight();
				this.localizations.add(height);
			}
		}
		public List<Integer> getChannelsWithLocalizations() {
			return localizations;
		}
		public int getChangeableChannel() {
			return changeableChannel;
		}
		@Override
		public String toString() {
			return "ChannelSubset{Changeable: " + changeableChannel + ", Localizations: " + localizations + "}";
		}
		public boolean equals(Object obj) {
			if (obj instanceof FixedChannelSubset) {
				return this.toString().equals(obj.toString());
			} else {
				return false;
			}
		}
		public int hashCode() {
			return toString().hashCode();
		}
		/**
		 * Returns one entry per ChannelRelationship in declaration order: null for NONE, meaning
		 * no translation localization, then changeable+1 and changeable+2. For changeable 2 this
		 * is [null, 3, 4], and the largest index 4 stays inside the six-element nodes array.
		 */
		public List<Integer> getTranslationLocalizationIndices() {
			List<Integer> result = new ArrayList<Integer>();
			for (ChannelRelationship subchannel : ChannelRelationship.values()) {
				Integer currentChannelIndex = null;
				if (subchannel != ChannelRelationship.NONE) {
					currentChannelIndex = changeableChannel + subchannel.getExtraHeight();
				}
				result.add(currentChannelIndex);
			}
			return result;
		}
	}
	
	// 0 is root, rest is child of child of child ...
	private static Node[] nodes = new Node[6];
	
	@ClassRule
	public static DBTestContext context = new DBTestContext();
	
	private FixedChannelSubset fixed;
	private Integer translationLocalization;
	private static ContentLanguage klingon;
	private static ContentLanguage interlingua;
	private static Template template;
	
	@Parameterized.Parameters(name = "{index}: {0}, translationLocalization: {1}")
	public static Collection<Object[]> parameters() {
		// The LinkedHashSet drops the subsets that FixedChannelSubset.equals reports as duplicates
		// while keeping insertion order, so test indices stay reproducible. The three
		// predecessor-NONE pairs collapse, which leaves 15 of the 18 combinations.
		Set<FixedChannelSubset> fixedSubsets = new LinkedHashSet<FixedChannelSubset>();
		for (ChannelRelationship pred : ChannelRelationship.values()) {
			for (ChannelRelationship succ : ChannelRelationship.values()) {
				fixedSubsets.add(new FixedChannelSubset(pred, false, succ));
				fixedSubsets.add(new FixedChannelSubset(pred, true, succ));
			}
		}
		
		List<Object[]> result = new ArrayList<Object[]>();

		// Each subset is paired with its three translation localization variants, giving 45
		// parameter sets.
		for (FixedChannelSubset subset : fixedSubsets) {
			for (Integer variant : subset.getTranslationLocalizationIndices()) {
				result.add(new Object[] {subset, variant});
			}
		}
		
		return result;
	}
	
	/**
	 * Incremented on every constructor call and read by getName to build page names.
	 */
	private static int counter = 0;
	private Page originalPage;
	private Page translatedPage;
	// Channel node whose content repository assertCR is currently checking.
	private Node crNode;

	public MultichannellingLanguagesetDirtingTestNoMCCR(FixedChannelSubset fixed, Integer translationLocalization) {
		this.fixed = fixed;
		this.translationLocalization = translationLocalization;
		synchronized (this) {
			counter++;
		}
	}
	
	
	
	/**
	 * Reads the static counter when called, so the name reflects how many test instances have been
	 * constructed at that point.
	 */
	public String getName() {
		return "x" + counter + "y";
	}
	
	@BeforeClass
	public static void setupClass() throws Exception {
		setupBaseObjects(false);
	}
	
	/**
	 * Builds the shared objects in order: enables multichannelling, creates both languages and the
	 * master node offering them, then creates each channel as a child of the previous one. With
	 * withMCCR the channels publish nowhere themselves and are pointed at the master's content
	 * repository; otherwise each one publishes into its own. setupClass passes false.
	 */
	public static void setupBaseObjects(boolean withMCCR) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		final NodePreferences prefs = context.getContext().getNodeConfig().getDefaultPreferences();
		prefs.setFeature(Feature.MULTICHANNELLING.toString().toLowerCase(), true);
		
		klingon = Creator.createLanguage("klingon", "tlh");
		interlingua = Creator.createLanguage("interlingua", "ina");
		nodes[0] = ContentNodeTestDataUtils.createNode("lsdtest.local", "lsdtest", ContentNodeTestDataUtils.PublishTarget.CONTENTREPOSITORY, withMCCR, false, klingon, interlingua);
		adjustContentMap(nodes[0], false);
		
		for (int i = 1; i < nodes.length; i++) {
			nodes[i] = ContentNodeTestDataUtils.createChannel(nodes[i - 1], "n" + i, "h" + i, "/", withMCCR ? ContentNodeTestDataUtils.PublishTarget.NONE : ContentNodeTestDataUtils.PublishTarget.CONTENTREPOSITORY);
			adjustContentMap(nodes[i], withMCCR);
			
			// adjustContentMap saves and commits changes through a separately loaded instance, so
			// the channel is reloaded to keep nodes[i] current.
			nodes[i] = t.getObject(Node.class, nodes[i].getId(), false, false, false);
		}
		
		template = Creator.createTemplate("tpl", "-", nodes[0].getFolder());
		
	}
	
	/**
	 * Takes the changed variant offline and then publishes it again. Dirting is checked after each
	 * change and the repository after each publish run; going offline is checked strictly, coming
	 * back online non-strictly.
	 */
	@Test
	public void testOnlineOffline() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		originalPage = Creator.createPage(getName(), nodes[0].getFolder(), template, klingon);
		createLocalizations(originalPage, fixed.getChannelsWithLocalizations());
		originalPage.publish();
		t.commit(false);
		
		PageResourceImpl pri = new PageResourceImpl();
		pri.setTransaction(t);
		
		// Creates the interlingua variant of the source page through the REST resource; the
		// following commit makes it loadable by id.
		PageLoadResponse translateResponse = pri.translate(originalPage.getId(), "ina", false, null);

		ContentNodeRESTUtils.assertResponseOK(translateResponse);
		t.commit(false);
		
		translatedPage = t.getObject(Page.class, translateResponse.getPage().getId(), true);
		translatedPage.publish();

		if (translationLocalization != null) {
			createLocalizations(translatedPage, Arrays.asList(translationLocalization));
		}
		
		Page testPage = translatedPage;
		// When the changeable channel is not the master, the test acts on a fresh localized copy
		// of the translation in that channel instead of on the master translation.
		if (fixed.getChangeableChannel() != 0) {
			testPage = createLocalizations(translatedPage, Arrays.asList(fixed.getChangeableChannel())).get(0);
		}
		
		t.commit(false);
		// A publish run before the first assertCR brings every channel's repository up to date
		// with the setup.
		context.getContext().publish(false, true);
		t.commit(false);
		
		assertCR();
		testPage.takeOffline();
		t.commit(false);

		// If an assertion fails, database and repository state is printed before the error is
		// rethrown.
		try {
			assertDirting(true);
		} catch (Error e) {
			dumpData();
			throw e;
		}
		
		context.getContext().publish(false, true);
		t.commit(false);
		assertCR();
		
		testPage.publish();
		t.commit(false);
		
		assertDirting(false);
		context.getContext().publish(false, true);
		t.commit(false);
		
		assertCR();
	}

	/**
	 * Diagnostic output only. It lists every page row sharing the source page's content set with
	 * its channel and online data, then prints, for each node, the contentid_* attributes of
	 * objects whose contentid starts with 10007 in that node's repository, read through a raw pool
	 * connection.
	 */
	@SuppressWarnings("unchecked")
	private void dumpData() throws NodeException {
		DBUtils.executeStatement("select id, name, contentset_id, contentgroup_id, channelset_id, channel_id, is_master, online from page where contentset_id = ?", new SQLExecutor() {
			
			public void prepareStatement(PreparedStatement stmt) throws SQLException {
				stmt.setInt(1, originalPage.getContentsetId());
			}
			
			public void handleResultSet(ResultSet rs) throws SQLException, NodeException {
				while(rs.next()) {
					System.out.println(String.format("%s (%s): Channelset: %s Channel: %s (Master: %s) cset/group: %s/%s, Online: %s",
						rs.getString("name"),
						rs.getInt("id"),
						rs.getInt("channelset_id"),
						rs.getInt("channel_id"),
						rs.getInt("is_master"),
						rs.getInt("contentset_id"),
						rs.getInt("contentgroup_id"),
						rs.getInt("online")));
				}

			}
		});
		
		for (Node n : nodes) {
			System.out.println("\n" + n);
			
			try {
				DBHandle x = n.getContentMap().getHandle();
				PoolConnection y = DB.getPoolConnection(x);
				
				Connection z = y.getConnection();
				PreparedStatement stmt = z.prepareStatement("select * from contentattribute where contentid like '10007.%' and name like 'contentid_%'");
				ResultSet rs = stmt.executeQuery();
				
				while (rs.next()) {
					System.out.printf("%s\t%s\t%s\n", rs.getString(2), rs.getString(3), rs.getString(4));
				}
				
				rs.close();
				stmt.close();
				z.close();
				
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (NodeException e) {
				e.printStackTrace();
			}
		} 
	}

	/**
	 * Makes a translation variant appear in the changeable channel, either by publishing the
	 * master translation or by creating a localization there. It then checks dirting non-strictly
	 * and the repository, deletes that variant, and checks strict dirting and the repository
	 * again.
	 */
	@Test
	public void testAddRemove() throws Exception {
		// Combinations with the master as changeable channel and a translation localization return
		// at once without assertions.
		if (fixed.getChangeableChannel() == 0 && translationLocalization != null) {
			return; // Skip
		}
		
		Transaction t = TransactionManager.getCurrentTransaction();

		originalPage = Creator.createPage(getName(), nodes[0].getFolder(), template, klingon);
		createLocalizations(originalPage, fixed.getChannelsWithLocalizations());
		originalPage.publish();
		t.commit(false);
		
		PageResourceImpl pri = new PageResourceImpl();
		pri.setTransaction(t);
		
		PageLoadResponse translateResponse = pri.translate(originalPage.getId(), "ina", false, null);

		ContentNodeRESTUtils.assertResponseOK(translateResponse);
		translatedPage = t.getObject(Page.class, translateResponse.getPage().getId(), true);
		
		// When the master is the changeable channel, its translation stays unpublished here, so
		// that publishing it later is the add step.
		if (fixed.getChangeableChannel() != 0) {
			translatedPage.publish();
		}
		if (translationLocalization != null) {
			createLocalizations(translatedPage, Arrays.asList(translationLocalization));
		}
		
		t.commit(false);
		context.getContext().publish(false, true);
		t.commit(false);
		assertCR();
		
		Page testPage = null;
		if (fixed.getChangeableChannel() == 0) {
			translatedPage.publish();
			testPage = translatedPage;
		} else {
			testPage = createLocalizations(translatedPage, Arrays.asList(fixed.getChangeableChannel())).get(0);
		}
		
		t.commit(false);

		assertDirting(false);
		
		context.getContext().publish(false, true);

		t.commit(false);
		assertCR();
		
		// testPage is reloaded as seen from the changeable channel before deletion; the finally
		// resets the channel so later loads are not scoped to it.
		t.setChannelId(nodes[fixed.getChangeableChannel()].getId());
		try {
			testPage = t.getObject(Page.class, testPage.getId());
		} finally {
			t.resetChannel();
		}
		
		testPage.delete();
		
		t.commit(false);
		assertDirting(true);
		context.getContext().publish(false, true);
		t.commit(false);
		assertCR();
	}


	/**
	 * Create the given localizations for the given page in the channels
	 * designated by the indizes
	 * @param pageToLocalize source page for the localizations
	 * @param channelIndizes list of channel indices into the {@link #nodes} array
	 * @return List of created pages
	 * @throws NodeException 
	 */
	private List<Page> createLocalizations(Page pageToLocalize, List<Integer> channelIndizes) throws NodeException {
		List<Page> result = new ArrayList<Page>();
		
		for (Integer channelIndex : channelIndizes) {
			Page localized = pageToLocalize.copy();
			
			// Passing the source's channel set id puts the copy into the same channel set, as the
			// source's localization in the target channel.
			localized.setChannelInfo(nodes[channelIndex].getId(), pageToLocalize.getChannelSetId());
			localized.save();
			localized.publish();
			result.add(localized);
		}

		return result;
	}


	/**
	 * Runs the dirt queue worker to completion, then for each channel compares the contentid_ina
	 * reference stored in that channel's repository with the online interlingua variant the
	 * channel now sees. Where they differ, the source page must be dirted in that channel; with
	 * strict set, it must not be dirted where they match. Example: the repository still points to
	 * the translation but the variant is now offline, so changed is true and an entry is required.
	 */
	private void assertDirting(boolean strict) throws Exception {
		context.getContext().startDirtQueueWorker();
		context.getContext().waitForDirtqueueWorker(context.getDBSQLUtils());
		Transaction t = TransactionManager.getCurrentTransaction();
		
		for (Node c : nodes) {
			t.setChannelId(c.getId());
			try {
				Page channelPage = t.getObject(Page.class, originalPage.getId());
				Integer cRReferencedId = getReferencedPageIDFromCR(channelPage, c, "contentid_ina");
				Page channelTranslation = channelPage.getLanguageVariant("ina", c.getId());
				// An offline variant is treated as absent, so an empty repository attribute next
				// to an offline variant counts as unchanged.
				if (channelTranslation != null && !channelTranslation.isOnline()) {
					channelTranslation = null;
				}
				boolean bothNull = cRReferencedId == null && channelTranslation == null;
				boolean bothIdentical = cRReferencedId != null && channelTranslation != null && cRReferencedId.equals(channelTranslation.getId());
				boolean changed = !bothNull && !bothIdentical;
				
				@SuppressWarnings("unchecked")
				List<Integer> dirtedObjectIds = PublishQueue.getDirtedObjectIds(Page.class, false, c);
				if (changed) {
					Assert.assertTrue("There must be a publish queue entry for the source page " + channelPage.getId() + " in channel " + c, dirtedObjectIds.contains(channelPage.getId()));
				} else if (strict) {
					Assert.assertFalse("Extraneous publish queue entry for the source page " + channelPage.getId() + " in channel " + c, dirtedObjectIds.contains(channelPage.getId()));
				}
				
			} finally {
				t.resetChannel();
			}
		}
	}

	/**
	 * Reads the id of the page that the source page's object in the node's repository references
	 * through attributeName. Any hit for the empty-attribute filter means there is no reference
	 * and yields null. Otherwise the referenced object's contentid is parsed, so 10007.42 gives
	 * 42; a non-object value or another prefix fails the test.
	 */
	private Integer getReferencedPageIDFromCR(Page sourcePage, Node cRNode, String attributeName) throws NodeException {
		Object datasource =  cRNode.getContentMap().getDatasource();
		// Without a plain datasource the MCCR datasource is used, scoped to this node as channel
		// before it is queried.
		if (datasource == null) {
			WritableMCCRDatasource mccrDS = cRNode.getContentMap().getMCCRDatasource();	

			mccrDS.setChannel(cRNode.getId());

			datasource = mccrDS;
		}
	
		String containeroid = "10007." + sourcePage.getId();
		String noReferenceFilter = "object.contentid == '" + containeroid + "' AND isempty(object."+ attributeName + ")";
		DatasourceFilter filter = ((WriteableDatasource) datasource).createDatasourceFilter(ExpressionParser.getInstance().parse(noReferenceFilter));

		Collection<Resolvable> result = ((WriteableDatasource) datasource).getResult(filter, null);
		
		if (!result.isEmpty()) {
			return null;
		} else {
			Resolvable pageObject = PortalConnectorFactory.getContentObject(containeroid, (Datasource) datasource);
		
			Object referencedObject = pageObject.get(attributeName);
			
			if (!(referencedObject instanceof Resolvable)) {
				Assert.fail("Stale reference in contenrepository detected in page " + containeroid);
				return null;
			} else {
				Resolvable referencedPage = (Resolvable) referencedObject;
				String contentId = (String) referencedPage.get("contentid");
				if (!contentId.startsWith("10007.")) {
					Assert.fail("Unknown object referenced in page " + containeroid);
					return null;
				} else {
					// substring(6) drops the six-character prefix 10007. and leaves the page id.
					return Integer.parseInt(contentId.substring(6));
				}
			}
		}
	}

	/**
	 * For each channel, checks the links in both directions. The source object must reference
	 * itself via contentid_tlh and, via contentid_ina, either the online translation visible in
	 * that channel or nothing. A visible online translation must reference itself via
	 * contentid_ina and the source via contentid_tlh.
	 */
	private void assertCR() throws NodeException {
		try {
			Transaction t = TransactionManager.getCurrentTransaction();
			for (Node c : nodes) {
				t.setChannelId(c.getId());
				// crNode tells assertPageIdInAttribute which channel's repository to query.
				crNode = c;
				try {
					Page channelPage = t.getObject(Page.class, originalPage.getId());
					Page translatedChannelPage = channelPage.getLanguageVariant("ina");
					if (translatedChannelPage != null) {
						if (translatedChannelPage.isOnline() && MultichannellingFactory.isVisibleInNode(c, translatedChannelPage)) {
							assertPageIdInAttribute(translatedChannelPage, translatedChannelPage, "contentid_ina");
							assertPageIdInAttribute(channelPage, translatedChannelPage, "contentid_tlh");
						} else {
							translatedChannelPage = null;
						}
					}
					assertPageIdInAttribute(translatedChannelPage, channelPage, "contentid_ina");
					assertPageIdInAttribute(channelPage, channelPage, "contentid_tlh");
				} finally {
					t.resetChannel();
				}
			}
		} catch (Error e) {
			dumpData();
			throw e;
		}
	}

	/**
	 * Asserts that containingPage's object has attribute equal to referencedPage's contentid, or,
	 * when referencedPage is null, that the attribute is empty. It depends on crNode having been
	 * set by assertCR.
	 */
	private void assertPageIdInAttribute(Page referencedPage, Page containingPage, String attribute)
			throws DatasourceNotAvailableException, NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
	
		// Every check reads the content map of the channel being checked. An MCCR datasource is
		// scoped to that channel.
		Node n = t.getObject(Node.class, crNode.getId());
	
		Datasource ds = n.getContentMap().getDatasource();
		if (ds == null) {
			WritableMCCRDatasource mccrDS = n.getContentMap().getMCCRDatasource();	

			mccrDS.setChannel(n.getId());

			ds = mccrDS;
		}
	
		String containeroid = "10007." + containingPage.getId();
		String referenceoid = referencedPage == null ? null : "10007." + referencedPage.getId();
	
		String nonExistingFilter = "object.contentid == '" + containeroid + "' AND !isempty(object." + attribute + ")";
		String existingFilter = "object.contentid == '" + containeroid + "' AND object." + attribute + " == '"
				+ referenceoid + "'";
		String filterString = referencedPage == null ? nonExistingFilter : existingFilter;
		DatasourceFilter filter = ds.createDatasourceFilter(ExpressionParser.getInstance().parse(filterString));
	
		@SuppressWarnings("unchecked")
		Collection<Resolvable> result = ds.getResult(filter, null);
	
		if (referencedPage == null) {
			Assert.assertTrue("Found stale reference using filter " + filterString, result.isEmpty());
		} else {
			Assert.assertTrue("Reference not found using filter " + filterString, !result.isEmpty());
		}
	}

	/**
	 * Switches on language information in the node's content repository and commits. With
	 * useMastersCR the node is first pointed at the master's repository, so nodes[0] must already
	 * exist; its cache entry is dirted so the next load sees the new repository.
	 */
	private static void adjustContentMap(Node n, boolean useMastersCR) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();

		if (useMastersCR) {
			n = t.getObject(Node.class, n.getId(), true, false, false);
			n.setContentrepositoryId(nodes[0].getContentrepositoryId());
			n.setPublishContentmap(true);
			n.save();
			t.dirtObjectCache(Node.class, n.getId());
		}
		
		ContentMap contentMap = n.getContentMap();

		ContentRepository cr = t.getObject(ContentRepository.class, contentMap.getId(), true);
		cr.setLanguageInformation(true);
		cr.save();
		t.commit(false);
	}
}
