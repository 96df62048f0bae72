/*
 * Parameterized JUnit test that checks that publishing writes permission data for a test group
 * into the content repository, for folders, pages and files. A class rule supplies the database
 * context, and setup() runs once to build four static objects: a node and channel with a plain
 * repository, a node and channel with an MCCR repository, and a user group that all cases share.
 * Each case picks one node/channel pair, creates a folder and the tested object in one
 * transaction, publishes in a second, and then reads the object back through the datasource of
 * each node that should hold it.
 */
package com.elbedor.contentnode.tests.publish.cr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.lib.etc.ContentMap;
import com.elbedor.contentnode.etc.Feature;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.LocalizableNodeObject;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.UserGroup;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils.PublishTarget;
import com.elbedor.contentnode.tests.utils.TestedInheritance;
import com.elbedor.contentnode.tests.utils.TestedType;
import com.elbedor.contentnode.testutils.Creator;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.testutils.GCNFeature;
import com.elbedor.contentnode.testutils.LicenseHelper;
import com.elbedor.lib.datasource.mccr.WritableMCCRDatasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Tests for publishing permission information
 */
@RunWith(value = Parameterized.class)
@GCNFeature(set = { Feature.MULTICHANNELLING, Feature.MCCR })
public class PublishPermissionInfoTest {
	/**
	 * Test Context
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * All permissions for PermHandler.setPermissions
	 */
	public final static String ALL_PERMS = new PermHandler.Permission(new int[] { 0, 11, 12, 19, 13, 14, 8, 10, 9 }).toString();

	/**
	 * Node or Channel without MCCR
	 */
	private static Node crNode, crChannel;

	/**
	 * Node or Channel with MCCR
	 */
	private static Node mccrNode, mccrChannel;

	/**
	 * UserGroup for which permissions will be set
	 */
	private static UserGroup testGroup;

	/**
	 * Type of object to test
	 */
	@Parameter(0)
	public TestedType type;

	/**
	 * Inheritance setup for folder (on node)
	 */
	@Parameter(1)
	public TestedInheritance folderInheritance;

	/**
	 * Inheritance setup for object (on channel)
	 */
	@Parameter(2)
	public TestedInheritance inheritance;

	/**
	 * Flag for using MCCR or not
	 */
	@Parameter(3)
	public boolean mccr;

	// Builds every combination of tested type, folder inheritance, object inheritance and MCCR
	// flag, dropping only the pairs where the folder is local but the object is not. With n
	// inheritance values, n*n - (n-1) pairs survive; for n = 3 that is 9 - 2 = 7 pairs, and 14
	// rows per type once both MCCR flags are added.
	@Parameters(name =  "{index}: type {0}, {2}, folder {1}, mccr {3}")
	public static Collection<Object[]> data() {
		Collection<Object[]> data = new ArrayList<>();

		for (TestedType type : TestedType.values()) {
			for (TestedInheritance folderInheritance : TestedInheritance.values()) {
				for (TestedInheritance inheritance : TestedInheritance.values()) {
					// folder may only be local in combination with object being local
					if (folderInheritance == TestedInheritance.local && inheritance != TestedInheritance.local) {
						continue;
					}
					// Each surviving combination runs once against the MCCR pair and once against
					// the plain repository pair.
					for (Boolean mccr : Arrays.asList(true, false)) {
						data.add(new Object[] { type, folderInheritance, inheritance, mccr});
					}
				}
			}
		}

		return data;
	}

	@BeforeClass
	public static void setup() throws Exception {
		LicenseHelper.init();

		// All four nodes and the group are created in this one transaction, before any
		// parameterized case runs, and the cases only read them.
		try (Trx trx = new Trx()) {
			crNode = ContentNodeTestDataUtils.createNode("node", "node", PublishTarget.CONTENTREPOSITORY);
			// The repository is fetched in editable form, its permission flag is switched on, and
			// it is saved. The same steps follow for the plain channel and the MCCR node.
			ContentRepository editableCR = trx.getTransaction().getObject(crNode.getContentRepository(), true);
			editableCR.setPermissionInformation(true);
			editableCR.save();

			crChannel = ContentNodeTestDataUtils.createChannel(crNode, "channel", "channel", "/", PublishTarget.CONTENTREPOSITORY);
			editableCR = trx.getTransaction().getObject(crChannel.getContentRepository(), true);
			editableCR.setPermissionInformation(true);
			editableCR.save();

			mccrNode = ContentNodeTestDataUtils.createNode("mccrnode", "mccrnode", PublishTarget.CONTENTREPOSITORY, true, false, new ContentLanguage[0]);
			editableCR = trx.getTransaction().getObject(mccrNode.getContentRepository(), true);
			editableCR.setPermissionInformation(true);
			editableCR.save();

			mccrChannel = ContentNodeTestDataUtils.createChannel(mccrNode, "mccrchannel", "mccrchannel", "/", PublishTarget.CONTENTREPOSITORY);

			// The group loaded with id 2 becomes the parent of the test group, whose id each check
			// later looks for in the published attributes.
			UserGroup nodeGroup = trx.getTransaction().getObject(UserGroup.class, 2);
			testGroup = Creator.createUsergroup("Testgroup", "", nodeGroup);

			trx.success();
		}
	}

