package com.elbedor.contentnode.tests.contentstaging;

import static com.elbedor.contentnode.factory.Trx.consume;
import static com.elbedor.contentnode.factory.Trx.execute;
import static com.elbedor.contentnode.tests.assertj.GCNAssertions.assertThat;
import static com.elbedor.contentnode.tests.utils.Builder.create;
import static com.elbedor.contentnode.tests.utils.Builder.update;
import static com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils.assertResponseOK;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createSystemUser;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.createUserGroup;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.getLanguage;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.assertRequiredPermissions;
import static com.elbedor.contentnode.tests.utils.ContentNodeTestUtils.perm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.devtools.Synchronizer;
import com.elbedor.contentnode.etc.BiConsumer;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.etc.Supplier;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.AbstractContentObject;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Node.UrlRenderWay;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObject.GlobalId;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.TypePerms;
import com.elbedor.contentnode.rest.model.ContentRepositoryModel;
import com.elbedor.contentnode.rest.model.NodeFeature;
import com.elbedor.contentnode.rest.model.PageLanguageCode;
import com.elbedor.contentnode.rest.model.perm.PermType;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Test cases for staging individual nodes
 */
@GCNFeature(set = { Feature.CONTENT_STAGING, Feature.FORMS, Feature.MULTICHANNELLING, Feature.PUB_DIR_SEGMENT, Feature.MESH_CONTENTREPOSITORY, Feature.DEVTOOLS })
public class NodeStagingTest implements ContentStagingMethods {
	// Name of the package used by testAttribute, testUnstagedAttribute and testFeature. The
	// calling test must create it first.
	public final static String PACKAGE_NAME = "TestPackage";

