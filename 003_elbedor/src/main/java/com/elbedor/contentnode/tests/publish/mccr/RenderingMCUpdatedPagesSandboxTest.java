package com.elbedor.contentnode.tests.publish.mccr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.ImageFile;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Overview;
import com.elbedor.contentnode.object.OverviewEntry;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.Tag;
import com.elbedor.contentnode.object.TagContainer;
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
import com.elbedor.contentnode.tests.sandbox.AbstractGCNDBSandboxTest;
import com.elbedor.contentnode.testutils.LicenseHelper;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.lib.datasource.mccr.MCCRDatasource;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.testutils.GenericTestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test cases create a master page within a folder, and a master template, which refer different entities.
 * For each settings we create up to three entities of the same type (Master, Channel, SubChannel), and loop through these settings:
 * <li>pageSettings the page that should be published can be Master or Channel</li>
 * <li>dependencySettings defining wether the page depends on a page, a template, a file, an image, a folder, Page Tag, Template Tag</li>
 * <li>dependencyLocalizationSetting defining wether the dependency object has local object on Channel, SubChannel, or both</li>
 * <li>updateInMaster Wether after publishing, the dependency object is modified in Master, or the most specific local object</li>
 */
@RunWith(value = Parameterized.class)
public class RenderingMCUpdatedPagesSandboxTest extends AbstractGCNDBSandboxTest {

	/**
	 * Pre-created construct id for HtmllongPartType
	 */
	public static int HTMLLONG_CONSTRUCT_ID = 1;

	/**
	 * Pre-created construct id for FileURLPartType
	 */
	public static int FILEURL_CONSTRUCT_ID = 11;

	/**
	 * Pre-created construct id for PageURLPartType
	 */
	public static int PAGEURL_CONSTRUCT_ID = 9;

	/**
	 * Pre-created construct id for OverviewPartType
	 */
	public static int OVERVIEW_CONSTRUCT_ID = 5;

	/**
	 * Construct id for counter
	 */
	public static int RENDER_CONSTRUCT_ID = 18;

	/**
	 * Construct id for dependency page name
	 */
	public static int DEPENDENCY_CONSTRUCT_ID = 19;

	/**
	 * Construct id for PageTag
	 */
	public static int PAGE_TAG_CONSTRUCT_ID = 13;

	/**
	 * Construct id for TemplateTag
	 */
	public static int TEMPLATE_TAG_CONSTRUCT_ID = 14;

	/** overview tag name */
	public static final String OVERVIEW_TAGNAME = "overview";

	/** part of the "overview" tag, of type Overview */
	public static final String OVERVIEW_PARTNAME = "ds";

	/**
	 * Settings for creating the page, either in the master or in the channel
	 */
	private final PageCreationSettings pageCreationSettings;
	
	/**
	 * Settings for dependency objects (page/file/image/folder/template)
	 */
	private final DependencySettings dependencySettings;
	
	/**
	 * Settings for where to localize the dependency object (Channel, SubChannel, both)
	 */
	private final DependencyLocalizationSettings dependencyLocalizationSettings;
	
	/**
	 * Whether the dependency object is updated in the master or in the localized channel
	 */
	private final boolean updateInMaster;

	/**
	 * Id of the object overview refers to
	 */
	private Object overviewReferenceObjectId;

	/**
	 * CR data basepath used for testing.
	 */
	public static final String CR_BASE_PATH = "/tmp/elbedor/CR/";

	/**
	 * The multi-channelling CR datasource.
	 */
	protected MCCRDatasource datasource;

	/**
	 * The master node, the channel and the sub channel
	 */
	protected Node master, channel, subChannel;

	/**
	 * Part type id of the rendering counter part type
	 */
	private static int PART_TYPE_ID = 22334;

	/**
	 * Test parameters: all combinations of the settings
	 * @return test parameters
	 */
	@Parameterized.Parameters(name = "{index}: pageCreationSettings {0}, dependencySettings {1}, dependencyLocalizationSettings {2}, updateInMaster {3}")
	public static Collection<Object[]> data() {
		return getTestParameters();
	}