	@Test
	public void testPublishedPerms() throws Exception {
		// The MCCR flag selects both the node and its channel, so the objects and the later checks
		// always use the same pair.
		Node node = mccr ? mccrNode : crNode;
		Node channel = mccr ? mccrChannel : crChannel;

		LocalizableNodeObject<?>[] folders = null;
		LocalizableNodeObject<?>[] tested = null;

		try (Trx trx = new Trx()) {
			// The returned array holds the node-side object at index 0 and the channel-side object
			// at index 1; the code below expects at least one of them to be non-null.
			folders = folderInheritance.create(TestedType.folder, node, channel);
			// Permissions go on whichever folder exists, preferring the node-side one, and the
			// tested object is then created inside that same folder.
			PermHandler.setPermissions(10002, (folders[0] != null ? folders[0].getId() : folders[1].getId()).intValue(),
					Arrays.asList(testGroup), ALL_PERMS);

			tested = inheritance.createPublished(type,
					(Folder) (folders[0] != null ? folders[0] : folders[1]),
					channel);

			if (type == TestedType.folder) {
				// set permissions for the tested folder itself
				PermHandler.setPermissions(10002, (tested[0] != null ? tested[0].getId() : tested[1].getId()).intValue(),
						Arrays.asList(testGroup), ALL_PERMS);
			}
			trx.success();
		}

		// Publishing runs in its own transaction, after the created objects and permissions have
		// been through trx.success().
		try (Trx trx = new Trx()) {
			testContext.publish(false);
			trx.success();
		}

		// The node's repository is checked only when a node-side object exists.
		if (tested[0] != null) {
			checkPermissionAttributes(node, tested[0]);
		}
		// The channel's repository is checked for the channel-side object when one exists;
		// otherwise it is checked for the node-side object instead.
		if (tested[1] != null) {
			checkPermissionAttributes(channel, tested[1]);
		} else if (tested[0] != null) {
			checkPermissionAttributes(channel, tested[0]);
		}
	}

	// Dispatches on the runtime type to the matching overload; an object that is neither a folder,
	// a page nor a file passes without any check.
	protected void checkPermissionAttributes(Node node, LocalizableNodeObject<?> object) throws Exception {
		if (object instanceof Folder) {
			checkPermissionAttributes(node, (Folder)object);
		} else if (object instanceof Page) {
			checkPermissionAttributes(node, (Page)object);
		} else if (object instanceof File) {
			checkPermissionAttributes(node, (File)object);
		}
	}

	protected void checkPermissionAttributes(Node node, Folder folder) throws Exception {
		try (Trx trx = new Trx()) {
			Datasource ds = null;
			// A multichannelling content map is read through its MCCR datasource, scoped to this
			// node's id with setChannel; otherwise the plain datasource is used.
			if (node.getContentMap().isMultichannelling()) {
				WritableMCCRDatasource mccrDs = node.getContentMap().getMCCRDatasource();
				mccrDs.setChannel(node.getId());
				ds = mccrDs;
			} else {
				ds = node.getContentMap().getDatasource();
			}
			// The object is looked up by a numeric prefix joined to the folder id with a dot; a
			// null result fails the test as not published.
			Resolvable resolvableFolder = PortalConnectorFactory.getContentObject("10002." + folder.getId(), ds);
			assertNotNull(folder + " must be published into CR of " + node, resolvableFolder);

			for (String attr : ContentMap.FOLDER_PERMISSION_ATTRIBUTES) {
				// getCollection falls back to null when the attribute cannot be turned into a
				// collection, so assertNotNull fails on a missing attribute before the membership
				// check runs.
				Collection<?> perms = ObjectTransformer.getCollection(resolvableFolder.get(attr), null);
				assertNotNull(attr + " must be set for " + folder, perms);
				assertTrue(attr + " must contain testgroup", perms.contains(testGroup.getId()));
			}

			trx.success();
		}
	}

	// Same datasource choice and checks as for folders, but the content id uses a different prefix
	// and the page permission attribute list.
	protected void checkPermissionAttributes(Node node, Page page) throws Exception {
		try (Trx trx = new Trx()) {
			Datasource ds = null;
			if (node.getContentMap().isMultichannelling()) {
				WritableMCCRDatasource mccrDs = node.getContentMap().getMCCRDatasource();
				mccrDs.setChannel(node.getId());
				ds = mccrDs;
			} else {
				ds = node.getContentMap().getDatasource();
			}
			Resolvable resolvablePage = PortalConnectorFactory.getContentObject("10007." + page.getId(), ds);
			assertNotNull(page + " must be published into CR of " + node, resolvablePage);

			for (String attr : ContentMap.PAGE_PERMISSION_ATTRIBUTES) {
				Collection<?> perms = ObjectTransformer.getCollection(resolvablePage.get(attr), null);
				assertNotNull(attr + " must be set for " + page, perms);
				assertTrue(attr + " must contain testgroup", perms.contains(testGroup.getId()));
			}

			trx.success();
		}
	}

	// Same lookup as for pages, with its own content id prefix and the same page permission
	// attribute list.
	protected void checkPermissionAttributes(Node node, File file) throws Exception {
		try (Trx trx = new Trx()) {
			Datasource ds = null;
			if (node.getContentMap().isMultichannelling()) {
				WritableMCCRDatasource mccrDs = node.getContentMap().getMCCRDatasource();
				mccrDs.setChannel(node.getId());
				ds = mccrDs;
			} else {
				ds = node.getContentMap().getDatasource();
			}
			Resolvable resolvableFile = PortalConnectorFactory.getContentObject("10008." + file.getId(), ds);
			assertNotNull(file + " must be published into CR of " + node, resolvableFile);

			for (String attr : ContentMap.PAGE_PERMISSION_ATTRIBUTES) {
				Collection<?> perms = ObjectTransformer.getCollection(resolvableFile.get(attr), null);
				assertNotNull(attr + " must be set for " + file, perms);
				assertTrue(attr + " must contain testgroup", perms.contains(testGroup.getId()));
			}

			trx.success();
		}
	}
}
