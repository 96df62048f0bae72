package com.elbedor.contentnode.tests.publish.mccr;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.TagmapEntry;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.object.TemplateTag;
import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.object.parttype.FileURLPartType;
import com.elbedor.contentnode.object.parttype.OverviewPartType;
import com.elbedor.contentnode.object.parttype.PageTagPartType;
import com.elbedor.contentnode.object.parttype.PageURLPartType;
import com.elbedor.contentnode.object.parttype.PartType;
import com.elbedor.contentnode.object.parttype.TemplateTagPartType;
import com.elbedor.contentnode.testutils.ContentRepositoryResource;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.testutils.GenericTestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test cases for the Sandbox feature for rendering pages in subchannels.
 *
 */
@RunWith(Parameterized.class)
@GCNFeature(set = {Feature.MULTICHANNELLING})
public class AbstractRenderingInheritedPagesSandboxTest {

	@Rule
	public DBTestContext testContext = new DBTestContext();

	@Rule
	public ContentRepositoryResource testCR = new ContentRepositoryResource();

	public static final String CR_BASE_PATH = "/tmp/elbedor/CR/";

	protected MCCRDatasource datasource;

	protected Node master;

	protected Node channel;

	protected Node subChannel;

	@Before
	public void setUp() throws Exception {
		// The feature must be set before any test data is created or published, because the
		// expected rendering count in testRenderInheritedPage depends on whether
		// publish_inherited_source is on.
		testContext.getContext().getNodeConfig().getDefaultPreferences().setFeature("publish_inherited_source", featureOn);
		// The test context has to point at this run's content repository resource before the nodes
		// and their content repository are created.
		testContext.updateCRReference(testCR);
		setUpTestData(false, false);
	}

	/**
	 * Settings for defining, whether and how dependency objects get localized
	 */
	public enum DependencyLocalizationSettings {
		/**
		 * Localize only in channel
		 */
		CHANNEL,

		/**
		 * Localize only in subchannel
		 */
		SUBCHANNEL,

		/**
		 * Localize in channel and subchannel
		 */
		BOTH,

		/**
		 * Do not localize at all
		 */
		NONE;
	}

	// Row id of the RenderingCounter part type in the type table. setUpTestData inserts the row
	// only when no row with this id exists yet.
	private static int PART_TYPE_ID = 22334;

	/**
	 * Setup the master, channel and subchannel test node data.
	 * 
	 * @param runPublishProcess
	 *            not used
	 * @param instantPublishing
	 *            If true the content repository of the master node will be
	 *            created with instant publishing, otherwise without.
	 * @throws Exception
	 */
	public void setUpTestData(boolean runPublishProcess, boolean instantPublishing) throws Exception {
		// disable publishing for all existing nodes
		testContext.getDBSQLUtils()
				.executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0");

		// make sure that the part type RenderingCounter exists
		String selectSql = "SELECT * FROM type WHERE id = " + PART_TYPE_ID;
		// Checking first means that repeated setups against the same database do not insert a
		// second row with the same id.
		ResultSet res = testContext.getDBSQLUtils().executeQuery(selectSql);
		if (!res.next()) {
			StringBuilder sql = new StringBuilder(
					"INSERT INTO type (id, name, description, auto, javaclass) VALUES (");

			// The javaclass column holds the class name, so tags of this part type are rendered by
			// RenderingCounterPartType, whose counter the test reads after publishing.
			sql.append(PART_TYPE_ID).append(", 'RenderingCounter', '', 0, '")
					.append(RenderingCounterPartType.class.getName());
			sql.append("')");
			testContext.getDBSQLUtils().executeQueryInsert(sql.toString());
		}

		// Order matters: the channel is created from the master and the subchannel from the
		// channel. This gives the chain master, channel, subchannel that every localization
		// setting refers to.
		master = createNode("masterNode", "masterNode", instantPublishing);
		channel = createChannel(master, "channelNode", "channelNode", instantPublishing);
		subChannel = createChannel(channel, "subChannelNode", "subChannelNode", instantPublishing);
	}

	/**
	 * Run the publish process now.
	 * 
	 * @throws Exception
	 */
	public void runPublishProcess() throws Exception {
		// Publishing runs in a freshly started transaction. Any return code other than 0 fails the
		// test before any content is read.
		testContext.getContext().startTransaction();
		Assert.assertEquals("Check publish status", 0L, testContext.getContext().publish(false).getReturnCode());
	}

	/**
	 * Creates the datasource and returns the properties that were used to create it.
	 * 
	 * @throws Exception
	 */
	private Map<String, String> createDatasource() throws Exception {
		Map<String, String> handleProperties = testCR.getCRTestUtils().getTestDatabase()
				.getSettingsMap();

		// The type is set before the copy is made, so both the handle properties and the
		// datasource properties carry it.
		handleProperties.put("type", "jdbc");
		Map<String, String> dsProperties = new HashMap<>(handleProperties);
		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "true");

		// The content repository in createNode gets the same base path, so the filesystem
		// attributes and the datasource use one directory.
		dsProperties.put("attribute.path", getBasePath());