	/**
	 * This method is called once. Note that this is executed before the class is instantiated. So here we can initialize what we
	 * need even before the parameters are injected.
	 * @throws Exception
	 */
	@BeforeClass
	public static void setUpOnceLocal() throws Exception {
		// This runs before parameters are injected, so only static setup fits here.
		// Multichannelling has to be enabled before setUp creates the channels.
		setUpOnce();
		LicenseHelper.init();
		Properties contextProperties = getContextProperties();
		contextProperties.put("contentnode.db.settings.login", "node");
		contextProperties.put("contentnode.feature.multichannelling", "true");
		// The driver class setting is an array with the keys mysql and hsql. Each key gets its own
		// driver class entry below.
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass", "__GTX__ARRAY__ mysql,hsql");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.mysql", "com.mysql.jdbc.Driver");
		contextProperties.setProperty("contentnode.global.config.contentrepository_driverclass.hsql", "org.hsqldb.jdbcDriver");

	}

	/**
	 * Creates all combinations of the test settings
	 * @return test parameters
	 */
	static Collection<Object[]> getTestParameters() {
		// This builds the full cross product: 2 page settings × 9 dependency types × 3
		// localization settings × 2 update flags = 108 parameter sets. Each set gets fresh nodes
		// from setUp.
		Collection<Object[]> testData = new Vector<Object[]>();
		for (PageCreationSettings creationSetting : PageCreationSettings.values()) {
			for (DependencySettings dependency: DependencySettings.values()) {
				for (DependencyLocalizationSettings localizationSetting: DependencyLocalizationSettings.values()) {
					for (Boolean updateInMaster: new Boolean[] { false, true }) {
						// The element order must match the constructor parameters and the {0} to
						// {3} placeholders in the test name pattern.
						testData.add(new Object[] { creationSetting, dependency, localizationSetting, updateInMaster });
					}
				}
			}
		}
		return testData;
	}

	/**
	 * This builds the multichannelling datasource for the CR test database and stores it in the
	 * datasource field. The returned map is the datasource property set, which also holds the
	 * handle settings.
	 */
	private Map<String, String> createDatasource() throws Exception {
		Map<String, String> handleProperties = getCRTestDatabase().getSettingsMap();
		// The type is added before the copy, so both maps carry it.
		handleProperties.put("type", "jdbc");
		Map<String, String> dsProperties = new HashMap<String, String>(handleProperties);

		dsProperties.put("autorepair2", "true");
		dsProperties.put("sanitycheck2", "true");
		dsProperties.put("multichannelling", "true");
		// This is the same directory as the CR basepath set in createNode, so filesystem
		// attributes written by publishing are found when reading.
		dsProperties.put("attribute.path", getBasePath());

		// create the multi channelling datasource instance
		datasource = (MCCRDatasource) PortalConnectorFactory.createMultichannellingDatasource(handleProperties, dsProperties);
		assertNotNull("The datasource with properties {" + handleProperties + "} coult not be created.", datasource);
		return dsProperties;
	}

	/**
	 * Creates a new CN MASTER node with a CR and some tagmap entries.
	 * @param hostName The hostname of the node
	 * @param name The name of the root folder and the CR
	 * @param instantPublishing Whether instant publishing is enabled for the CR
	 * @return The newly created node
	 * @throws Exception
	 */
	public Node createNode(String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create the node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		node.save();
		// The node is committed before the tagmap entries and the CR are created. It is saved
		// again further down, once the CR id exists.
		t.commit(false);

		// Only the "content" attribute is read back by the assertions. The other entries fill
		// "binarycontent" and the "name" attributes from page.name, file.name and folder.name.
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

		// Building the datasource here also assigns the datasource field. Only master nodes call
		// this, so channels get no CR of their own. Their content is read from this CR by
		// switching the datasource channel.
		Map<String, String> handleProperties = createDatasource();

		// create the content repository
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

		// assign the cr to the node
		node.setPublishContentmap(true);
		// The CR id is assigned after cr.save, so the node refers to the stored repository.
		node.setContentrepositoryId(cr.getId());
		node.save();
		t.commit(false);

		// This writes the connection data of the test CR database straight into the CR row, so the
		// publish run writes into the same database the datasource reads. The map passed in is the
		// datasource property map, a copy of the handle settings that still carries url, username
		// and passwd.
		DBUtils
				.executeUpdate("UPDATE contentrepository SET dbtype = ?, url = ?, username = ?, password = ? WHERE id = ?", new Object[] {
						"mysql", handleProperties.get("url"), handleProperties.get("username"), handleProperties.get("passwd"),
						cr.getId() });
		return t.getObject(Node.class, node.getId());
	}

	/**
	 * This creates a channel below the given node, with no CR of its own. Its content is read
	 * through the master's datasource with the channel set.
	 */
	public Node createChannel(Node master, String hostName, String name, boolean instantPublishing) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create the node
		Node node = t.createObject(Node.class);
		node.setHostname(hostName);
		node.setPublishDir("/");
		node.setPublishFilesystem(true);
		node.setPublishContentmap(true);

		Folder rootFolder = t.createObject(Folder.class);
		node.setFolder(rootFolder);
		rootFolder.setName(name);
		rootFolder.setPublishDir("/");
		Folder masterRootFolder = master.getFolder();
		// Linking the root folder to the given node's root folder is what makes the new node a
		// channel. setUp passes the channel as master for the subchannel, giving the chain master,
		// channel, subchannel.
		rootFolder.setChannelMaster(masterRootFolder);
		node.save();
		t.commit(false);

		return t.getObject(Node.class, node.getId());
	}

	/**
	 * Asserts that the page rendering output corresponds to the one specified by expectedContent
	 * @param page The page that is rendered
	 * @param channel The channel in which the page is rendered
	 * @param expectedContent String output expected after MCUpdatedPage was published.
	 * @throws Exception
	 */
	public void assertPageRenderedContent(Page page, Node channel, String expectedContent) throws Exception {
		// set the channel to the channel object
		datasource.setChannel(ObjectTransformer.getInt(channel.getId(), 0));

		// The datasource channel is switched above, so this lookup returns the content published
		// for that node. 10007 is the object code that the tagmap "content" entry in createNode is
		// bound to.
		Resolvable resolvable = PortalConnectorFactory.getContentObject("10007." + page.getId(), datasource);

		// The content is null-checked first, so a missing attribute fails with its own message
		// instead of as an unequal comparison.
		String resolvableAttr = ObjectTransformer.getString(resolvable.get("content"), null);
		assertNotNull("Attribute content of master object should not be null.", resolvableAttr);
		assertEquals("Rendering content is not as expected", expectedContent, resolvableAttr);
	}

	/**
	 * The CR base directory is created on first use, and the test fails if it cannot be made. The
	 * same path serves as the datasource attribute path and as the CR basepath.
	 */
	public String getBasePath() {
		File diskBaseDir = new File(CR_BASE_PATH);
		if (!diskBaseDir.exists()) {
			assertTrue("Could not create directories for CR base directory", diskBaseDir.mkdirs());
		}
		return CR_BASE_PATH;
	}

	public static enum ObjectType {
		PAGE("page"),
		IMAGE("image"),
		FILE("file"),
		FOLDER("folder");

		private String shortName;

		ObjectType(String shortName) {
			this.shortName = shortName;
		}

		public String getShortName() {
			return shortName;
		}
	}

	/**
	 * The default test item is being created in one of the following ways.
	 * <li>Master: The test is created on master channel</li>
	 * <li>Channel: The test is created on channel</li>
	 */
	public enum PageCreationSettings {
		MASTER, CHANNEL
	}

	/**
	 * The dependency object is of one of the following types:
	 * <li>TEMPLATE: the page has a template dependency, i.e. the template is changed.</li>
	 * <li>PAGE_URL: the page has a reference to a page, i.e. the target page name is changed.</li>
	 * <li>FILE_URL: the page has a reference to a file, i.e. the file name is changed.</li>
	 * <li>OVERVIEW_PAGE: the page has an overview dependency on a page, i.e. the overviewed page name is changed.</li>
	 * <li>OVERVIEW_FILE: the page has an overview dependency on a file, i.e. the overviewed file name is changed.</li>
	 * <li>OVERVIEW_IMAGE: the page has an overview dependency on a image, i.e. the overviewed image name is changed.</li>
	 * <li>OVERVIEW_FOLDER: the page has an overview dependency on a folder, i.e. the overviewed folder name is changed.</li>
	 * <li>PAGE_TAG: the page has a Page Tag, i.e. the reference page is modified.</li>
	 * <li>TEMPLATE_TAG: the page has a Template Tag, i.e. the Template Tag template is modified.</li>
	 */
	public static enum DependencySettings {
		TEMPLATE, PAGE_URL, FILE_URL, OVERVIEW_PAGE, OVERVIEW_FILE, OVERVIEW_IMAGE, OVERVIEW_FOLDER, PAGE_TAG, TEMPLATE_TAG
	}

	/**
	 *The dependency object is localized to the following channels:
	 * <li>CHANNEL: dependency object has only local object in channel</li>
	 * <li>SUBCHANNEL: dependency object has only local object in subchannel</li>
	 * <li>BOTH: dependency object has local objects in channel and subchannel</li>
	 */
	public enum DependencyLocalizationSettings {
		CHANNEL, SUBCHANNEL, BOTH
	}

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();

		// Disable instant publishing
		final boolean INSTANT_PUBLISH_DISABLED = false;

		// The log is cleared and publishing is switched off on every node already in the database.
		// This runs before setUp creates its nodes, so it only touches pre-existing ones, and the
		// publish runs then cover just the nodes made for this test.
		getDBSQLUtils().executeQueryManipulation("DELETE FROM logcmd");
		getDBSQLUtils().executeQueryManipulation("UPDATE node SET disable_publish = 1, publish_fs = 0, publish_contentmap = 0");

		String selectSql = "SELECT * FROM type WHERE id = " + PART_TYPE_ID;
		ResultSet res = getDBSQLUtils().executeQuery(selectSql);
		// The rendering counter part type is registered under PART_TYPE_ID only if the row is
		// missing, so repeated setUp calls across parameter sets do not insert the same id twice.
		if (!res.next()) {
			StringBuilder sql = new StringBuilder("INSERT INTO type (id, name, description, auto, javaclass) VALUES (");
			sql.append(PART_TYPE_ID).append(", 'RenderingCounter', '', 0, '").append(RenderingCounterPartType.class.getName());
			sql.append("')");
			getDBSQLUtils().executeQueryInsert(sql.toString());
		}

		// Initialize all objects at Master
		master = createNode("masterNode", "masterNode", INSTANT_PUBLISH_DISABLED);
		// Channel
		channel = createChannel(master, "channelNode", "channelNode", INSTANT_PUBLISH_DISABLED);
		// SubChannel
		subChannel = createChannel(channel, "subChannelNode", "subChannelNode", INSTANT_PUBLISH_DISABLED);
	}

	@Override
	@After
	public void tearDown() throws Exception {
		super.tearDown();

		// Each test builds a new datasource in createNode, so the connector factory is shut down
		// here. The static rendering counter is also reset so counts do not carry over into the
		// next parameter set.
		PortalConnectorFactory.destroy();

		// Reset rendering counter
		RenderingCounterPartType.resetRenderingCounter();
	}

	/**
	 * This opens a transaction for the run and fails the test unless the publish reports return
	 * code 0.
	 */
	public void runPublishProcess() throws Exception {
		context.startTransaction();
		assertEquals("Check publish status", 0L, context.publish(false).getReturnCode());
	}

	/**
	 * @param pageCreationSettings
	 * @param dependencySettings
	 * @param dependencyLocalizationSettings
	 * @param updateInMaster
	 */
	public RenderingMCUpdatedPagesSandboxTest(PageCreationSettings pageCreationSettings, DependencySettings dependencySettings,
			DependencyLocalizationSettings dependencyLocalizationSettings, boolean updateInMaster) {
		this.pageCreationSettings = pageCreationSettings;
		this.dependencyLocalizationSettings = dependencyLocalizationSettings;
		this.dependencySettings = dependencySettings;
		this.updateInMaster = updateInMaster;
	}

	@Test
	public void testRenderInheritedPage() throws Exception {
		// The flow is: create the template and the page together with the dependency and its
		// localized copies, publish, edit one variant, publish again, then read the content back
		// per node from the CR.
		Template template = createTemplate();

		Page page = createPage(template.getId());

		// First Publish process
		runPublishProcess();

		// Wait 1 sec before the next publish process
		Thread.sleep(1000);

		// The edits below use the current transaction, so a new one is opened after the first
		// publish run.
		context.startTransaction();

		// Only one variant of the dependency is edited. The counter is reset after this, so the
		// second run's output reflects only that run's renderings.
		updateDependency(page, template);

		// reset rendering counter for next publishing process
		RenderingCounterPartType.resetRenderingCounter();

		// run publishing process
		runPublishProcess();

		// Check whether the dependency objects are changed
		assertRenderingOutput(page);
	}

	/**
	 * Asserts the publishing output according to expected output.
	 * @param page The page that shall be rendered
	 * @throws Exception
	 */
	private void assertRenderingOutput(Page page) throws Exception {
		// All expected outputs follow one rule. Each node shows its own local variant if it has
		// one, otherwise the variant of its parent. The "updated" text appears only on nodes whose
		// nearest variant is the edited one. The master is checked only when the page was created
		// there.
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
		default:
			break;
		}
	}

	/**
	 * Asserts the rendering output for Overview Dependency
	 * @param page
	 * @throws Exception
	 */
	private void assertOverviewRenderingOutput(Page page) throws Exception {
		// Check whether the dependency objects are changed
		switch (dependencySettings) {
		case OVERVIEW_PAGE:
			// page in master
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				if (updateInMaster) {
					assertPageRenderedContent(page, getMaster(),
						"RenderingCounterPartType, TestPage-master Updated-Overview-Referenced-Page");
				} else {
					assertPageRenderedContent(page, getMaster(),
						"RenderingCounterPartType, TestPage-master TestPage-master-Overview");
				}
			}
			switch(dependencyLocalizationSettings) {
			case CHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestPage-channel-Overview TestPage-master");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestPage-channel-Overview TestPage-master");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestPage-master Updated-Overview-Referenced-Page");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestPage-master Updated-Overview-Referenced-Page");
				}
				break;
			case SUBCHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestPage-master Updated-Overview-Referenced-Page");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestPage-master TestPage-subchannel-Overview");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestPage-master TestPage-master-Overview");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestPage-master Updated-Overview-Referenced-Page");
				}
				break;
			case BOTH:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestPage-channel-Overview TestPage-master");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestPage-master TestPage-subchannel-Overview");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestPage-master Updated-Overview-Referenced-Page");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestPage-master TestPage-subchannel-Overview");
				}
				break;
			default:
				break;
			}
			break;
		case OVERVIEW_FILE:
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				if (updateInMaster) {
					assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Updated-Overview-Referenced-File.txt");
				} else {
					assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, TestFile-master-Overview.txt");
				}
			}
			switch( dependencyLocalizationSettings) {
			case CHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFile-channel-Overview.txt");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFile-channel-Overview.txt");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-File.txt");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-File.txt");
				}
				break;
			case SUBCHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-File.txt");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFile-subchannel-Overview.txt");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFile-master-Overview.txt");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-File.txt");
				}
				break;
			case BOTH:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFile-channel-Overview.txt");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFile-subchannel-Overview.txt");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-File.txt");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFile-subchannel-Overview.txt");
				}
				break;
			default:
				break;
			}
			break;
		case OVERVIEW_IMAGE:
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				if (updateInMaster) {
					assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Updated-Overview-Referenced-Image.jpg");
				} else {
					assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, TestImageFile-master-Overview.jpg");
				}
			}
			switch( dependencyLocalizationSettings) {
			case CHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestImageFile-channel-Overview.jpg");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestImageFile-channel-Overview.jpg");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Image.jpg");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Image.jpg");
				}
				break;
			case SUBCHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Image.jpg");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestImageFile-subchannel-Overview.jpg");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestImageFile-master-Overview.jpg");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Image.jpg");
				}
				break;
			case BOTH:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestImageFile-channel-Overview.jpg");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestImageFile-subchannel-Overview.jpg");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Image.jpg");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestImageFile-subchannel-Overview.jpg");
				}
				break;
			}
			break;
		case OVERVIEW_FOLDER:
			if (pageCreationSettings == PageCreationSettings.MASTER) {
				if (updateInMaster) {
					assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Updated-Overview-Referenced-Folder");
				} else {
					assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, TestFolder-master-Overview");
				}
			}
			switch( dependencyLocalizationSettings) {
			case CHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFolder-channel-Overview");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFolder-channel-Overview");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Folder");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Folder");
				}
				break;
			case SUBCHANNEL:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Folder");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFolder-subchannel-Overview");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFolder-master-Overview");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Folder");
				}
				break;
			case BOTH:
				if (updateInMaster) {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, TestFolder-channel-Overview");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFolder-subchannel-Overview");
				} else {
					assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated-Overview-Referenced-Folder");
					assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, TestFolder-subchannel-Overview");
				}
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Asserts the rendering output for template Dependency
	 * @param page
	 * @throws Exception
	 */
	private void assertTemplateRenderingOutput(Page page) throws Exception {
		// The master is checked only for pages created there. Channel pages are checked in the
		// channel and the subchannel only.
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			if (updateInMaster) {
				assertPageRenderedContent(page, getMaster(), "TestTemplate-updated: RenderingCounterPartType");
			} else {
				assertPageRenderedContent(page, getMaster(), "TestTemplate-master: RenderingCounterPartType");
			}
		}
		switch(dependencyLocalizationSettings) {
		case CHANNEL:
			// The channel copy hides the master edit in the channel, and the subchannel inherits
			// it from the channel.
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "TestTemplate-channel: RenderingCounterPartType");
				assertPageRenderedContent(page, getSubChannel(), "TestTemplate-channel: RenderingCounterPartType");
			} else {
				assertPageRenderedContent(page, getChannel(), "TestTemplate-updated: RenderingCounterPartType");
				assertPageRenderedContent(page, getSubChannel(), "TestTemplate-updated: RenderingCounterPartType");
			}
			break;
		case SUBCHANNEL:
			if (updateInMaster) {
				// Only the subchannel has a copy, so the channel inherits the master edit.
				assertPageRenderedContent(page, getChannel(), "TestTemplate-updated: RenderingCounterPartType");
				assertPageRenderedContent(page, getSubChannel(), "TestTemplate-subchannel: RenderingCounterPartType");
			} else {
				// The edit went to the subchannel copy, while the channel still inherits the
				// unchanged master.
				assertPageRenderedContent(page, getChannel(), "TestTemplate-master: RenderingCounterPartType");
				assertPageRenderedContent(page, getSubChannel(), "TestTemplate-updated: RenderingCounterPartType");
			}
			break;
		case BOTH:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "TestTemplate-channel: RenderingCounterPartType");
				assertPageRenderedContent(page, getSubChannel(), "TestTemplate-subchannel: RenderingCounterPartType");
			} else {
				assertPageRenderedContent(page, getChannel(), "TestTemplate-updated: RenderingCounterPartType");
				assertPageRenderedContent(page, getSubChannel(), "TestTemplate-subchannel: RenderingCounterPartType");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asserts the rendering output for Template Tag Dependency
	 * @param page
	 * @throws Exception
	 */
	private void assertTemplateTagRenderingOutput(Page page) throws Exception {
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			if (updateInMaster) {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Updated content");
			} else {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Master content");
			}
		}
		switch( dependencyLocalizationSettings) {
		case CHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Channel content");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated content");
			}
			break;
		case SUBCHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Master content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated content");
			}
			break;
		case BOTH:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asserts the rendering output for page Tag Dependency
	 * @param page
	 * @throws Exception
	 */
	private void assertPageTagRenderingOutput(Page page) throws Exception {
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			if (updateInMaster) {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Updated content");
			} else {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, Master content");
			}
		}
		switch( dependencyLocalizationSettings) {
		case CHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Channel content");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated content");
			}
			break;
		case SUBCHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Master content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, Updated content");
			}
			break;
		case BOTH:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Channel content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, Updated content");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, SubChannel content");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asserts the rendering output for fileUrl dependency
	 * @param page
	 * @throws Exception
	 */
	private void assertFileUrlRenderingOutput(Page page) throws Exception {
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			if (updateInMaster) {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, //Updated-Dependency-File-Name.txt");
			} else {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, //TestFile-master-DependencyFile.txt");
			}
		}
		switch( dependencyLocalizationSettings) {
		case CHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //TestFile-channel-DependencyFile.txt");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestFile-channel-DependencyFile.txt");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //Updated-Dependency-File-Name.txt");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //Updated-Dependency-File-Name.txt");
			}
			break;
		case SUBCHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //Updated-Dependency-File-Name.txt");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestFile-subchannel-DependencyFile.txt");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //TestFile-master-DependencyFile.txt");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //Updated-Dependency-File-Name.txt");
			}
			break;
		case BOTH:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //TestFile-channel-DependencyFile.txt");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestFile-subchannel-DependencyFile.txt");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //Updated-Dependency-File-Name.txt");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestFile-subchannel-DependencyFile.txt");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asserts the rendering output for pageUrl dependency
	 * @param page
	 * @throws Exception
	 */
	private void assertPageUrlRenderingOutput(Page page) throws Exception {
		// Page
		if (pageCreationSettings == PageCreationSettings.MASTER) {
			// Check the master
			if (updateInMaster) {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, //Updated-Dependency-Page-Name.html");
			} else {
				assertPageRenderedContent(page, getMaster(), "RenderingCounterPartType, //TestPage-master-DependencyPage.html");
			}
		}
		switch( dependencyLocalizationSettings) {
		case CHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //TestPage-channel-DependencyPage.html");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestPage-channel-DependencyPage.html");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //Updated-Dependency-Page-Name.html");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //Updated-Dependency-Page-Name.html");
			}
			break;
		case SUBCHANNEL:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //Updated-Dependency-Page-Name.html");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestPage-subchannel-DependencyPage.html");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //TestPage-master-DependencyPage.html");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //Updated-Dependency-Page-Name.html");
			}
			break;
		case BOTH:
			if (updateInMaster) {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //TestPage-channel-DependencyPage.html");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestPage-subchannel-DependencyPage.html");
			} else {
				assertPageRenderedContent(page, getChannel(), "RenderingCounterPartType, //Updated-Dependency-Page-Name.html");
				assertPageRenderedContent(page, getSubChannel(), "RenderingCounterPartType, //TestPage-subchannel-DependencyPage.html");
			}
			break;
		default:
			break;
		}
	}


	/**
	 * After publishing, updates the dependency object with the respective settings.
	 * @param page
	 * @param template
	 * @throws Exception
	 */
	private void updateDependency(Page page, Template template) throws Exception {
		Node updateNode = null;
		if (updateInMaster) {
			updateNode = getMaster();
		} else {
			// When the update does not go to the master, it goes to the nearest local copy below
			// the master. For BOTH that is the channel copy, so the subchannel copy stays
			// untouched and the subchannel keeps its own content in the assertions.
			switch(dependencyLocalizationSettings) {
			case CHANNEL:
			case BOTH:
				updateNode = getChannel();
				break;
			case SUBCHANNEL:
				updateNode = getSubChannel();
				break;
			default:
				break;
			}
		}
		// This can be null only if a localization setting has no case in the switch above. The
		// assertion stops the test before any edit is made.
		assertNotNull("updateNode should be initialized", updateNode);
		switch(dependencySettings) {
		case FILE_URL:
			updateFileUrlDependency(page, updateNode);
			break;
		case PAGE_URL:
			updatePageUrlDependency(page, updateNode);
			break;
		case PAGE_TAG:
			updatePageTagDependency(page, updateNode);
			break;
		case TEMPLATE_TAG:
			updateTemplateTagDependency(page, updateNode);
			break;
		case TEMPLATE:
			updateTemplateDependency(template, updateNode);
			break;
		case OVERVIEW_PAGE:
		case OVERVIEW_FILE:
		case OVERVIEW_IMAGE:
		case OVERVIEW_FOLDER:
			updateOverviewDependency(page, updateNode);
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the template dependency relation
	 * @param targetTemplate The template that should be changed
	 * @param node The node to which the template belongs
	 * @throws Exception
	 */
	private void updateTemplateDependency(Template targetTemplate, Node node) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		// This selects the chosen node's template variant. If that node has a local copy, only the
		// copy gets the new source and the other nodes keep theirs.
		t.setChannel(node.getId());
		Template template = t.getObject(Template.class, targetTemplate.getId(), true);
		
		template.setName("Updated-Page-Template");
		// Nodes that use the edited variant render "TestTemplate-updated:
		// RenderingCounterPartType".
		template.setSource("TestTemplate-updated: <node htmllong>");

		// reset local channel
		t.resetChannel();

		template.save();
		t.commit(false);
	}

	/**
	 * Updates the PageUrl dependency
	 * @param targetPage The page that has to be rendered
	 * @param node The node in which the dependency page is updated
	 * @throws Exception
	 */
	private void updatePageUrlDependency(Page targetPage, Node node) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.getObject(Page.class, targetPage.getId());

		// get the tag with page url dependency
		ContentTag contentTag = page.getContentTag("pageurl");
		Value pageValue = contentTag.getValues().get(0);
		PartType pagePartType = pageValue.getPartType();

		// Update dependency page name
		if (pagePartType instanceof PageURLPartType) {
			// The target is read back from the stored tag, so this is always the master page's id.
			// The node's variant is picked only afterwards, by switching the channel.
			Object dependencyPageId = ((PageURLPartType) pagePartType).getTargetPage().getId();

			// Setting the channel makes the lookup below return the variant of the dependency page
			// that belongs to that node. Every node chosen by updateDependency holds a variant of
			// its own: either the master itself or a local copy made during setup.
			t.setChannel(node.getId());
			Page dependencyPage = t.getObject(Page.class, dependencyPageId, true);
			dependencyPage.setName("Updated-Dependency-Page-Name");
			// The filename is rebuilt from the new name because the page URL renders the filename.
			// After the update the tag outputs "//Updated-Dependency-Page-Name.html" on every node
			// that sees this variant.
			dependencyPage.setFilename(dependencyPage.getName() + ".html");
			
			// reset local channel
			t.resetChannel();

			// Save and publish act on the variant loaded above, even though the channel was reset
			// first. The expected output in assertPageUrlRenderingOutput depends on the edit
			// landing in exactly that variant and in no other.
			dependencyPage.save();
			dependencyPage.publish();
			t.commit(false);
		} else {
			fail("parttype should be a PageURLPartType");
		}
	}
	
	/**
	 * Updates the FileUrl dependency
	 * @param targetPage The page that has to be rendered
	 * @param node The node in which the dependency file is updated
	 * @throws Exception
	 */
	private void updateFileUrlDependency(Page targetPage, Node node) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.getObject(Page.class, targetPage.getId());

		// get the tag with file url dependency
		ContentTag contentTag = page.getContentTag("file");
		Value pageValue = contentTag.getValues().get(0);
		PartType filePartType = pageValue.getPartType();

		// Update dependency file name
		if (filePartType instanceof FileURLPartType) {
			Object dependencyFileId = ((FileURLPartType) filePartType).getTargetFile().getId();
			
			t.setChannel(node.getId());
			com.elbedor.contentnode.object.File dependencyFile = t.getObject(com.elbedor.contentnode.object.File.class, dependencyFileId, true);
			// File URLs render this name, for example "//Updated-Dependency-File-Name.txt". Unlike
			// the pages, the file is saved without a publish call.
			dependencyFile.setName("Updated-Dependency-File-Name.txt");
			
			// reset local channel
			t.resetChannel();

			dependencyFile.save();
			t.commit(false);
		} else {
			fail("parttype should be a FileURLPartType");
		}
	}
	/**
	 * Updates the PageTag dependency
	 * @param targetPage The page that has to be rendered
	 * @param node The node in which the reference page is updated
	 * @throws Exception
	 */
	private void updatePageTagDependency(Page targetPage, Node node) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.getObject(Page.class, targetPage.getId());

		// get the tag with page tag dependency
		ContentTag contentTag = page.getContentTag("pagetag");
		Value pageValue = contentTag.getValues().get(0);
		PartType partType = pageValue.getPartType();

		// update the dependency page
		if (partType instanceof PageTagPartType) {
			Object referencePageId = ((PageTagPartType) partType).getPageId();
			t.setChannel(node.getId());
			Page referencePage = t.getObject(Page.class, referencePageId, true);
			ContentTag referenceTag = referencePage.getContentTag("htmllong1");
			referenceTag.setEnabled(true);
			// The page tag output becomes "RenderingCounterPartType, Updated content" on nodes
			// whose nearest reference page variant is this one.
			referenceTag.getValues().get(0).setValueText("Updated content");

			// reset local channel
			t.resetChannel();

			referencePage.save();
			referencePage.publish();
			t.commit(false);
		} else {
			fail("parttype should be a PageTagPartType");
		}
	}

	/**
	 * Updates the TemplateTag dependency
	 * @param targetPage The page that has to be rendered
	 * @param node The node to which the depednent template belongs
	 * @throws Exception
	 */
	private void updateTemplateTagDependency(Page targetPage, Node node) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();
		Page page = t.getObject(Page.class, targetPage.getId());

		// get the tag with template tag dependency
		ContentTag contentTag = page.getContentTag("templatetag");
		Value pageValue = contentTag.getValues().get(0);
		PartType partType = pageValue.getPartType();

		// update the dependency template
		if (partType instanceof TemplateTagPartType) {
			TagContainer tagContainer = ((TemplateTagPartType) partType).getTagContainer();
			// Only a template container is handled. Any other container kind fails the test.
			if (tagContainer instanceof Template) {
				Object templateId = ((Template) tagContainer).getId();
				t.setChannel(node.getId());
				Template referenceTemplate = t.getObject(Template.class, templateId, true);
				TemplateTag tag = referenceTemplate.getTemplateTag("htmllong");
				tag.setEnabled(true);
				tag.getValues().get(0).setValueText("Updated content");

				// reset local channel
				t.resetChannel();

				referenceTemplate.save();
				t.commit(false);
			} else {
				fail("tagContainer should be a Template");
			}
		} else {
			fail("parttype should be a PageTagPartType");
		}
	}

	/**
	 * Updates the overview dependency
	 * @param targetPage The page that has to be rendered
	 * @param node The node in which the referenced object is updated
	 * @throws Exception
	 */
	private void updateOverviewDependency(Page targetPage, Node node) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// Unlike the other update methods, the channel stays set through save and publish here. It
		// is reset only just before the commit.
		t.setChannel(node.getId());
		// update referenced object
		switch(dependencySettings) {
		case OVERVIEW_PAGE:
			// overviewReferenceObjectId holds the master object's id, stored during
			// setupOverviewDependency. With the channel set, the same id loads the variant that
			// belongs to the chosen node.
			Page referencedPage = t.getObject(Page.class, overviewReferenceObjectId, true);
			referencedPage.setName("Updated-Overview-Referenced-Page");
			referencedPage.save();
			referencedPage.publish();
			break;
		case OVERVIEW_FILE:
			com.elbedor.contentnode.object.File referencedFile = t.getObject(com.elbedor.contentnode.object.File.class, overviewReferenceObjectId, true);
			referencedFile.setName("Updated-Overview-Referenced-File.txt");
			referencedFile.save();
			break;
		case OVERVIEW_IMAGE:
			ImageFile referencedImage = t.getObject(ImageFile.class, overviewReferenceObjectId, true);
			referencedImage.setName("Updated-Overview-Referenced-Image.jpg");
			referencedImage.save();
			break;
		case OVERVIEW_FOLDER:
			Folder referencedFolder = t.getObject(Folder.class, overviewReferenceObjectId, true);
			referencedFolder.setName("Updated-Overview-Referenced-Folder");
			referencedFolder.save();
			break;
		default:
			break;
		}
		t.resetChannel();
		t.commit(false);
	}

	/**
	 * Creates a template with tag htmllong, which has to be rendered by a page
	 * @return the created template
	 * @throws Exception
	 */
	private com.elbedor.contentnode.object.Template createTemplate() throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create the template in the master node
		Template template = t.createObject(Template.class);
		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-master");
		// create htmllong template tag to render dependency page name
		Map<String, TemplateTag> templateTags = template.getTemplateTags();
		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(1);
		tag.setEnabled(true);
		tag.setName("htmllong");
		tag.setPublic(true);
		templateTags.put(tag.getName(), tag);

		// Differentiate between template update and dependency update cases
		if (dependencySettings == DependencySettings.OVERVIEW_PAGE ||
				dependencySettings == DependencySettings.OVERVIEW_FILE ||
				dependencySettings == DependencySettings.OVERVIEW_IMAGE ||
				dependencySettings == DependencySettings.OVERVIEW_FOLDER) {
			// The template renders htmllong, a literal comma, then the overview. With a file entry
			// the output is "RenderingCounterPartType" + "," + "
			// Updated-Overview-Referenced-File.txt". The space comes from the leading space in the
			// overview value text.
			template.setSource("<node htmllong>,<node overview>");
			tag = t.createObject(TemplateTag.class);
			tag.setConstructId(OVERVIEW_CONSTRUCT_ID);
			tag.setEnabled(true);
			// This tag must be named "overview", because setupOverviewDependency looks it up on
			// the page by OVERVIEW_TAGNAME and asserts that it exists.
			tag.setName("overview");
			tag.setPublic(true);
			templateTags.put(tag.getName(), tag);
		} else {
			if (dependencySettings == DependencySettings.TEMPLATE) {
				// The literal prefix shows which template variant rendered, for example
				// "TestTemplate-master: RenderingCounterPartType". The channel copies and the
				// update change only this prefix.
				template.setSource("TestTemplate-master: <node htmllong>");
			} else {
				template.setSource("<node htmllong>");
			}
		}
		template.save();
		t.commit(false);

		// create local templates if the template is the dependency object
		if (dependencySettings == DependencySettings.TEMPLATE) {
			// Difference the dependency locales
			Template localizedTemplate = null;
			switch(dependencyLocalizationSettings) {
			case CHANNEL:
				// Each localized copy shares the master template's channel set id and is bound to
				// one node. The page itself keeps pointing at the master template, and the node
				// decides which variant renders.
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

		return template;
	}

	/**
	 * Creates a page with template, which has to be rendered
	 * @param templateId
	 * @return the created page
	 * @throws Exception
	 */
	private Page createPage(Object templateId) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create the page with given name
		Page page = t.createObject(Page.class);
		page.setTemplateId(templateId, true);
		page.setName("TestPage-master");
		page.setFolderId(getMaster().getFolder().getId());
		// Create the page in the corresponding channel
		if (pageCreationSettings == PageCreationSettings.CHANNEL) {
			// The page is created as a channel object. For CHANNEL pages the assertion methods
			// skip the master and check only the channel and the subchannel.
			page.setChannelInfo(getChannel().getId(), null);
		}

		// Every variant starts with the counter tag, and the setup methods append their own tag.
		// For example, "<node counter>, <node pageurl>" renders as "RenderingCounterPartType,
		// //TestPage-master-DependencyPage.html". The template and overview variants append
		// nothing.
		StringBuffer htmllongTagValue = new StringBuffer("<node counter>");

		switch(dependencySettings) {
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
			// Overview variants render through the template's overview tag, so the htmllong value
			// stays "<node counter>".
			setupOverviewDependency(page);
			break;
		case TEMPLATE:
		default:
			// in all other cases, no additional stuff has to be created
			break;
		}

		// Content tag for counter
		ContentTag counterContentTag = page.getContent().addContentTag(RENDER_CONSTRUCT_ID);
		counterContentTag.setEnabled(true);
		// The tag is named "counter" to match the <node counter> reference that starts every
		// htmllong value.
		counterContentTag.setName("counter");

		// content tag that renders the dependency page
		ContentTag htmllongTag = page.getContentTag("htmllong");
		// The page's "htmllong" tag comes from the public template tag of that name in
		// createTemplate. Its first value receives the assembled tag list.
		htmllongTag.getValues().get(0).setValueText(htmllongTagValue.toString());

		// save, publish and commit the page
		page.save();
		page.publish();
		t.commit(false);
		return page;
	}

		/**
		 * Creates the dependency for page
		 * @param page The page that should be rendered
		 * @throws Exception
		 */
	private void setupPageUrlDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		// create page tag to render dependency page filename
		ContentTag pageContentTag = page.getContent().addContentTag(PAGEURL_CONSTRUCT_ID);
		pageContentTag.setEnabled(true);
		pageContentTag.setName("pageurl");

		Value pageValue = pageContentTag.getValues().get(0);
		PartType pagePartType = pageValue.getPartType();
		if (pagePartType instanceof PageURLPartType) {
			// create dependency page
			Page dependencyPage = createPageDependency(getMaster().getFolder(), "DependencyPage");
			((PageURLPartType) pagePartType).setTargetPage(dependencyPage);
		} else {
			fail("parttype should be a PageURLPartType");
		}
		htmllongTagValue.append(", <node pageurl>");
	}

	/**
	 * Creates the dependency for file
	 * @param page The page that should be rendered
	 * @throws Exception
	 */
	private void setupFileUrlDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		// create file tag to render dependency file url
		ContentTag fileContentTag = page.getContent().addContentTag(FILEURL_CONSTRUCT_ID);
		fileContentTag.setEnabled(true);
		fileContentTag.setName("file");

		Value fileValue = fileContentTag.getValues().get(0);
		PartType filePartType = fileValue.getPartType();
		if (filePartType instanceof FileURLPartType) {
			// create dependency file
			com.elbedor.contentnode.object.File dependencyFile = createFileDependency(getMaster().getFolder(), "DependencyFile");
			((FileURLPartType) filePartType).setTargetFile(dependencyFile);
		} else {
			fail("parttype should be a FileURLPartType");
		}
		htmllongTagValue.append(", <node file>");
	}

	/**
	 * Creates an overview dependency
	 * @param page The page that should be rendered
	 * @throws Exception
	 */
	private void setupOverviewDependency(Page page) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// get the overview construct
		ContentTag overviewTag = page.getContentTag(OVERVIEW_TAGNAME);
		assertNotNull("Tag does not exist", overviewTag);
		// The overview part is looked up by its keyname OVERVIEW_PARTNAME, not by its position
		// among the tag's values.
		Value overviewValue = overviewTag.getValues().getByKeyname(OVERVIEW_PARTNAME);
		PartType overviewPartType = overviewValue.getPartType();

		if (overviewPartType instanceof OverviewPartType) {
			// set the overview for the selection type 'selection' and one entry
			Overview overview = ((OverviewPartType) overviewPartType).getOverview();
			overview.setSelectionType(3);
			overview.setOrderKind(1);
			overview.setOrderWay(1);
			overview.setMaxObjects(0);
			overview.setRecursion(false);
			List<OverviewEntry> entries = overview.getOverviewEntries();
			OverviewEntry entry = null;

			// Differentiate between overview type
			switch(dependencySettings) {
			case OVERVIEW_PAGE:
				// The object type, the name tag in the value text and the created entry must all
				// be of the same kind. For the page, file and folder cases the type codes are the
				// same ones the tagmap entries in createNode use.
				overview.setObjectType(10007);
				overviewValue.setValueText(" <node page.name>");
				// create and add page overview
				Page overviewPage = createPageDependency(getMaster().getFolder(), "Overview");
				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewPage.getId());
				entries.add(entry);
				// The master object's id is kept, not a copy's. updateOverviewDependency resolves
				// each node's variant from this id.
				overviewReferenceObjectId = overviewPage.getId();
				break;
			case OVERVIEW_FILE:
				overview.setObjectType(10008);
				overviewValue.setValueText(" <node file.name>");
				// create and add file overview
				com.elbedor.contentnode.object.File overviewFile = createFileDependency(getMaster().getFolder(), "Overview");
				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewFile.getId());
				entries.add(entry);
				overviewReferenceObjectId = overviewFile.getId();
				break;
			case OVERVIEW_IMAGE:
				overview.setObjectType(10011);
				overviewValue.setValueText(" <node image.name>");
				// create and add image overview
				ImageFile overviewImage = createImageDependency(getMaster().getFolder(), "Overview");
				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewImage.getId());
				entries.add(entry);
				overviewReferenceObjectId = overviewImage.getId();
				break;
			case OVERVIEW_FOLDER:
				overview.setObjectType(10002);
				overviewValue.setValueText(" <node folder.name>");
				// create and add folder overview
				Folder overviewFolder = createFolderDependency(getMaster().getFolder(), "Overview");
				entry = t.createObject(OverviewEntry.class);
				entry.setObjectId(overviewFolder.getId());
				entries.add(entry);
				overviewReferenceObjectId = overviewFolder.getId();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets up DependencySettings.PAGE_TAG
	 * @param page
	 * @param htmllongTagValue
	 * @throws Exception
	 */
	private void setupPageTagDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create a template
		Template template = t.createObject(Template.class);
		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-PageTag");
		template.setSource("Test tamplet for page tag");
		template.save();
		t.commit(false);

		// create the reference page and publish it
		Page referencePage = t.createObject(Page.class);
		referencePage.setName("TestPage-ReferencePage-master");
		referencePage.setTemplateId(template.getId(), false);
		referencePage.setFolderId(getMaster().getFolder().getId());
		// This tag is left unnamed. The code below, updatePageTagDependency and the localized
		// copies all read it back as "htmllong1".
		ContentTag htmllongContentTag = referencePage.getContent().addContentTag(HTMLLONG_CONSTRUCT_ID);
		htmllongContentTag.setEnabled(true);
		htmllongContentTag.getValues().get(0).setValueText("Master content");
		// save, publish and commit
		referencePage.save();
		referencePage.publish();
		t.commit(false);

		// For dependency localization, create the page in corresponding locales
		Page localizedReferencePage = null;
		ContentTag contentTag = null;
		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			// Each copy shares the reference page's channel set id and gets its own text. The
			// rendered output therefore shows which variant a node used.
			localizedReferencePage = referencePage.copy();
			localizedReferencePage.setChannelInfo(getChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-channel");
			contentTag = localizedReferencePage.getContentTag("htmllong1");
			contentTag.getValues().get(0).setValueText("Channel content");
			localizedReferencePage.save();
			localizedReferencePage.publish();
			t.commit(false);
			break;

		case SUBCHANNEL:
			localizedReferencePage = referencePage.copy();
			localizedReferencePage.setChannelInfo(getSubChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-subchannel");
			contentTag = localizedReferencePage.getContentTag("htmllong1");
			contentTag.getValues().get(0).setValueText("SubChannel content");
			localizedReferencePage.save();
			localizedReferencePage.publish();
			t.commit(false);
			break;

		case BOTH:
			localizedReferencePage = referencePage.copy();
			localizedReferencePage.setChannelInfo(getChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-channel");
			contentTag = localizedReferencePage.getContentTag("htmllong1");
			contentTag.getValues().get(0).setValueText("Channel content");
			localizedReferencePage.save();
			localizedReferencePage.publish();
			t.commit(false);
			localizedReferencePage = referencePage.copy();
			localizedReferencePage.setChannelInfo(getSubChannel().getId(), referencePage.getChannelSetId());
			localizedReferencePage.setName("TestPage-ReferencePage-subchannel");
			contentTag = localizedReferencePage.getContentTag("htmllong1");
			contentTag.getValues().get(0).setValueText("SubChannel content");
			localizedReferencePage.save();
			localizedReferencePage.publish();
			t.commit(false);
			break;
		default:
			break;
		}

		// create pagetag refering the reference page's tag htmllong1
		ContentTag pageTagContentTag = page.getContent().addContentTag(PAGE_TAG_CONSTRUCT_ID);
		pageTagContentTag.setName("pagetag");
		pageTagContentTag.setEnabled(true);
		Value pageTagvalue = pageTagContentTag.getValues().get(0);
		
		// configure the part type for the page which has to be rendered
		PageTagPartType partType = (PageTagPartType)pageTagvalue.getPartType();
		// The page tag points at the master reference page and its tag. Which variant's text shows
		// up depends on the node: for example, "RenderingCounterPartType, Channel content" in a
		// channel that has a copy.
		partType.setPageTag(referencePage, referencePage.getContentTag("htmllong1"));
		htmllongTagValue.append(", <node pagetag>");
	}

	/**
	 * Sets up DependencySettings.TEMPLATE_TAG
	 * @param page
	 * @param htmllongTagValue
	 * @throws Exception
	 */
	private void setupTemplateTagDependency(Page page, StringBuffer htmllongTagValue) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create master template which has a template tag htmllong
		Template template = t.createObject(Template.class);
		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-master-PageTag");
		template.setSource("<node htmllong>");
		Map<String, TemplateTag> templateTags = template.getTemplateTags();
		TemplateTag tag = t.createObject(TemplateTag.class);
		tag.setConstructId(1);
		tag.setEnabled(true);
		tag.setName("htmllong");
		tag.setPublic(true);
		// A MASTER page shows this text through the template tag: "RenderingCounterPartType,
		// Master content".
		tag.getValues().get(0).setValueText("Master content");
		templateTags.put(tag.getName(), tag);
		template.save();
		t.commit(false);

		// For dependency localization, create the template in corresponding locales
		Template localizedTemplate = null;
		Tag templateTag = null;
		switch (dependencyLocalizationSettings) {
		case CHANNEL:
			localizedTemplate = template.copy();
			localizedTemplate.setName("TestTemplate-channel-PageTag");
			localizedTemplate.setChannelInfo(getChannel().getId(), template.getChannelSetId());
			templateTag = localizedTemplate.getTag("htmllong");
			templateTag.getValues().get(0).setValueText("Channel content");
			localizedTemplate.save();
			t.commit(false);
			break;

		case SUBCHANNEL:
			localizedTemplate = template.copy();
			localizedTemplate.setName("TestTemplate-subchannel-PageTag");
			localizedTemplate.setChannelInfo(getSubChannel().getId(), template.getChannelSetId());
			templateTag = localizedTemplate.getTag("htmllong");
			templateTag.getValues().get(0).setValueText("SubChannel content");
			localizedTemplate.save();
			t.commit(false);
			break;

		case BOTH:
			localizedTemplate = template.copy();
			localizedTemplate.setName("TestTemplate-channel-PageTag");
			localizedTemplate.setChannelInfo(getChannel().getId(), template.getChannelSetId());
			templateTag = localizedTemplate.getTag("htmllong");
			templateTag.getValues().get(0).setValueText("Channel content");
			localizedTemplate.save();
			t.commit(false);
			localizedTemplate = template.copy();
			localizedTemplate.setName("TestTemplate-subchannel-PageTag");
			localizedTemplate.setChannelInfo(getSubChannel().getId(), template.getChannelSetId());
			templateTag = localizedTemplate.getTag("htmllong");
			templateTag.getValues().get(0).setValueText("SubChannel content");
			localizedTemplate.save();
			t.commit(false);
			break;
		default:
			break;
		}

		// create template tag that renders the htmllong tag of the template
		ContentTag pageTagContentTag = page.getContent().addContentTag(TEMPLATE_TAG_CONSTRUCT_ID);
		pageTagContentTag.setName("templatetag");
		pageTagContentTag.setEnabled(true);
		Value pageTagvalue = pageTagContentTag.getValues().get(0);

		// configure the part type for the page which has to be rendered
		TemplateTagPartType partType = (TemplateTagPartType) pageTagvalue.getPartType();
		// The template tag is bound to the master template and its tag. The copies made above
		// supply "Channel content" or "SubChannel content" for their own nodes.
		partType.setTemplateTag(template, tag);
		htmllongTagValue.append(", <node templatetag>");
	}

	/**
	 * Create a folder as dependency object
	 * @param parentFolder The folder in which the child folder is located
	 * @param uniqueNamePostfix The postfix of the object that make it unique and helps distinguish different objects
	 * @return The master folder
	 */
	private Folder createFolderDependency(Folder parentFolder, String uniqueNamePostfix) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		Folder folder = t.createObject(Folder.class);
		// The name pattern TestFolder-<node>-<postfix> tells the variants apart in the assertions.
		// For example, the subchannel copy with postfix "Overview" renders as
		// "TestFolder-subchannel-Overview".
		folder.setName("TestFolder-master-"+uniqueNamePostfix);
		folder.setMotherId(parentFolder.getId());
		folder.save();
		t.commit(false);

		// For dependency localization, create the folder in corresponding locales
		Folder localizedFolder = null;
		switch(dependencyLocalizationSettings) {
		case CHANNEL:
			localizedFolder = folder.copy();
			localizedFolder.setName("TestFolder-channel-"+uniqueNamePostfix);
			localizedFolder.setChannelInfo(getChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);
			break;

		case SUBCHANNEL:
			localizedFolder = folder.copy();
			localizedFolder.setName("TestFolder-subchannel-"+uniqueNamePostfix);
			localizedFolder.setChannelInfo(getSubChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);
			break;

		case BOTH:
			// For BOTH, each copy is taken from the master folder, not from the other copy, and
			// both share the master's channel set id.
			localizedFolder = folder.copy();
			localizedFolder.setName("TestFolder-channel-"+uniqueNamePostfix);
			localizedFolder.setChannelInfo(getChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);
			localizedFolder = folder.copy();
			localizedFolder.setName("TestFolder-subchannel-"+uniqueNamePostfix);
			localizedFolder.setChannelInfo(getSubChannel().getId(), folder.getChannelSetId());
			localizedFolder.save();
			t.commit(false);
			break;
		default:
			break;
		}
		return folder;
	}

	/**
	 * Create an image as dependency object.
	 * @param parentFolder The folder in which image is located
	 * @param uniqueNamePostfix The postfix of the object that make it unique and helps distinguish different objects
	 * @return The master image
	 * @throws Exception
	 */
	private ImageFile createImageDependency(Folder parentFolder, String uniqueNamePostfix) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		ImageFile image = t.createObject(ImageFile.class);
		image.setFileStream(GenericTestUtils.getPictureResource("blume.jpg"));
		image.setName("TestImageFile-master-"+uniqueNamePostfix+".jpg");
		image.setFolderId(parentFolder.getId());
		image.save();
		t.commit(false);

		// For dependency localization, create the image in corresponding locales
		com.elbedor.contentnode.object.File localizedImage = null;
		switch(dependencyLocalizationSettings) {
		case CHANNEL:
			localizedImage = image.copy();
			localizedImage.setName("TestImageFile-channel-"+uniqueNamePostfix+".jpg");
			localizedImage.setChannelInfo(getChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);
			break;

		case SUBCHANNEL:
			localizedImage = image.copy();
			localizedImage.setName("TestImageFile-subchannel-"+uniqueNamePostfix+".jpg");
			localizedImage.setChannelInfo(getSubChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);
			break;

		case BOTH:
			localizedImage = image.copy();
			localizedImage.setName("TestImageFile-channel-"+uniqueNamePostfix+".jpg");
			localizedImage.setChannelInfo(getChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);
			localizedImage = image.copy();
			localizedImage.setName("TestImageFile-subchannel-"+uniqueNamePostfix+".jpg");
			localizedImage.setChannelInfo(getSubChannel().getId(), image.getChannelSetId());
			localizedImage.save();
			t.commit(false);
			break;
		default:
			break;
		}

		return image;
	}

	/**
	 * Create a file as dependency object.
	 * @param parentFolder The folder in which file is located
	 * @param uniqueNamePostfix The postfix of the object that make it unique and helps distinguish different objects
	 * @return The master file
	 * @throws Exception
	 */
	private com.elbedor.contentnode.object.File createFileDependency(Folder parentFolder, String uniqueNamePostfix) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		com.elbedor.contentnode.object.File file = t.createObject(com.elbedor.contentnode.object.File.class);
		// The file body is never checked. Only file names appear in the expected output.
		file.setFileStream(new ByteArrayInputStream(new String("This is the file contents").getBytes("UTF-8")));
		file.setName("TestFile-master-"+uniqueNamePostfix+".txt");
		file.setFolderId(parentFolder.getId());
		file.save();
		t.commit(false);

		// For dependency localization, create the file in corresponding locales
		com.elbedor.contentnode.object.File localizedFile = null;
		switch(dependencyLocalizationSettings) {
		case CHANNEL:
			localizedFile = file.copy();
			localizedFile.setName("TestFile-channel-"+uniqueNamePostfix+".txt");
			localizedFile.setChannelInfo(getChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);
			break;

		case SUBCHANNEL:
			localizedFile = file.copy();
			localizedFile.setName("TestFile-subchannel-"+uniqueNamePostfix+".txt");
			localizedFile.setChannelInfo(getSubChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);
			break;

		case BOTH:
			localizedFile = file.copy();
			localizedFile.setName("TestFile-channel-"+uniqueNamePostfix+".txt");
			localizedFile.setChannelInfo(getChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);
			localizedFile = file.copy();
			localizedFile.setName("TestFile-subchannel-"+uniqueNamePostfix+".txt");
			localizedFile.setChannelInfo(getSubChannel().getId(), file.getChannelSetId());
			localizedFile.save();
			t.commit(false);
			break;
		default:
			break;
		}

		return file;
	}

	/**
	 * Create a page as dependency object.
	 * @param parentFolder The folder in which page is located
	 * @param uniqueNamePostfix The postfix of the object that make it unique and helps distinguish different objects
	 * @return The master page
	 * @throws Exception
	 */
	private Page createPageDependency(Folder parentFolder, String uniqueNamePostfix) throws Exception {
		Transaction t = TransactionManager.getCurrentTransaction();

		// create template for the page
		Template template = t.createObject(Template.class);
		template.setFolderId(getMaster().getFolder().getId());
		template.setName("TestTemplate-master-"+uniqueNamePostfix);
		// Each dependency page gets its own template named after the postfix. Its source is plain
		// text, so only the page name and filename appear in the output.
		template.setSource("Test template for dependency page");
		template.save();
		t.commit(false);

		Page page = t.createObject(Page.class);
		page.setName("TestPage-master-"+uniqueNamePostfix);
		page.setTemplateId(template.getId(), false);
		page.setFolderId(parentFolder.getId());
		page.getChannelSetId();
		page.save();
		page.publish();
		t.commit(false);

		// For dependency localization, create the page in corresponding locales
		Page localizedPage = null;
		switch(dependencyLocalizationSettings) {
		case CHANNEL:
			localizedPage = page.copy();
			localizedPage.setName("TestPage-channel-"+uniqueNamePostfix);
			// Localized copies take their filename from their new name, because page URLs render
			// the filename: "//TestPage-channel-DependencyPage.html".
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);
			break;

		case SUBCHANNEL:
			localizedPage = page.copy();
			localizedPage.setName("TestPage-subchannel-"+uniqueNamePostfix);
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getSubChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);
			break;

		case BOTH:
			localizedPage = page.copy();
			localizedPage.setName("TestPage-channel-"+uniqueNamePostfix);
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);
			localizedPage = page.copy();
			localizedPage.setName("TestPage-subchannel-"+uniqueNamePostfix);
			localizedPage.setFilename(localizedPage.getName() + ".html");
			localizedPage.setChannelInfo(getSubChannel().getId(), page.getChannelSetId());
			localizedPage.save();
			localizedPage.publish();
			t.commit(false);
			break;
		default:
			break;
		}

		return page;
	}

	public Node getSubChannel() {
		return subChannel;
	}

	public Node getChannel() {
		return channel;
	}

	public Node getMaster() {
		return master;
	}
}
