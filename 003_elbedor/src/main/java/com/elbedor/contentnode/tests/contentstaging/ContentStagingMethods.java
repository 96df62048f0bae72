package com.elbedor.contentnode.tests.contentstaging;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.lib.etc.NodePreferences;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Construct;
import com.elbedor.contentnode.object.ContentRepository;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.StageableNodeObject;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.rest.model.response.ContentPackageLoadResponse;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseCode;
import com.elbedor.contentnode.rest.model.staging.StagedContentPackage;
import com.elbedor.contentnode.rest.resource.impl.ContentStagingResourceImpl;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.contentnode.tests.utils.ContentNodeRESTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Default methods let any staging test class share these helpers just by implementing the
 * interface. Each helper calls ContentStagingResourceImpl directly.
 */
public interface ContentStagingMethods {
	/**
	 * Make the content clean, so that the tests can be run multiple times
	 * @throws NodeException
	 */
	public default void makeClean() throws NodeException, IOException {
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();
		// Package files live under <filepath>/content/content-packages, with filepath taken from
		// the node preferences.
		File folder = Paths.get(prefs.getProperty("filepath"), "content", "content-packages").toFile();

		if (folder.exists()) {
			FileUtils.deleteDirectory(folder);
		}

		// Recreated empty after deletion, so no package files from an earlier run remain. mkdirs
		// also creates missing parent directories.
		folder.mkdirs();

		// delete all nodes (also folders, templates, files, etc.)
		List<Integer> nodeIds = Trx.supply(t -> DBUtils.select("SELECT id FROM node ORDER BY id DESC", DBUtils.IDLIST));

		// Nodes are removed from the highest id down, as the query orders them. Each one is
		// deleted in its own transaction.
		for (int id : nodeIds) {
			Trx.operate(t -> {
				Node node = t.getObject(Node.class, id);
				node.delete(true);
			});
		}

		// delete unassigned templates
		Set<Integer> templateIds = Trx.supply(() -> DBUtils.select("SELECT id FROM template", DBUtils.IDS));

		// Every template row is queried, but after node deletion only templates not assigned to
		// any node should be left.
		for (int id : templateIds) {
			Trx.operate(t -> {
				Template template = t.getObject(Template.class, id);
				template.delete(true);
			});
		}

		// delete unassigned object tags
		Set<Integer> objTagIds = Trx.supply(() -> DBUtils.select("SELECT id FROM objtag WHERE obj_id = 0", DBUtils.IDS));

		// The query uses obj_id = 0, so it selects only tag definitions, not tags attached to
		// objects.
		for (int id : objTagIds) {
			Trx.operate(t -> {
				ObjectTagDefinition objectTagDefinition = t.getObject(ObjectTagDefinition.class, id);
				objectTagDefinition.delete(true);
			});
		}

		// delete unassigned constructs
		Set<Integer> constructIds = Trx.supply(t -> DBUtils.select("SELECT id FROM construct", DBUtils.IDS));

		// Constructs are deleted only after templates and object tag definitions have been
		// removed.
		for (int id : constructIds) {
			Trx.operate(t -> {
				Construct construct = t.getObject(Construct.class, id);
				construct.delete(true);
			});
		}

		// delete all content repositories
		List<Integer> contentRepositories = Trx.supply(t -> DBUtils.select("SELECT id FROM contentrepository",
				DBUtils.IDLIST));

		for (int id : contentRepositories) {
			Trx.operate(t -> {
				ContentRepository cr = t.getObject(ContentRepository.class, id);
				cr.delete(true);
			});
		}
	}

	/**
	 * Create a content package with the given name
	 * @param name content package name
	 * @throws NodeException
	 */
	public default void createContentPackage(String name) throws NodeException {
		StagedContentPackage contentPackage = new StagedContentPackage();
		contentPackage.setName(name);
		ContentPackageLoadResponse response = new ContentStagingResourceImpl().create(contentPackage);
		ContentNodeRESTUtils.assertResponseOK(response);
	}

	/**
	 * Import content package with given name
	 * @param name content package name
	 * @throws NodeException
	 */
	public default void importContentPackage(String name) throws NodeException {
		GenericResponse response = new ContentStagingResourceImpl().importIntoCms(name, 0L);
		ContentNodeRESTUtils.assertResponseOK(response);
	}

	/**
	 * Try to import the package and assert the results
	 * @param name name of the package
	 * @param responseCode the expected response code
	 * @param responseMessage the expected response message
	 * @param userMessages the expected user messages
	 * @throws NodeException
	 */
	public default void tryImportContentPackage(String name, ResponseCode responseCode, String responseMessage, Message... userMessages)
			throws NodeException {
		// Same call as importContentPackage, but the response is checked against the expected
		// code, message and user messages instead of requiring OK.
		GenericResponse response = new ContentStagingResourceImpl().importIntoCms(name,  0L);
		ContentNodeRESTUtils.assertResponse(response, responseCode, responseMessage, userMessages);
	}

	/**
	 * Add the given object (by its global id) to the given content package
	 * @param packageName name of the content package
	 * @param object staged object
	 * @throws NodeException
	 */
	public default void addObjectToContentPackage(String packageName, StageableNodeObject object) throws NodeException {
		// Adds only the object itself, not recursively.
		addObjectToContentPackage(packageName, object, false);
	}

	/**
	 * Add the given object (by its global id) to the given content package
	 * @param packageName name of the content package
	 * @param object staged object
	 * @param recursive true for recursively adding the object
	 * @throws NodeException
	 */
	public default void addObjectToContentPackage(String packageName, StageableNodeObject object, boolean recursive) throws NodeException {
		// The global id is read inside a transaction. The type is the suffix without its leading
		// dot, so ".file" becomes "file". A suffix without a dot is passed unchanged.
		NodeObject.GlobalId objectGlobalId = Trx.execute(o -> o.getGlobalId(), object);
		String type = StringUtils.removeStart(object.getSuffix(), ".");
		GenericResponse response = new ContentStagingResourceImpl().add(packageName, type, objectGlobalId.toString(), recursive);
		ContentNodeRESTUtils.assertResponseOK(response);
	}
}
