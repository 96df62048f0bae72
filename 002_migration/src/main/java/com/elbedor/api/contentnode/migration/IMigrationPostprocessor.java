package com.elbedor.api.contentnode.migration;

import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.Template;
import com.elbedor.contentnode.rest.model.request.migration.TagTypeMigrationRequest;
import com.elbedor.contentnode.rest.model.request.migration.TemplateMigrationRequest;

import org.apache.log4j.Logger;

/**
 * Plug-in called for every object after its tags were migrated; changes it makes to the given model
 * are stored with the object
 */
public interface IMigrationPostprocessor {

	/**
	 * Process a template after a tag type migration
	 * @param template template
	 * @param request migration request
	 * @param logger logger of the migration
	 * @throws MigrationException
	 */
	void applyPostMigrationProcessing(Template template, TagTypeMigrationRequest request, Logger logger) throws MigrationException;

	/**
	 * Process a page after a tag type migration
	 * @param page page
	 * @param request migration request
	 * @param logger logger of the migration
	 * @throws MigrationException
	 */
	void applyPostMigrationProcessing(Page page, TagTypeMigrationRequest request, Logger logger) throws MigrationException;

	/**
	 * Process a folder after a tag type migration (of its object tags)
	 * @param folder folder
	 * @param request migration request
	 * @param logger logger of the migration
	 * @throws MigrationException
	 */
	void applyPostMigrationProcessing(Folder folder, TagTypeMigrationRequest request, Logger logger) throws MigrationException;

	/**
	 * Process an image after a tag type migration (of its object tags)
	 * @param image image
	 * @param request migration request
	 * @param logger logger of the migration
	 * @throws MigrationException
	 */
	void applyPostMigrationProcessing(Image image, TagTypeMigrationRequest request, Logger logger) throws MigrationException;

	/**
	 * Process a file after a tag type migration (of its object tags)
	 * @param file file
	 * @param request migration request
	 * @param logger logger of the migration
	 * @throws MigrationException
	 */
	void applyPostMigrationProcessing(File file, TagTypeMigrationRequest request, Logger logger) throws MigrationException;

	/**
	 * Process a page after a template migration
	 * @param page page
	 * @param request migration request
	 * @param logger logger of the migration
	 * @throws MigrationException
	 */
	void applyPostMigrationProcessing(Page page, TemplateMigrationRequest request, Logger logger) throws MigrationException;
}
