/*
 * Records which objects a migration post-processed, as "kind.id" keys in one static synchronized
 * set shared by every instance and thread. Each migration hook passes its object's kind and id to
 * log, which adds the key and writes an info line; tests call reset first, run a migration, then
 * ask isProcessed about content objects.
 */
package com.elbedor.contentnode.tests.migration;

import com.elbedor.api.contentnode.migration.IMigrationPostprocessor;
import com.elbedor.api.contentnode.migration.MigrationException;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.Template;
import com.elbedor.contentnode.rest.model.request.migration.TagTypeMigrationRequest;
import com.elbedor.contentnode.rest.model.request.migration.TemplateMigrationRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Post processor, that records the objects it processed (by kind and id)
 */
public class LoggingPostProcessor implements IMigrationPostprocessor {

	/**
	 * Processed objects as "kind.id"
	 */
	protected static Set<String> processed = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Forget the processed objects
	 */
	public static void reset() {
		// The set is static, so it keeps keys from earlier migrations in the same JVM until
		// cleared here.
		processed.clear();
	}

	/**
	 * Check whether the object was processed
	 * @param object object
	 * @return true if processed
	 */
	public static boolean isProcessed(NodeObject object) {
		// Maps the content object type to the same kind strings the hooks pass to log; any other
		// type yields "", whose key none of the hooks record.
		String kind = object instanceof com.elbedor.contentnode.object.Page ? "page"
				: object instanceof com.elbedor.contentnode.object.Template ? "template"
				: object instanceof com.elbedor.contentnode.object.Folder ? "folder"
				: object instanceof com.elbedor.contentnode.object.ImageFile ? "image" : object instanceof com.elbedor.contentnode.object.File ? "file" : "";
		// A page with id 5 gives "page.5", the key the page hooks record for a REST page whose id
		// is 5.
		return processed.contains(kind + "." + object.getId());
	}

	@Override
	public void applyPostMigrationProcessing(Template template, TagTypeMigrationRequest request, Logger logger) throws MigrationException {
		log("template", template.getId(), logger);
	}

	@Override
	public void applyPostMigrationProcessing(Page page, TagTypeMigrationRequest request, Logger logger) throws MigrationException {
		log("page", page.getId(), logger);
	}

	@Override
	public void applyPostMigrationProcessing(Folder folder, TagTypeMigrationRequest request, Logger logger) throws MigrationException {
		log("folder", folder.getId(), logger);
	}

	@Override
	public void applyPostMigrationProcessing(Image image, TagTypeMigrationRequest request, Logger logger) throws MigrationException {
		log("image", image.getId(), logger);
	}

	@Override
	public void applyPostMigrationProcessing(File file, TagTypeMigrationRequest request, Logger logger) throws MigrationException {
		log("file", file.getId(), logger);
	}

	/**
	 * Uses the same "page" kind as the tag type hook, so isProcessed cannot tell which migration
	 * processed a page.
	 */
	@Override
	public void applyPostMigrationProcessing(Page page, TemplateMigrationRequest request, Logger logger) throws MigrationException {
		log("page", page.getId(), logger);
	}

	/**
	 * Record the processed object
	 * @param kind kind of the object
	 * @param id id
	 * @param logger logger
	 */
	protected void log(String kind, Object id, Logger logger) {
		// Key format must stay in step with isProcessed; processing an object twice leaves one
		// key.
		processed.add(kind + "." + id);
		logger.info("Post processed " + kind + " " + id);
	}
}