		// The field is overwritten on every call. Only createNode calls this, so after setup the
		// field holds the datasource built for the master's repository.
		datasource = (MCCRDatasource) PortalConnectorFactory
				.createMultichannellingDatasource(handleProperties, dsProperties);
		Assert.assertNotNull("Check whether datasource was created", datasource);
		// The returned copy still holds url, username and passwd from the test database settings.
		// createNode writes these into the contentrepository row.
		return dsProperties;

	}

	/**
	 * Creates a master node with the given name and hostname. If instantPublishing is false the content
	 * repository instant publishing will be turned off.
	 * 
	 * @param hostName
	 * @param name
	 * @param instantPublishing
	 * @return
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/Content.Node");
		node.setPublishFilesystem(true);

		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);

		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		node.save();
		// The node and its root folder are saved and committed first. Later steps keep using the
		// same transaction t after this commit.
		t.commit(false);

		// The content and binarycontent entries are stored on the filesystem below the base path.
		// The name entries for page, file and folder objects are optimized.
		TagmapEntry contentEntry = t.createObject(TagmapEntry.class);
		contentEntry.setMapname("content");
		contentEntry.setObject(10007);
		contentEntry.setFilesystem(true);
		contentEntry.setAttributeTypeId(5);

		TagmapEntry binaryContentEntry = t.createObject(TagmapEntry.class);
		binaryContentEntry.setMapname("binarycontent");
		binaryContentEntry.setObject(10008);
		binaryContentEntry.setFilesystem(true);
		binaryContentEntry.setAttributeTypeId(6);

		TagmapEntry pageNameEntry = t.createObject(TagmapEntry.class);
		pageNameEntry.setMapname("name");
		pageNameEntry.setTagname("page.name");
		pageNameEntry.setObject(10007);
		pageNameEntry.setOptimized(true);
		pageNameEntry.setAttributeTypeId(1);

		TagmapEntry fileNameEntry = t.createObject(TagmapEntry.class);
		fileNameEntry.setMapname("name");
		fileNameEntry.setTagname("file.name");
		fileNameEntry.setObject(10008);
		fileNameEntry.setOptimized(true);
		fileNameEntry.setAttributeTypeId(1);

		TagmapEntry folderNameEntry = t.createObject(TagmapEntry.class);
		folderNameEntry.setMapname("name");
		folderNameEntry.setTagname("folder.name");
		folderNameEntry.setObject(10002);
		folderNameEntry.setOptimized(true);
		folderNameEntry.setAttributeTypeId(1);

		// The datasource is created before the content repository, because its connection settings
		// are needed for the UPDATE that runs after the node is saved.
		Map<String, String> handleProperties = createDatasource();

		ContentRepository cr = t.createObject(ContentRepository.class);
		cr.setName(name);
		cr.setInstantPublishing(instantPublishing);
		cr.setMultichannelling(true);
		cr.setBasepath(getBasePath());

		List<TagmapEntry> entries = cr.getEntries();
		entries.add(contentEntry);
		entries.add(binaryContentEntry);
		entries.add(pageNameEntry);
		entries.add(fileNameEntry);
		entries.add(folderNameEntry);
		cr.save();

		// Content map publishing is switched on only now, once the content repository exists and
		// has an id the node can link to.
		node.setPublishContentmap(true);
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// point the content repository to the test database
		DBUtils.executeUpdate(
				"UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?",
				new Object[] { "mysql", handleProperties.get("url"), handleProperties.get("username"),
						handleProperties.get("passwd"), cr.getId() });

		// The node is reloaded through the transaction, so the caller gets it as stored, including
		// the content repository link.
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Creates a channel from the given master node. The parameter instantPublishing is not used.
	 * 
	 * @param master
	 * @param hostName
	 * @param name
	 * @param instantPublishing
	 * @return
	 * @throws Exception
	 */
	public Node createChannel(Node master, final String hostName, String name, boolean instantPublishing)
			throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/Content.Node");
		node.setPublishFilesystem(true);
		// No content repository is assigned to a channel here. Only the publishing flags and the
		// channel master of its root folder are set.
		node.setPublishContentmap(true);

		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);

		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		Folder masterRootFolder = master.getFolder();
		// Linking the root folder to the given node's root folder is what makes this node a
		// channel of it. Passing a channel instead of the master yields a subchannel.
		rootFolder.setChannelMaster(masterRootFolder);
		node.save();
		t.commit(false);

		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Assert that the content attribute in the given channel is as expected. This method sets the channel on the datasource
	 * and reads the page's content attribute from it
	 * 
	 * @param page
	 *            page to check
	 * @param channel
	 *            channel
	 * @param expectedContent
	 *            Expected content
	 * @throws Exception
	 */
	public void assertPageRenderedContent(Page page, Node channel, String expectedContent)
			throws Exception {

		// The channel must be set before the object is fetched, so that the variant of the page
		// for that node is read. An id that cannot be converted falls back to 0.
		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));

		// 10007 is the object type of pages
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10007." + page.getId(),
				datasource);

		// This is null when the attribute is missing, so the assertNotNull below fails with its
		// own message instead of reporting a content mismatch.
		String resolvableAttr = ObjectTransformer.getString(resolvable.get("content"), null);

		Assert.assertNotNull("Attribute content of master object should not be null.", resolvableAttr);
		Assert.assertEquals("Rendering content is not as expected", expectedContent, resolvableAttr);
	}

	/**
	 * This method checks, whether the CR basepath directory exists and creates it, if it is missing.
	 * 
	 * @return the CR basepath
	 */
	public String getBasePath() {
		File diskBaseDir = new File(CR_BASE_PATH);

		// mkdirs runs only when the directory is missing. If it cannot be created, the test fails
		// here rather than during publishing.
		if (!diskBaseDir.exists()) {
			Assert.assertTrue("Could not create directories for CR base directory", diskBaseDir.mkdirs());
		}
		return CR_BASE_PATH;
	}

	/**
	 * Get the subChannel.
	 * @return the subChannel
	 */
	public Node getSubChannel() {
		return subChannel;
	}

	/**
	 * Get the channel.
	 * @return the channel
	 */
	public Node getChannel() {
		return channel;
	}

	/**
	 * Get the master.
	 * @return the master
	 */
	public Node getMaster() {
		return master;
	}

	/**
	 * Captures all possible Object type
	 */
	public enum ObjectType {
		PAGE("page"), IMAGE("image"), FILE("file"), FOLDER("folder");

		private String shortName;

		private ObjectType(String shortName) {
			this.shortName = shortName;
		}

		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * Settings for defining, where the page gets created
	 */
	public enum PageCreationSettings {
		/**
		 * Page is created in the master
		 */
		MASTER,

		/**
		 * Page is created in the channel
		 */
		CHANNEL;
	}

	/**
	 * Settings for defining, where the dependency of the page is
	 */
	public enum DependencySettings {
		/**
		 * Dependency is in the template
		 */
		TEMPLATE,

		/**
		 * Dependency is in the page url part
		 */
		PAGE_URL,

		/**
		 * Dependency is in the file url part
		 */
		FILE_URL,

		/**
		 * Overview contains page, which must be rendered in subchannel
		 */
		OVERVIEW_PAGE,

		/**
		 * Overview contains file, which must be rendered in subchannel
		 */
		OVERVIEW_FILE,

		/**
		 * Overview contains image, which must be rendered in subchannel
		 */
		OVERVIEW_IMAGE,

		/**
		 * Overview contains folder, which must be rendered in subchannel
		 */
		OVERVIEW_FOLDER,

		/**
		 * Page part contains other page's content tag link, which must be rendered in subchannel
		 */
		PAGE_TAG,

		/**
		 * Page part contains template tag link, which must be rendered in subchannel
		 */
		TEMPLATE_TAG;
	}

	public static int HTMLLONG_CONSTRUCT_ID = 1;

	public static int FILEURL_CONSTRUCT_ID = 11;

	public static int PAGEURL_CONSTRUCT_ID = 9;

	public static int OVERVIEW_CONSTRUCT_ID = 5;

	public static int RENDER_CONSTRUCT_ID = 18; // construct for the rendering counter part type

	public static int DEPENDENCY_CONSTRUCT_ID = 19;

	public static int PAGE_TAG_CONSTRUCT_ID = 13; // construct for the page tag part type

	public static int TEMPLATE_TAG_CONSTRUCT_ID = 14; // construct for the template tag part type

	public static final String OVERVIEW_TAGNAME = "overview";

	public static final String OVERVIEW_PARTNAME = "ds";

	@BeforeClass
	public static void setUpOnceLocally() throws Exception {
		LicenseHelper.init();
	}

	// The rendering counter is static, so it must be reset after every run. Otherwise counts from
	// earlier parameter combinations would add up in the next assertion.
	@After
	public void tearDown() throws Exception {
		// reset the rendering counter
		RenderingCounterPartType.resetRenderingCounter();
	}

	private final PageCreationSettings pageCreationSettings;
	private final DependencyLocalizationSettings dependencyLocalizationSettings;
	private final DependencySettings dependencySettings;
	protected final boolean featureOn;

	// Parameter sets must supply the values in this order: where the page is created, which
	// dependency it has, where that dependency is localized, and whether publish_inherited_source
	// is on.
	protected AbstractRenderingInheritedPagesSandboxTest(PageCreationSettings pageCreationSettings,
			DependencySettings dependencySettings, DependencyLocalizationSettings dependencyLocalizationSettings, boolean featureOn) {
		this.pageCreationSettings = pageCreationSettings;
		this.dependencyLocalizationSettings = dependencyLocalizationSettings;
		this.dependencySettings = dependencySettings;
		this.featureOn = featureOn;
	}

	@Test
	public void testRenderInheritedPage() throws Exception {
		// create template with tag
		Template template = createTemplate();

		// create page
		Page page = createPage(template.getId());

		// publish everything
		runPublishProcess();

		// The published content in every node is checked before the counter, so wrong output is
		// reported ahead of a wrong count.
		assertRenderingOutput(page);

		// we expect the rendering counter to be 1 if only master was rendered
		int expectedRenderingCounts = 1;

		// Worked example with the feature on and BOTH localizations: a page created in the master
		// expects 1 + 2 = 3 renderings, and a page created in the channel expects 1 + 1 = 2. NONE
		// has no case, so it stays at 1.
		if (featureOn) {
			// if the channel in which we are rendering has own parts, the
			// rendering counter must be higher than 1
			switch (dependencyLocalizationSettings) {
			case CHANNEL:
				// When the page is created in the channel, the base rendering already happens in
				// the channel, so a localization there adds no extra rendering.
				expectedRenderingCounts += pageCreationSettings == PageCreationSettings.CHANNEL ? 0 : 1;
				break;
			case SUBCHANNEL:
				expectedRenderingCounts += 1;
				break;
			case BOTH:
				expectedRenderingCounts += pageCreationSettings == PageCreationSettings.CHANNEL ? 1 : 2;
				break;
			}
		} else {
			// if the feature publish_inherited_source is off, the page is rendered in the channels as well
			expectedRenderingCounts += pageCreationSettings == PageCreationSettings.CHANNEL ? 1 : 2;
		}

		// The counter covers every rendering of the counter tag since the last reset in tearDown,
		// across all nodes of the publish run.
		Assert.assertEquals("Rendering counts are not the number we've expected.", expectedRenderingCounts,
				RenderingCounterPartType.getRenderingCounter());
	}

	private void assertRenderingOutput(Page page) throws Exception {
		// The four overview settings share one assertion method, which switches on the setting
		// again.
		switch (dependencySettings) {
		case FILE_URL:
			assertFileUrlRenderingOutput(page);
			break;
		case PAGE_URL:
			assertPageUrlRenderingOutput(page);
			break;
		case PAGE_TAG:
			assertPageTagRenderingOutput(page);
			break;
		case TEMPLATE_TAG:
			assertTemplateTagRenderingOutput(page);
			break;
		case TEMPLATE:
			assertTemplateRenderingOutput(page);
			break;
		case OVERVIEW_PAGE:
		case OVERVIEW_FILE:
		case OVERVIEW_IMAGE:
		case OVERVIEW_FOLDER:
			assertOverviewRenderingOutput(page);
			break;
		}
	}

	private void assertOverviewRenderingOutput(Page page) throws Exception {
		switch (dependencySettings) {
		case OVERVIEW_PAGE:
			// Test overview of pages
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				// Master output is only checked for pages created in the master. A page created in
				// the channel is never read from the master node.
				assertPageRenderedContent(page, getMaster(),
						"RenderingCounterPartType, TestPage-master TestPage-master-Overview");
			}
			// Each listed object renders as a space followed by its name, after the comma from the
			// template source. Example: ", TestPage-master TestPage-master-Overview". The names
			// appear in alphabetical order, which is why "TestPage-channel-Overview" comes before
			// "TestPage-master".
			switch (dependencyLocalizationSettings) {
			case NONE:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestPage-master TestPage-master-Overview");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestPage-master TestPage-master-Overview");
				break;
			case CHANNEL:
				// With CHANNEL localization the subchannel shows the channel's copy, so both nodes
				// produce the same output.
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestPage-channel-Overview TestPage-master");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestPage-channel-Overview TestPage-master");
				break;
			case SUBCHANNEL:
				// With SUBCHANNEL localization the channel still shows the master object. Only the
				// subchannel shows its own copy.
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestPage-master TestPage-master-Overview");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestPage-master TestPage-subchannel-Overview");
				break;
			case BOTH:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestPage-channel-Overview TestPage-master");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestPage-master TestPage-subchannel-Overview");
				break;
			}
			break;
		case OVERVIEW_FILE:
			// Test overview of files
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				assertPageRenderedContent(page, getMaster(),
						"RenderingCounterPartType, TestFile-master-Overview.txt");
			}
			switch (dependencyLocalizationSettings) {
			case NONE:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestFile-master-Overview.txt");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFile-master-Overview.txt");
				break;
			case CHANNEL:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestFile-channel-Overview.txt");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFile-channel-Overview.txt");
				break;
			case SUBCHANNEL:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestFile-master-Overview.txt");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFile-subchannel-Overview.txt");
				break;
			case BOTH:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestFile-channel-Overview.txt");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFile-subchannel-Overview.txt");
				break;
			}
			break;
		case OVERVIEW_IMAGE:
			// Test overview of images
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				assertPageRenderedContent(page, getMaster(),
						"RenderingCounterPartType, TestImageFile-master-Overview.jpg");
			}
			switch (dependencyLocalizationSettings) {
			case NONE:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestImageFile-master-Overview.jpg");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestImageFile-master-Overview.jpg");
				break;
			case CHANNEL:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestImageFile-channel-Overview.jpg");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestImageFile-channel-Overview.jpg");
				break;
			case SUBCHANNEL:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestImageFile-master-Overview.jpg");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestImageFile-subchannel-Overview.jpg");
				break;
			case BOTH:
				assertPageRenderedContent(page, getChannel(),
						"RenderingCounterPartType, TestImageFile-channel-Overview.jpg");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestImageFile-subchannel-Overview.jpg");
				break;
			}
			break;
		case OVERVIEW_FOLDER:
			// Test overview of folders
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, TestFolder-master-Overview");
			}
			switch (dependencyLocalizationSettings) {
			case NONE:
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFolder-master-Overview");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFolder-master-Overview");
				break;
			case CHANNEL:
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFolder-channel-Overview");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFolder-channel-Overview");
				break;
			case SUBCHANNEL:
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFolder-master-Overview");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFolder-subchannel-Overview");
				break;
			case BOTH:
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFolder-channel-Overview");
				assertPageRenderedContent(page, getSubChannel(),
						"RenderingCounterPartType, TestFolder-subchannel-Overview");
				break;
			}
			break;
		}
	}

	private void assertTemplateRenderingOutput(Page page) throws Exception {
		// The expected text is the template's literal prefix followed by the rendered counter tag,
		// e.g. "TestTemplate-channel: RenderingCounterPartType". The prefix shows which template
		// variant a node used.
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			assertPageRenderedContent(page, getMaster(), "TestTemplate-master: RenderingCounterPartType");
		}
		switch (dependencyLocalizationSettings) {
		case NONE:
			assertPageRenderedContent(page, getChannel(), "TestTemplate-master: RenderingCounterPartType");
			assertPageRenderedContent(page, getSubChannel(), "TestTemplate-master: RenderingCounterPartType");
			break;
		case CHANNEL:
			assertPageRenderedContent(page, getChannel(), "TestTemplate-channel: RenderingCounterPartType");
			assertPageRenderedContent(page, getSubChannel(), "TestTemplate-channel: RenderingCounterPartType");
			break;
		case SUBCHANNEL:
			assertPageRenderedContent(page, getChannel(), "TestTemplate-master: RenderingCounterPartType");
			assertPageRenderedContent(page, getSubChannel(), "TestTemplate-subchannel: RenderingCounterPartType");
			break;
		case BOTH:
			assertPageRenderedContent(page, getChannel(), "TestTemplate-channel: RenderingCounterPartType");
			assertPageRenderedContent(page, getSubChannel(), "TestTemplate-subchannel: RenderingCounterPartType");
			break;
		}
	}

	private void assertTemplateTagRenderingOutput(Page page) throws Exception {
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			// "Master content", "Channel content" and "SubChannel content" are the htmllong values
			// set on the referenced tag's variants in the setup methods.
			assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Master content");
		}
		switch (dependencyLocalizationSettings) {
		case NONE:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Master content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Master content");
			break;
		case CHANNEL:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Channel content");
			break;
		case SUBCHANNEL:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Master content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			break;
		case BOTH:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			break;
		}
	}

	private void assertPageTagRenderingOutput(Page page) throws Exception {
		// test the rendering of referenced page
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Master content");
		}
		switch (dependencyLocalizationSettings) {
		case NONE:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Master content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Master content");
			break;
		case CHANNEL:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Channel content");
			break;
		case SUBCHANNEL:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Master content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			break;
		case BOTH:
			assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
			assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			break;
		}
	}

	private void assertFileUrlRenderingOutput(Page page) throws Exception {
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			// Worked example: node publish dir "/Content.Node" plus the target folder's "/target/"
			// plus the file name gives "/Content.Node/target/TestFile-master-DependencyFile.txt".
			assertPageRenderedContent(page, getMaster(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-master-DependencyFile.txt");
		}
		switch (dependencyLocalizationSettings) {
		case NONE:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-master-DependencyFile.txt");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-master-DependencyFile.txt");
			break;
		case CHANNEL:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-channel-DependencyFile.txt");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-channel-DependencyFile.txt");
			break;
		case SUBCHANNEL:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-master-DependencyFile.txt");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-subchannel-DependencyFile.txt");
			break;
		case BOTH:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-channel-DependencyFile.txt");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestFile-subchannel-DependencyFile.txt");
			break;
		}
	}

	private void assertPageUrlRenderingOutput(Page page) throws Exception {
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			assertPageRenderedContent(page, getMaster(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-master-DependencyPage.html");
		}
		switch (dependencyLocalizationSettings) {
		case NONE:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-master-DependencyPage.html");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-master-DependencyPage.html");
			break;
		case CHANNEL:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-channel-DependencyPage.html");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-channel-DependencyPage.html");
			break;
		case SUBCHANNEL:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-master-DependencyPage.html");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-subchannel-DependencyPage.html");
			break;
		case BOTH:
			assertPageRenderedContent(page, getChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-channel-DependencyPage.html");
			assertPageRenderedContent(page, getSubChannel(),
					"RenderingCounterPartType, /Content.Node/target/TestPage-subchannel-DependencyPage.html");
			break;
		}
	}

	/**
	 * Creates a new folder with the given name and publish dir in the given mother folder
	 * 
	 * @param mother
	 * @param name
	 * @param pubDir
	 * @return
	 * @throws Exception
	 */
	private Folder createFolder(Folder mother, String name, String pubDir) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder folder = t.createObject(Folder.class);

		// The folder is saved and committed before it is returned, so callers can use its id right
		// away.
		folder.setMotherId(mother.getId());
		folder.setName(name);
		folder.setPublishDir(pubDir);

		folder.save();
		t.commit(false);

		return folder;
	}

	/**
	 * Creates a template with an htmllong tag (and an overview tag for overview dependencies) on the master node.
	 * Depending on the settings, the template is localized in the channels
	 * 
	 * @return the template
	 * @throws Exception
	 */
	private Template createTemplate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);

		// The template lives in the master root folder. Channels only get their own variant
		// through the localized copies made below.
		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-master");

		Map<String, TemplateTag> templateTags = template.getTemplateTags();

		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(HTMLLONG_CONSTRUCT_ID);
		tag.setEnabled(true);
		tag.setName("htmllong");
		tag.setPublic(true);
		// No code here adds an htmllong tag to the page. createPage relies on finding this public
		// template tag on the page under the name "htmllong".
		templateTags.put(tag.getName(), tag);

		if (dependencySettings == DependencySettings.OVERVIEW_PAGE
				|| dependencySettings == DependencySettings.OVERVIEW_FILE
				|| dependencySettings == DependencySettings.OVERVIEW_IMAGE
				|| dependencySettings == DependencySettings.OVERVIEW_FOLDER) {
			// Overview case is special since template must also contain an overview tag
			
			template.setSource("<node htmllong>,<node overview>");

			/*
			 * The following part will create and add the overview tag to the template
			 */
			tag = t.createObject(TemplateTag.class);
			// The tag must be named OVERVIEW_TAGNAME, because setupOverviewDependency looks up the
			// page's tag by that name and asserts that it exists.
			tag.setConstructId(OVERVIEW_CONSTRUCT_ID);
			tag.setEnabled(true);
			tag.setName(OVERVIEW_TAGNAME);
			tag.setPublic(true);
			templateTags.put(tag.getName(), tag);
		} else {
			if (dependencySettings == DependencySettings.TEMPLATE) {
				// The literal prefix is what the template assertions use to tell which template
				// variant was rendered.
				template.setSource("TestTemplate-master: <node htmllong>");
			} else {
				template.setSource("<node htmllong>");
			}
		}

		// The master template must be saved and committed before any copy is made, since the
		// copies take its channel set id.
		template.save();
		t.commit(false);

		if (dependencySettings == DependencySettings.TEMPLATE) {
			Template localizedTemplate = null;
			switch (dependencyLocalizationSettings) {
			case CHANNEL:
				// Each copy is tied to the master through the channel set id and bound to exactly
				// one node. For BOTH, two separate copies are made and saved one after the other.
				localizedTemplate = template.copy();

				localizedTemplate.setName("TestTemplate-channel");
				localizedTemplate.setChannelInfo(getChannel().getId(), template.getChannelSetId());

				localizedTemplate.setSource("TestTemplate-channel: <node htmllong>");
				localizedTemplate.save();
				t.commit(false);
				break;
			case SUBCHANNEL:
				localizedTemplate = template.copy();

				localizedTemplate.setName("TestTemplate-subchannel");
				localizedTemplate.setChannelInfo(getSubChannel().getId(), template.getChannelSetId());

				localizedTemplate.setSource("TestTemplate-subchannel: <node htmllong>");
				localizedTemplate.save();
				t.commit(false);
				break;
			case BOTH:
				localizedTemplate = template.copy();

				localizedTemplate.setName("TestTemplate-channel");
				localizedTemplate.setChannelInfo(getChannel().getId(), template.getChannelSetId());

				localizedTemplate.setSource("TestTemplate-channel: <node htmllong>");
				localizedTemplate.save();
				t.commit(false);

				localizedTemplate = template.copy();

				localizedTemplate.setName("TestTemplate-subchannel");
				localizedTemplate.setChannelInfo(getSubChannel().getId(), template.getChannelSetId());

				localizedTemplate.setSource("TestTemplate-subchannel: <node htmllong>");
				localizedTemplate.save();
				t.commit(false);
				break;
			default:
				break;
			}
		}

		// The master template is returned, and the page always uses it. Which variant appears in a
		// node is what the assertions check.
		return template;
	}

	/**
	 * Creates a page with the given template and a rendering counter tag. Depending on the given
	 * settings, the page is either created in the master or in the channel, and the dependency for the page is set up.
	 * 
	 * @param templateId
	 * @return created page
	 * @throws Exception
	 */
	private Page createPage(Integer templateId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder folder = t.createObject(Folder.class);

		folder.setMotherId(getMaster().getFolder().getId());
		folder.setName("Folder");
		folder.setPublishDir("/");

		folder.save();
		t.commit(false);

		Page page = t.createObject(Page.class);
		// The page's htmllong tag, and for overview settings its overview tag, come from this
		// template.
		page.setTemplateId(templateId, true);
		page.setName("TestPage-master");
		page.setFolderId(folder.getId());

		if (pageCreationSettings == PageCreationSettings.CHANNEL) {
			// No channel set id is passed here, unlike the localized copies elsewhere, so the page
			// is not tied to an existing master page.
			page.setChannelInfo(getChannel().getId(), null);
		}

		// The buffer is created before the dependency setup because the setup methods append their
		// tag references to it. For example, FILE_URL leaves "<node counter>, <node file>".
		StringBuffer htmllongTagValue = new StringBuffer("<node counter>");

		// now assign the dependency part, depending on the settings
		switch (dependencySettings) {
		case FILE_URL:
			setupFileUrlDependency(page, htmllongTagValue);
			break;
		case PAGE_URL:
			setupPageUrlDependency(page, htmllongTagValue);
			break;
		case PAGE_TAG:
			setupPageTagDependency(page, htmllongTagValue);
			break;
		case TEMPLATE_TAG:
			setupTemplateTagDependency(page, htmllongTagValue);
			break;
		case OVERVIEW_PAGE:
		case OVERVIEW_FILE:
		case OVERVIEW_IMAGE:
		case OVERVIEW_FOLDER:
			// Overview settings append nothing to the buffer. Their output comes from "<node
			// overview>" in the template source.
			setupOverviewDependency(page);
			break;
		}

		// add the rendering counter tag
		com.elbedor.contentnode.object.ContentTag counterContentTag = page.getContent()
				.addContentTag(RENDER_CONSTRUCT_ID);

		// The name must be "counter" to match the "<node counter>" reference at the start of the
		// htmllong value.
		counterContentTag.setEnabled(true);
		counterContentTag.setName("counter");

		com.elbedor.contentnode.object.ContentTag htmllongTag = page.getContentTag("htmllong");

		// The value is set only now, after every setup method has appended its reference to the
		// buffer.
		Value htmllongv = htmllongTag.getValues().iterator().next();

		htmllongv.setValueText(htmllongTagValue.toString());

		page.save();
		page.publish();
		t.commit(false);

		return page;
	}

	/**
	 * Setup the page url dependency for the page. Creates a target page at a different location (target folder) and a template for the page.
	 * Sets the page url of this target page.
	 * 
	 * @param page
	 * @param htmllongTagValue
	 * @throws Exception
	 */
	private void setupPageUrlDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		// This construct is expected to yield a PageURLPartType. The instanceof check below fails
		// the test otherwise.
		ContentTag pageContentTag = page.getContent().addContentTag(PAGEURL_CONSTRUCT_ID);
		pageContentTag.setEnabled(true);
		pageContentTag.setName("pageurl");

		Value pageValue = pageContentTag.getValues().iterator().next();
		PartType pagePartType = pageValue.getPartType();

		if (pagePartType instanceof PageURLPartType) {
			// "/target/" becomes part of the rendered URL, e.g.
			// "/Content.Node/target/TestPage-master-DependencyPage.html".
			Folder folder = createFolder(getMaster().getFolder(), "Target folder", "/target/");
			Page dependencyPage = createPageDependency(folder, "DependencyPage");

			((PageURLPartType) pagePartType).setTargetPage(dependencyPage);
		} else {
			Assert.fail("parttype should be a PageURLPartType");
		}
		// The reference matches the tag name "pageurl" set above.
		htmllongTagValue.append(", <node pageurl>");
	}

	/**
	 * Setup the file url dependency for the page. Creates a file at a different location (target folder) and sets the
	 * file url of this target file.
	 * 
	 * @param page
	 * @param htmllongTagValue
	 * @throws Exception
	 */
	private void setupFileUrlDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		ContentTag fileContentTag = page.getContent().addContentTag(FILEURL_CONSTRUCT_ID);
		fileContentTag.setEnabled(true);
		fileContentTag.setName("file");

		Value fileValue = fileContentTag.getValues().iterator().next();
		PartType filePartType = fileValue.getPartType();

		if (filePartType instanceof FileURLPartType) {
			Folder folder = createFolder(getMaster().getFolder(), "Target Folder", "/target/");
			com.elbedor.contentnode.object.File dependencyFile = createFileDependency(folder, "DependencyFile");

			((FileURLPartType) filePartType).setTargetFile(dependencyFile);
		} else {
			Assert.fail("parttype should be a FileURLPartType");
		}
		// The reference matches the tag name "file" set above.
		htmllongTagValue.append(", <node file>");
	}

	/**
	 * Setup an overview on the given page. This method constructs an overview on pages, files, images or folder, depending on the setup of
	 * this test instance (which was set using the parameters).
	 * 
	 * @param page
	 * @throws Exception
	 */
	private void setupOverviewDependency(Page page) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// The overview tag comes from the template, which adds it only for overview settings.
		// Those are the only settings that call this method.
		ContentTag overviewTag = page.getContentTag(OVERVIEW_TAGNAME);
		Assert.assertNotNull("Tag does not exist", overviewTag);

		Value overviewValue = overviewTag.getValues().getByKeyname(OVERVIEW_PARTNAME);

		PartType overviewPartType = overviewValue.getPartType();

		if (overviewPartType instanceof OverviewPartType) {
			Overview overview = ((OverviewPartType) overviewPartType).getOverview();
			overview.setSelectionType(3);
			overview.setOrderKind(1);
			overview.setOrderWay(1);

			overview.setMaxObjects(0);
			overview.setRecursion(false);

			List<OverviewEntry> entries = overview.getOverviewEntries();

			OverviewEntry entry = null;

			switch (dependencySettings) {
			case OVERVIEW_PAGE:
				// This is the same object type number used for pages in the tagmap entries and in
				// assertPageRenderedContent.
				overview.setObjectType(10007);
				// The leading space separates the rendered items, so each listed object adds " "
				// plus its name to the output.
				overviewValue.setValueText(" <node page.name>");

				// Dependency objects are created in the page's own folder. The entry refers to the
				// master object, and each node shows its own variant.
				Page overviewPage = createPageDependency(page.getFolder(), "Overview");

				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewPage.getId());

				entries.add(entry);

				break;
			case OVERVIEW_FILE:
				overview.setObjectType(10008);
				overviewValue.setValueText(" <node file.name>");

				com.elbedor.contentnode.object.File overviewFile = createFileDependency(page.getFolder(), "Overview");

				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewFile.getId());

				entries.add(entry);
				break;
			case OVERVIEW_IMAGE:
				overview.setObjectType(10011);
				overviewValue.setValueText(" <node image.name>");

				ImageFile overviewImage = createImageDependency(page.getFolder(), "Overview");

				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewImage.getId());

				entries.add(entry);
				break;
			case OVERVIEW_FOLDER:
				overview.setObjectType(10002);
				overviewValue.setValueText(" <node folder.name>");

				Folder overviewFolder = createFolderDependency(page.getFolder(), "Overview");

				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewFolder.getId());

				entries.add(entry);
				break;
			}
		}
	}

	/**
	 * Create a page having a page tag part referencing a page tag of the reference page, which is localized in any channel, depending on the
	 * settings.
	 * 
	 * @param page
	 *            page to constructed
	 * @param htmllongTagValue
	 *            Value for the htmllong tag
	 * @throws Exception
	 */
	private void setupPageTagDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// The reference page gets a template without tags, so its htmllong tag comes only from
		// addContentTag below.
		Template template = t.createObject(Template.class);

		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-PageTag");

		template.setSource("Test tamplet for page tag");
		template.save();
		t.commit(false);

		Page referencePage = t.createObject(Page.class);

		referencePage.setName("TestPage-ReferencePage-master");
		referencePage.setTemplateId(template.getId(), false);
		referencePage.setFolderId(getMaster().getFolder().getId());

		com.elbedor.contentnode.object.ContentTag htmllongContentTag = referencePage.getContent()
				.addContentTag(HTMLLONG_CONSTRUCT_ID);
		htmllongContentTag.setEnabled(true);
		htmllongContentTag.setName("htmllong1");

		Value value = htmllongContentTag.getValues().iterator().next();
		value.setValueText("Master content");

		// The master reference page must be saved and committed before it is copied, because the
		// copies use its channel set id.
		referencePage.save();
		t.commit(false);

		Page localizedReferencePage = null;

		com.elbedor.contentnode.object.ContentTag contentTag = null;
		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			localizedReferencePage = referencePage.copy();

			localizedReferencePage.setChannelInfo(getChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-channel");

			contentTag = localizedReferencePage.getContentTag("htmllong1");

			value = contentTag.getValues().iterator().next();
			value.setValueText("Channel content");

			localizedReferencePage.save();
			t.commit(false);
			break;
		case SUBCHANNEL:
			localizedReferencePage = referencePage.copy();

			localizedReferencePage.setChannelInfo(getSubChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-subchannel");

			contentTag = localizedReferencePage.getContentTag("htmllong1");

			value = contentTag.getValues().iterator().next();
			value.setValueText("SubChannel content");

			localizedReferencePage.save();
			t.commit(false);
			break;
		case BOTH:
			localizedReferencePage = referencePage.copy();

			localizedReferencePage.setChannelInfo(getChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-channel");

			contentTag = localizedReferencePage.getContentTag("htmllong1");

			value = contentTag.getValues().iterator().next();
			value.setValueText("Channel content");

			localizedReferencePage.save();
			t.commit(false);

			localizedReferencePage = referencePage.copy();

			localizedReferencePage.setChannelInfo(getSubChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-subchannel");

			contentTag = localizedReferencePage.getContentTag("htmllong1");

			value = contentTag.getValues().iterator().next();
			value.setValueText("SubChannel content");

			localizedReferencePage.save();
			t.commit(false);
			break;
		}

		// now add the page tag part referencing the reference page
		com.elbedor.contentnode.object.ContentTag pageTagContentTag = page.getContent()
				.addContentTag(PAGE_TAG_CONSTRUCT_ID);
		pageTagContentTag.setName("pagetag");
		pageTagContentTag.setEnabled(true);

		value = pageTagContentTag.getValues().iterator().next();

		// The cast assumes PAGE_TAG_CONSTRUCT_ID yields a PageTagPartType. Any other type throws a
		// ClassCastException here.
		PageTagPartType partType = (PageTagPartType) value.getPartType();

		// always assign the master page
		partType.setPageTag(referencePage, referencePage.getContentTag("htmllong1"));
		htmllongTagValue.append(", <node pagetag>");
	}

	/**
	 * Setup a template tag dependency for the page. Creates the referenced template tag in master, channel and subchannel (depending on
	 * settings) and a template tag part for the page
	 * 
	 * @param page
	 * @param htmllongTagValue
	 * @throws Exception
	 */
	private void setupTemplateTagDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);

		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-PageTag");

		template.setSource("<node htmllong>");

		Map<String, TemplateTag> templateTags = template.getTemplateTags();

		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(HTMLLONG_CONSTRUCT_ID);
		tag.setEnabled(true);
		tag.setName("htmllong");
		tag.setPublic(true);

		Value value = tag.getValues().iterator().next();
		// The value is set before the template is saved, so the master tag carries "Master
		// content". The localized copies below overwrite it with their own text.
		value.setValueText("Master content");
		templateTags.put(tag.getName(), tag);

		template.save();
		t.commit(false);

		Template localizedTemplate = null;

		Tag templateTag = null;
		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			localizedTemplate = template.copy();

			localizedTemplate.setChannelInfo(getChannel().getId(), template.getChannelSetId());

			templateTag = localizedTemplate.getTag("htmllong");

			value = templateTag.getValues().iterator().next();
			value.setValueText("Channel content");
			localizedTemplate.save();
			t.commit(false);
			break;
		case SUBCHANNEL:
			localizedTemplate = template.copy();

			localizedTemplate.setChannelInfo(getSubChannel().getId(), template.getChannelSetId());

			templateTag = localizedTemplate.getTag("htmllong");

			value = templateTag.getValues().iterator().next();
			value.setValueText("SubChannel content");
			localizedTemplate.save();
			t.commit(false);
			break;
		case BOTH:
			localizedTemplate = template.copy();

			localizedTemplate.setChannelInfo(getChannel().getId(), template.getChannelSetId());

			templateTag = localizedTemplate.getTag("htmllong");

			value = templateTag.getValues().iterator().next();
			value.setValueText("Channel content");
			localizedTemplate.save();
			t.commit(false);

			localizedTemplate = template.copy();

			localizedTemplate.setChannelInfo(getSubChannel().getId(), template.getChannelSetId());

			templateTag = localizedTemplate.getTag("htmllong");

			value = templateTag.getValues().iterator().next();
			value.setValueText("SubChannel content");
			localizedTemplate.save();
			t.commit(false);
			break;
		}

		// now add the template tag part referencing the template tag
		com.elbedor.contentnode.object.ContentTag pageTagContentTag = page.getContent()
				.addContentTag(TEMPLATE_TAG_CONSTRUCT_ID);
		pageTagContentTag.setName("templatetag");
		pageTagContentTag.setEnabled(true);

		Value pageTagValue = pageTagContentTag.getValues().iterator().next();

		// The cast assumes TEMPLATE_TAG_CONSTRUCT_ID yields a TemplateTagPartType. Any other type
		// throws a ClassCastException here.
		TemplateTagPartType partType = (TemplateTagPartType) pageTagValue.getPartType();

		// always assign the master template
		partType.setTemplateTag(template, tag);
		htmllongTagValue.append(", <node templatetag>");
	}

	/**
	 * Create a dependency folder with the given parent folder and unique name postfix. Depending on settings, the folder gets localized
	 * elsewhere. Folder gets master, channel or subchannel in the names.
	 * 
	 * @param parentFolder
	 *            parent folder in master
	 * @param uniqueNamePostfix
	 *            unique name postfix
	 * @throws Exception
	 */
	private Folder createFolderDependency(Folder parentFolder, String uniqueNamePostfix) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder folder = t.createObject(Folder.class);

		// The name records which node's variant this is ("master", "channel" or "subchannel"), and
		// that is what the overview assertions compare.
		folder.setName("TestFolder-master-" + uniqueNamePostfix);
		folder.setMotherId(parentFolder.getId());

		folder.save();
		t.commit(false);

		Folder localizedFolder = null;

		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			localizedFolder = folder.copy();

			localizedFolder.setName("TestFolder-channel-" + uniqueNamePostfix);
			localizedFolder.setChannelInfo(getChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);
			break;
		case SUBCHANNEL:
			localizedFolder = folder.copy();

			localizedFolder.setName("TestFolder-subchannel-" + uniqueNamePostfix);
			localizedFolder.setChannelInfo(getSubChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);
			break;
		case BOTH:
			localizedFolder = folder.copy();

			localizedFolder.setName("TestFolder-channel-" + uniqueNamePostfix);
			localizedFolder.setChannelInfo(getChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);

			localizedFolder = folder.copy();

			localizedFolder.setName("TestFolder-subchannel-" + uniqueNamePostfix);
			localizedFolder.setChannelInfo(getSubChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);
			break;
		}
		// The master folder is always returned, never a localized copy, so overview entries
		// reference the master object.
		return folder;
	}

	/**
	 * Create a dependency image with the given parent folder and unique name postfix. Depending on settings, the image gets localized
	 * elsewhere. This images get master, channel or subchannel in the names.
	 * 
	 * @param parentFolder
	 *            parent folder in master
	 * @param uniqueNamePostfix
	 *            unique name postfix
	 * @throws Exception
	 */
	private ImageFile createImageDependency(Folder parentFolder, String uniqueNamePostfix) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		ImageFile image = t.createObject(ImageFile.class);
		// The name ends in ".jpg" to match the expected output, e.g.
		// "TestImageFile-master-Overview.jpg".
		image.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		image.setName("TestImageFile-master-" + uniqueNamePostfix + ".jpg");
		image.setFolderId(parentFolder.getId());

		image.save();
		t.commit(false);

		com.elbedor.contentnode.object.File localizedImage = null;

		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			localizedImage = image.copy();

			localizedImage.setName("TestImageFile-channel-" + uniqueNamePostfix + ".jpg");
			localizedImage.setChannelInfo(getChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);
			break;
		case SUBCHANNEL:
			localizedImage = image.copy();

			localizedImage.setName("TestImageFile-subchannel-" + uniqueNamePostfix + ".jpg");
			localizedImage.setChannelInfo(getSubChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);
			break;
		case BOTH:
			localizedImage = image.copy();

			localizedImage.setName("TestImageFile-channel-" + uniqueNamePostfix + ".jpg");
			localizedImage.setChannelInfo(getChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);

			localizedImage = image.copy();

			localizedImage.setName("TestImageFile-subchannel-" + uniqueNamePostfix + ".jpg");
			localizedImage.setChannelInfo(getSubChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);
			break;
		}
		return image;
	}

	/**
	 * Create a dependency file with the given parent folder and unique name postfix. Depending on settings, the file gets localized
	 * elsewhere. This files get master, channel or subchannel in the names.
	 * 
	 * @param parentFolder
	 *            parent folder in master
	 * @param uniqueNamePostfix
	 *            unique name postfix
	 * @throws Exception
	 */
	private com.elbedor.contentnode.object.File createFileDependency(Folder parentFolder, String uniqueNamePostfix)
			throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		com.elbedor.contentnode.object.File file = t.createObject(com.elbedor.contentnode.object.File.class);
		// The file contents never appear in any assertion. Only the file name shows up in the
		// rendered output.
		file.setFileStream(new ByteArrayInputStream("This is the file contents".getBytes("UTF-8")));
		file.setName("TestFile-master-" + uniqueNamePostfix + ".txt");
		file.setFolderId(parentFolder.getId());

		file.save();
		t.commit(false);

		com.elbedor.contentnode.object.File localizedFile = null;

		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			localizedFile = file.copy();

			localizedFile.setName("TestFile-channel-" + uniqueNamePostfix + ".txt");
			localizedFile.setChannelInfo(getChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);
			break;
		case SUBCHANNEL:
			localizedFile = file.copy();

			localizedFile.setName("TestFile-subchannel-" + uniqueNamePostfix + ".txt");
			localizedFile.setChannelInfo(getSubChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);
			break;
		case BOTH:
			localizedFile = file.copy();

			localizedFile.setName("TestFile-channel-" + uniqueNamePostfix + ".txt");
			localizedFile.setChannelInfo(getChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);

			localizedFile = file.copy();

			localizedFile.setName("TestFile-subchannel-" + uniqueNamePostfix + ".txt");
			localizedFile.setChannelInfo(getSubChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);
			break;
		}
		// The master file is always returned, so the file URL and overview entries reference the
		// master object.
		return file;
	}

	/**
	 * Create the dependency page and (depending on settings) all other localizations in the channels. Prefix of the page name tells, in
	 * which object this page was localized.
	 * 
	 * @param parentFolder
	 * @param uniqueNamePostfix
	 * @return
	 * @throws Exception
	 */
	private Page createPageDependency(Folder parentFolder, String uniqueNamePostfix) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Template template = t.createObject(Template.class);

		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-master-" + uniqueNamePostfix);

		template.setSource("Test template for dependency page");
		template.save();
		t.commit(false);

		Page page = t.createObject(Page.class);

		page.setName("TestPage-master-" + uniqueNamePostfix);
		// The filename is derived from the name, e.g. "TestPage-master-DependencyPage.html", and
		// appears in the rendered page URL.
		page.setFilename(page.getName() + ".html");

		page.setTemplateId(template.getId(), false);
		page.setFolderId(parentFolder.getId());

		page.getChannelSetId();

		page.save();
		page.publish();
		t.commit(false);

		Page localizedPage = null;

		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			localizedPage = page.copy();

			localizedPage.setName("TestPage-channel-" + uniqueNamePostfix);
			// Each localized copy gets its own filename, so the URL in that node differs, e.g.
			// "TestPage-channel-DependencyPage.html".
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);
			break;
		case SUBCHANNEL:
			localizedPage = page.copy();

			localizedPage.setName("TestPage-subchannel-" + uniqueNamePostfix);
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getSubChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);
			break;
		case BOTH:
			localizedPage = page.copy();

			localizedPage.setName("TestPage-channel-" + uniqueNamePostfix);
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);

			localizedPage = page.copy();

			localizedPage.setName("TestPage-subchannel-" + uniqueNamePostfix);
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getSubChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);
			break;
		}

		// The master page is always returned, so page URLs and overview entries reference the
		// master object.
		return page;
	}
}