	/**
	 * Object mapper
	 */
	public static ObjectMapper mapper = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);

	/**
	 * Static test environment
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Test group
	 */
	protected static UserGroup testGroup;
	
	/**
	 * Test user
	 */
	protected static SystemUser testUser;

	@BeforeClass
	public static void setupOnce() throws Exception {
		// The context's transaction is committed first, and the helpers below run in their own
		// Trx.
		testContext.getContext().getTransaction().commit();
		LicenseHelper.init();

		testGroup = Trx.supply(() -> createUserGroup("Testgroup", 2));
		testUser = Trx.supply(() -> createSystemUser("Tester", "Tester", null, "tester", "tester", Arrays.asList(testGroup)));
	}

	@Before
	public void setup() throws NodeException, IOException {
		// Runs before every test, since several tests use a package with the same PACKAGE_NAME.
		makeClean();
	}

	/**
	 * Test staging data of the node
	 * @throws NodeException
	 */
	@Test
	public void testStagedNodeData() throws NodeException {
		// create node
		Node node = create(Node.class, n -> {
			// The root folder is built without saving it on its own and is passed to the node,
			// which is saved with it by build().
			n.setFolder(create(Folder.class, f -> {
				f.setName("Staged Node");
				f.setPublishDir("/");
			}).doNotSave().build());
			n.setHostname("staged.node");
			n.setPublishDir("/");
			n.setBinaryPublishDir("/");
		}).build();

		// create content package
		createContentPackage(PACKAGE_NAME);

		// test https flag
		testBooleanAttribute("https", node, n -> n.isHttps(), (n, v) -> n.setHttps(v));

		testBooleanAttribute("pubDirSegment", node, n -> n.isPubDirSegment(), (n, v) -> n.setPubDirSegment(v));

		testBooleanAttribute("publishFilesystemFiles", node, n -> n.doPublishFilesystemFiles(), (n, v) -> n.setPublishFilesystemFiles(v));

		testBooleanAttribute("publishFilesystemPages", node, n -> n.doPublishFilesystemPages(), (n, v) -> n.setPublishFilesystemPages(v));

		testBooleanAttribute("publishContentMapFolders", node, n -> n.doPublishContentMapFolders(), (n, v) -> n.setPublishContentMapFolders(v));

		testBooleanAttribute("publishContentMapPages", node, n -> n.doPublishContentMapPages(), (n, v) -> n.setPublishContentMapPages(v));

		testBooleanAttribute("publishContentMapFiles", node, n -> n.doPublishContentMapFiles(), (n, v) -> n.setPublishContentMapFiles(v));

		testBooleanAttribute("omitPageExtension", node, n -> n.isOmitPageExtension(), (n, v) -> n.setOmitPageExtension(v));

		// The root folder's name and description are staged as part of the node.
		testAttribute("folder.name", node, n -> n.getFolder().getName(), (n, v) -> n.getFolder().setName(v), "Original Name",
				"Alternative Name");

		testAttribute("folder.description", node, n -> n.getFolder().getDescription(), (n, v) -> n.getFolder().setDescription(v),
				"Original Description", "Alternative Description");

		testAttribute("publishDir", node, n -> n.getPublishDir(), (n, v) -> n.setPublishDir(v), "/node/pub/dir", "/node/alternate/pub/dir");

		testAttribute("binaryPublishDir", node, n -> n.getBinaryPublishDir(), (n, v) -> n.setBinaryPublishDir(v), "/node/bin/pub/dir",
				"/node/bin/alternate/pub/dir");

		testAttribute("pageLanguageCode", node, n -> n.getPageLanguageCode(), (n, v) -> n.setPageLanguageCode(v), PageLanguageCode.FILENAME,
				PageLanguageCode.PATH);

		// The render way is stored as an int, so it is converted with fromValue and compared as an
		// enum.
		testAttribute("pageUrls", node, n -> Node.UrlRenderWay.fromValue(n.getUrlRenderWayPages()),
				(n, v) -> n.setUrlRenderWayPages(v.getValue()), UrlRenderWay.PORTAL, UrlRenderWay.STATIC_DYNAMIC);

		testAttribute("fileUrls", node, n -> Node.UrlRenderWay.fromValue(n.getUrlRenderWayFiles()),
				(n, v) -> n.setUrlRenderWayFiles(v.getValue()), UrlRenderWay.STATIC_WITH_DOMAIN, UrlRenderWay.STATIC_WITHOUT_DOMAIN);
	}

	/**
	 * Test that unstaged data of the node is not changed by importing
	 * @throws NodeException
	 */
	@Test
	public void testUnstagedNodeData() throws NodeException {
		// create node
		Node node = create(Node.class, n -> {
			n.setFolder(create(Folder.class, f -> {
				f.setName("Staged Node");
				f.setPublishDir("/");
			}).doNotSave().build());
			n.setHostname("staged.node");
			n.setPublishDir("/");
			n.setBinaryPublishDir("/");
		}).build();

		// create content package
		createContentPackage(PACKAGE_NAME);

		// test hostname
		testUnstagedAttribute("hostname", node, n -> n.getHostname(), (n, v) -> n.setHostname(v), "original.host.name", "alternative.host.name");

		// test meshPreviewUrl
		testUnstagedAttribute("meshPreviewUrl", node, n -> n.getMeshPreviewUrl(), (n, v) -> n.setMeshPreviewUrl(v), "http://mesh.url/",
				"http://alternative.mesh.url/");

		// test insecurePreviewUrl
		testUnstagedAttribute("insecurePreviewUrl", node, n -> n.isInsecurePreviewUrl(), (n, v) -> n.setInsecurePreviewUrl(v), true, false);

		// test publishDisabled
		testUnstagedAttribute("publishDisabled", node, n -> n.isPublishDisabled(), (n, v) -> n.setPublishDisabled(v), true, false);
	}

	/**
	 * Test binding and unbinding features
	 * @throws NodeException
	 */
	@Test
	public void testFeatures() throws NodeException {
		// create node
		Node node = create(Node.class, n -> {
			n.setFolder(create(Folder.class, f -> {
				f.setName("Staged Node");
				f.setPublishDir("/");
			}).doNotSave().build());
			n.setHostname("staged.node");
			n.setPublishDir("/");
			n.setBinaryPublishDir("/");
		}).build();

		// create content package
		createContentPackage(PACKAGE_NAME);

		// test for all activated features
		for (NodeFeature nodeFeature : NodeFeature.values()) {
			Feature feature = Feature.getByName(nodeFeature.name());
			if (feature != null && feature.isActivated()) {
				testFeature(node, feature);
			}
		}
	}

	@Test
	public void testContentLanguages() throws NodeException {
		// get three content languages
		ContentLanguage german = getLanguage("de");
		ContentLanguage english = getLanguage("en");
		ContentLanguage french = getLanguage("fr");

		// create node with one language
		Node node = create(Node.class, n -> {
			n.setFolder(create(Folder.class, f -> {
				f.setName("Staged Node");
				f.setPublishDir("/");
			}).doNotSave().build());
			n.setHostname("staged.node");
			n.setPublishDir("/");
			n.setBinaryPublishDir("/");
			n.getLanguages().add(german);
		}).build();

		// The global ID stays valid after the node is deleted, so it is used to find the node
		// again after each import.
		GlobalId nodeGlobalId = Trx.execute(NodeObject::getGlobalId, node);

		String germanPackageName = "German";
		createContentPackage(germanPackageName);
		// Each package holds a snapshot of the node's languages at the time it is added.
		assertResponseOK(new ContentStagingResourceImpl().add(germanPackageName, "node", nodeGlobalId.toString(), false));

		// add "english"
		node = update(node, n -> n.getLanguages().add(english)).build();

		String germanEnglishPackageName = "GermanEnglish";
		createContentPackage(germanEnglishPackageName);
		assertResponseOK(new ContentStagingResourceImpl().add(germanEnglishPackageName, "node", nodeGlobalId.toString(), false));

		// add "french"
		node = update(node, n -> n.getLanguages().add(french)).build();

		String germanEnglishFrenchPackageName = "GermanEnglishFrench";
		createContentPackage(germanEnglishFrenchPackageName);
		assertResponseOK(new ContentStagingResourceImpl().add(germanEnglishFrenchPackageName, "node", nodeGlobalId.toString(), false));

		// The list is cleared and refilled so that only the order changes compared to the previous
		// package.
		node = update(node, n -> {
			List<ContentLanguage> languages = n.getLanguages();
			languages.clear();
			languages.add(french);
			languages.add(english);
			languages.add(german);
		}).build();

		String frenchEnglishGermanPackageName = "FrenchEnglishGerman";
		createContentPackage(frenchEnglishGermanPackageName);
		assertResponseOK(new ContentStagingResourceImpl().add(frenchEnglishGermanPackageName, "node", nodeGlobalId.toString(), false));

		// now delete the node
		consume(n -> n.delete(true), node);

		// and import the package with German and English
		importContentPackage(germanEnglishPackageName);

		// check that languages are correct
		try (Trx trx = new Trx()) {
			node = trx.getTransaction().getObject(Node.class, nodeGlobalId);
			assertThat(node).as("Staged node").isNotNull().hasLanguages(german, english);
			trx.success();
		}

		// import the package containing only German
		importContentPackage(germanPackageName);

		// check that languages are correct
		try (Trx trx = new Trx()) {
			node = trx.getTransaction().getObject(Node.class, nodeGlobalId);
			// The German-only package removes English from the node, so importing a language list
			// replaces the local one instead of merging into it.
			assertThat(node).as("Staged node").isNotNull().hasLanguages(german);
			trx.success();
		}

		// import the package containing German, English and French
		importContentPackage(germanEnglishFrenchPackageName);

		// check that languages are correct
		try (Trx trx = new Trx()) {
			node = trx.getTransaction().getObject(Node.class, nodeGlobalId);
			assertThat(node).as("Staged node").isNotNull().hasLanguages(german, english, french);
			trx.success();
		}

		// import the package containing French, English and German (in this order)
		importContentPackage(frenchEnglishGermanPackageName);

		// check that languages are correct
		try (Trx trx = new Trx()) {
			node = trx.getTransaction().getObject(Node.class, nodeGlobalId);
			// The same three languages in a different order must come back in the staged order, so
			// the language list is compared including its order.
			assertThat(node).as("Staged node").isNotNull().hasLanguages(french, english, german);
			trx.success();
		}
	}

	/**
	 * Test assignment of constructs to nodes
	 * @throws NodeException
	 */
	@Test
	public void testConstructs() throws NodeException {
		testAssignment(() -> create(Construct.class, c -> {
			c.setKeyword("first");
			c.setName("First Construct", 1);
			c.setIconName("icon.jpg");
		}).build(), () -> create(Construct.class, c -> {
			c.setKeyword("second");
			c.setName("Second Construct", 1);
			c.setIconName("icon.jpg");
		}).build(), c -> c.delete(true), (n, v) -> n.addConstruct(v), (n, constructs) -> {
			assertThat(n).as("Staged Node").isNotNull().hasConstructs(constructs.toArray(new Construct[constructs.size()]));
		});
	}

	/**
	 * Test assignment of object properties to nodes
	 * @throws NodeException
	 */
	@Test
	public void testObjectPropertyDefinitions() throws NodeException {
		Construct construct = create(Construct.class, c -> {
			c.setKeyword("construct");
			c.setName("Construct", 1);
			c.setIconName("icon.jpg");
		}).build();

		int constructId = Trx.execute(AbstractContentObject::getId, construct);

		testAssignment(() -> create(ObjectTagDefinition.class, oe -> {
			oe.setTargetType(10002);
			oe.setName("First Object Property", 1);
			ObjectTag objectTag = oe.getObjectTag();
			objectTag.setConstructId(constructId);
			objectTag.setEnabled(true);
			objectTag.setName("object.first");
			objectTag.setObjType(10002);
		}).build(), () -> create(ObjectTagDefinition.class, oe -> {
			oe.setTargetType(10002);
			oe.setName("Second Object Property", 1);
			ObjectTag objectTag = oe.getObjectTag();
			objectTag.setConstructId(constructId);
			objectTag.setEnabled(true);
			objectTag.setName("object.second");
			objectTag.setObjType(10002);
		}).build(), prop -> {
			// The definition's object tags are deleted before the definition itself.
			for (ObjectTag tag : prop.getObjectTags()) {
				tag.delete(true);
			}
			prop.delete(true);
		}, (n, v) -> n.addObjectTagDefinition(v), (n, props) -> {
			assertThat(n).as("Staged node").isNotNull().hasObjectProperties(props.toArray(new ObjectTagDefinition[props.size()]));
		}); 
	}

    /**
     * Test assignment of content repositories to nodes
     * @throws NodeException
     */
    @Test
    public void testContentRepository() throws NodeException {
        // create a CR
        ContentRepository cr = create(ContentRepository.class, c -> {
            c.setCrType(ContentRepositoryModel.Type.mesh);
            c.setName("Test CR");
        }).build();

        // The id is read in a transaction because the lambda below stores it on the node as its
        // content repository.
        int crId = Trx.execute(AbstractContentObject::getId, cr);

        // create node with CR
        Node node = create(Node.class, n -> {
            n.setFolder(create(Folder.class, f -> {
                f.setName("Staged Node");
                f.setPublishDir("/");
            }).doNotSave().build());
            n.setHostname("staged.node");
            n.setPublishDir("/");
            n.setBinaryPublishDir("/");
            n.setContentrepositoryId(crId);
        }).build();

        GlobalId nodeGlobalId = Trx.execute(NodeObject::getGlobalId, node);

        // create package
        createContentPackage(PACKAGE_NAME);

        // add node to package
        assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));

        // delete node
        consume(NodeObject::delete, node);

        // import package
        importContentPackage(PACKAGE_NAME);

        // check, that node has CR
        node = Trx.supply(t -> t.getObject(Node.class, nodeGlobalId));
        // The assertion reads the node's data, so it runs inside a transaction.
        try (Trx trx = new Trx()) {
            assertThat(node).as("Staged node").isNotNull().hasContentRepository(cr);
            trx.success();
        }

        // remove CR from node
        node = update(node, n -> n.setContentrepositoryId(null)).build();

        // check that node has no CR
        try (Trx trx = new Trx()) {
            assertThat(node).as("Staged node").isNotNull().hasContentRepository(null);
            trx.success();
        }

        // import package
        importContentPackage(PACKAGE_NAME);

        // check that node has CR again
        node = Trx.supply(t -> t.getObject(Node.class, nodeGlobalId));
        try (Trx trx = new Trx()) {
            // Removing the CR locally and importing again shows that the staged CR reference
            // overwrites a null reference.
            assertThat(node).as("Staged node").isNotNull().hasContentRepository(cr);
            trx.success();
        }
    }

	/**
	 * Test assignment of packages to nodes
	 * @throws NodeException
	 */
	@Test
	public void testPackages() throws NodeException {
		// The synchronizer is started for the package handling below and stopped in the finally
		// block, so a failing assertion does not leave it running.
		Synchronizer.start();
		try {
			testAssignment(() -> {
				String name = "first_package";
				Synchronizer.addPackage(name);
				// The package name is the value that is assigned and later compared by
				// hasPackages.
				return "first_package";
			}, () -> {
				String name = "second_package";
				Synchronizer.addPackage(name);
				return "second_package";
			}, p -> Synchronizer.removePackage(p), (n, p) -> Synchronizer.addPackage(n, p), (n, packages) -> {
				assertThat(n).as("Staged node").isNotNull().hasPackages(packages.toArray(new String[packages.size()]));
			});
		} finally {
			Synchronizer.stop();
		}
	}

	/**
	 * Test assignment to channels
	 * @throws NodeException
	 */
	@Test
	public void testChannels() throws NodeException {
		// The global IDs are fixed before the objects are created, so the recreated node and
		// channels can be looked up by the same IDs after the import.
		GlobalId nodeGlobalId = new GlobalId("4444." + UUID.randomUUID().toString());
		GlobalId channelGlobalId = new GlobalId("3333." + UUID.randomUUID().toString());
		GlobalId subChannelGlobalId = new GlobalId("2222." + UUID.randomUUID().toString());
		GlobalId sideChannelGlobalId = new GlobalId("1111." + UUID.randomUUID().toString());

		// create node
		Node node = create(Node.class, n -> {
			n.setFolder(create(Folder.class, f -> {
				f.setName("Staged Node");
				f.setPublishDir("/");
			}).doNotSave().build());
			n.setHostname("staged.node");
			n.setPublishDir("/");
			n.setBinaryPublishDir("/");
			n.setGlobalId(nodeGlobalId);
		}).build();

		// create channel
		Node channel = execute(master -> create(Node.class, n -> {
			Folder channelRootFolder = create(Folder.class, f -> {
				f.setName("Channel");
				f.setPublishDir("/");
				f.setChannelMaster(master.getFolder());
			}).doNotSave().build();
			n.setFolder(channelRootFolder);
			n.setHostname("channel");
			n.setPublishDir("/");
			n.setGlobalId(channelGlobalId);
		}).build(), node);

		// create subchannel
		Node subChannel = execute(master -> create(Node.class, n -> {
			Folder channelRootFolder = create(Folder.class, f -> {
				f.setName("SubChannel");
				f.setPublishDir("/");
				f.setChannelMaster(master.getFolder());
			}).doNotSave().build();
			n.setFolder(channelRootFolder);
			n.setHostname("subchannel");
			n.setPublishDir("/");
			n.setGlobalId(subChannelGlobalId);
		}).build(), channel);

		// create side channel
		Node sideChannel = execute(master -> create(Node.class, n -> {
			Folder channelRootFolder = create(Folder.class, f -> {
				f.setName("SideChannel");
				f.setPublishDir("/");
				f.setChannelMaster(master.getFolder());
			}).doNotSave().build();
			n.setFolder(channelRootFolder);
			n.setHostname("sidechannel");
			n.setPublishDir("/");
			n.setGlobalId(sideChannelGlobalId);
		}).build(), node);

		// create content package
		createContentPackage(PACKAGE_NAME);

		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", channelGlobalId.toString(), false));
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", subChannelGlobalId.toString(), false));
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", sideChannelGlobalId.toString(), false));

		// delete all channels
		consume(NodeObject::delete, sideChannel);
		consume(NodeObject::delete, subChannel);
		consume(NodeObject::delete, channel);
		consume(NodeObject::delete, node);

		// The package is imported through this permission check. The lookups below rely on the
		// call succeeding once the listed permissions are granted.
		assertRequiredPermissions(testGroup, testUser, new ContentStagingResourceImpl(), "importIntoCms", new Class<?>[] { String.class, long.class },
				new Object[] { PACKAGE_NAME, 0 }, perm(TypePerms.admin, PermType.read), perm(TypePerms.contentadmin, PermType.read),
				perm(TypePerms.contentstagingadmin, PermType.read), perm(TypePerms.content, PermType.read),
				perm(TypePerms.content, PermType.create));

		// Each object is loaded by its global ID because the objects held before the import were
		// deleted.
		node = Trx.supply(t -> t.getObject(Node.class, nodeGlobalId));
		channel = Trx.supply(t -> t.getObject(Node.class, channelGlobalId));
		subChannel = Trx.supply(t -> t.getObject(Node.class, subChannelGlobalId));
		sideChannel = Trx.supply(t -> t.getObject(Node.class, sideChannelGlobalId));

		// assert that node and channels are created and relationships are correct
		try (Trx trx = new Trx()) {
			assertThat(node).as("Staged node").isNotNull().isNoChannel();
			assertThat(channel).as("Staged channel").isNotNull().isChannel().isChannelOf(node);
			assertThat(subChannel).as("Staged subchannel").isNotNull().isChannel().isChannelOf(channel);
			assertThat(sideChannel).as("Staged sidechannel").isNotNull().isChannel().isChannelOf(node);
			trx.success();
		}
	}

	/**
	 * Test, that changes of a boolean attribute are staged as expected
	 * @param attributeName name of the attribute
	 * @param node node (will be saved)
	 * @param getter getter for the attribute
	 * @param setter setter for the attribute
	 * @throws NodeException
	 */
	protected void testBooleanAttribute(String attributeName, Node node, Function<Node, Boolean> getter, BiConsumer<Node, Boolean> setter)
			throws NodeException {
		// For booleans the two values are always true and false, so they always differ.
		testAttribute(attributeName, node, getter, setter, true, false);
	}

	/**
	 * Test, that attribute changes are staged as expected
	 * @param attributeName name of the attribute
	 * @param node node (will be saved)
	 * @param getter getter for the attribute
	 * @param setter setter for the attribute
	 * @param initialValue initial value
	 * @param alternativeValue alternative value (must differ from initial)
	 * @param <T> type of the value
	 * @throws NodeException
	 */
	protected <T> void testAttribute(String attributeName, Node node, Function<Node, T> getter, BiConsumer<Node, T> setter, T initialValue, T alternativeValue)
			throws NodeException {
		// get global ID
		GlobalId nodeGlobalId = Trx.execute(NodeObject::getGlobalId, node);

		// create node with some value
		node = update(node, n -> setter.accept(n, initialValue)).build();

		// add node to package
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));

		// change value of node
		node = update(node, n -> setter.accept(n, alternativeValue)).build();

		// check for changed value
		T value = Trx.execute(n -> getter.apply(n), node);
		// This check makes sure the setter really changed the value before the import is tested.
		assertThat(value).as("Changed value for " + attributeName).isEqualTo(alternativeValue);

		// import package
		importContentPackage(PACKAGE_NAME);

		// reload node object
		node = Trx.execute(NodeObject::reload, node);

		// check for staged value
		value = Trx.execute(n -> getter.apply(n), node);
		assertThat(value).as("Staged value for " + attributeName).isEqualTo(initialValue);

		// now set the changed value again
		node = update(node, n -> setter.accept(n, alternativeValue)).build();

		// check for changed value
		value = Trx.execute(n -> getter.apply(n), node);
		assertThat(value).as("Changed value for " + attributeName).isEqualTo(alternativeValue);

		// add to package
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));

		// now set initial value again
		node = update(node, n -> setter.accept(n, initialValue)).build();

		// check for changed value
		value = Trx.execute(n -> getter.apply(n), node);
		assertThat(value).as("Changed value for " + attributeName).isEqualTo(initialValue);

		// import package
		importContentPackage(PACKAGE_NAME);

		// reload node object
		node = Trx.execute(NodeObject::reload, node);

		// check for staged value
		value = Trx.execute(n -> getter.apply(n), node);
		assertThat(value).as("Staged value for " + attributeName).isEqualTo(alternativeValue);
	}

	/**
	 * Test, that attribute changes are not staged
	 * @param attributeName name of the attribute
	 * @param node node (will be saved)
	 * @param getter getter for the attribute
	 * @param setter setter for the attribute
	 * @param initialValue initial value
	 * @param alternativeValue alternative value (must differ from initial)
	 * @param <T> type of the value
	 * @throws NodeException
	 */
	protected <T> void testUnstagedAttribute(String attributeName, Node node, Function<Node, T> getter, BiConsumer<Node, T> setter, T initialValue,
			T alternativeValue) throws NodeException {
		// get global ID
		GlobalId nodeGlobalId = Trx.execute(NodeObject::getGlobalId, node);

		// create node with some value
		node = update(node, n -> setter.accept(n, initialValue)).build();

		// add node to package
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));

		// change value of node
		node = update(node, n -> setter.accept(n, alternativeValue)).build();

		// check for changed value
		T value = Trx.execute(n -> getter.apply(n), node);
		assertThat(value).as("Changed value for " + attributeName).isEqualTo(alternativeValue);

		// import package
		importContentPackage(PACKAGE_NAME);

		// reload node object
		node = Trx.execute(NodeObject::reload, node);

		// check for unmodified value
		value = Trx.execute(n -> getter.apply(n), node);
		// For an unstaged attribute the local change must survive the import, so the expected
		// value is the alternative one, not the staged initial one.
		assertThat(value).as("Unmodified value for " + attributeName).isEqualTo(alternativeValue);
	}

	/**
	 * Test, whether feature modifications are staged as expected
	 * @param node node (will be saved)
	 * @param feature feature to test
	 * @throws NodeException
	 */
	protected void testFeature(Node node, Feature feature) throws NodeException {
		// get the node global ID
		GlobalId nodeGlobalId = Trx.execute(NodeObject::getGlobalId, node);

		// activate the feature
		node = update(node, n -> n.activateFeature(feature)).build();

		// add node to package
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));

		// deactivate the feature
		node = update(node, n -> n.deactivateFeature(feature)).build();

		// check that feature is not activated
		List<Feature> features = Trx.execute(n -> n.getFeatures(), node);
		assertThat(features).as("Activated features").doesNotContain(feature);

		// import package
		importContentPackage(PACKAGE_NAME);

		// check that feature is activated again
		features = Trx.execute(n -> n.getFeatures(), node);
		assertThat(features).as("Activated features").contains(feature);

		// deactivate the feature again
		node = update(node, n -> n.deactivateFeature(feature)).build();

		// add node to package
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));

		// activate the feature again
		node =  update(node, n -> n.activateFeature(feature)).build();

		// import package
		importContentPackage(PACKAGE_NAME);

		// check that feature is deactivated again
		features = Trx.execute(n -> n.getFeatures(), node);
		assertThat(features).as("Activated features").doesNotContain(feature);
	}

	/**
	 * Test, that assignments of objects to a node are staged as expected
	 * @param createFirst creator for the first object
	 * @param createSecond creator for the second object
	 * @param delete deleter for an object
	 * @param assign assigns an object to the node
	 * @param asserter asserts the objects assigned to the node
	 * @param <T> type of the objects
	 * @throws NodeException
	 */
	protected <T> void testAssignment(Supplier<T> createFirst, Supplier<T> createSecond, Consumer<T> delete, BiConsumer<Node, T> assign,
			BiConsumer<Node, List<T>> asserter) throws NodeException {
		// create node
		Node node = create(Node.class, n -> {
			n.setFolder(create(Folder.class, f -> {
				f.setName("Staged Node");
				f.setPublishDir("/");
			}).doNotSave().build());
			n.setHostname("staged.node");
			n.setPublishDir("/");
			n.setBinaryPublishDir("/");
		}).build();

		// get the node global ID
		GlobalId nodeGlobalId = Trx.execute(NodeObject::getGlobalId, node);

		// create two objects
		T first = createFirst.supply();
		T second = createSecond.supply();

		// assign first object
		consume(assign, node, first);

		// create content package
		createContentPackage(PACKAGE_NAME);

		// add node to package
		assertResponseOK(new ContentStagingResourceImpl().add(PACKAGE_NAME, "node", nodeGlobalId.toString(), false));

		// delete node
		consume(NodeObject::delete, node);

		// import package
		importContentPackage(PACKAGE_NAME);

		// now reload the node object
		node = Trx.supply(t -> t.getObject(Node.class, nodeGlobalId));

		// check the assigned objects
		try (Trx trx = new Trx()) {
			asserter.accept(node, Arrays.asList(first));
			trx.success();
		}

		// now assign second object
		consume(assign, node, second);

		// import package
		importContentPackage(PACKAGE_NAME);

		// now reload the node object
		node = Trx.supply(t -> t.getObject(Node.class, nodeGlobalId));

		// check the assigned objects
		try (Trx trx = new Trx()) {
			// The import restores the staged assignment of the first object but keeps the second,
			// which was assigned only locally. Staged assignments are added and extra local ones
			// are not removed.
			asserter.accept(node, Arrays.asList(first, second));
			trx.success();
		}

		// now delete the first object
		consume(delete, first);

		// import package
		importContentPackage(PACKAGE_NAME);

		// now reload the node object
		node = Trx.supply(t -> t.getObject(Node.class, nodeGlobalId));

		// check the assigned objects
		try (Trx trx = new Trx()) {
			// After the first object is deleted, the import does not bring back its assignment.
			// Only the locally assigned second object remains.
			asserter.accept(node, Arrays.asList(second));
			trx.success();
		}
	}
}
