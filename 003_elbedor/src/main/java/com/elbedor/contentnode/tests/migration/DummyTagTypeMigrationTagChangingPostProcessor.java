/*
 * Test postprocessor that changes pages after a tag type migration, so tests can see that the
 * post-processing ran. Only the page callback for tag type migrations does anything: it edits
 * every tag's "html" property and then renames the page. The template, folder, image and file
 * callbacks, and the page callback for template migrations, leave their objects unchanged.
 */
package com.elbedor.contentnode.tests.migration;

import com.elbedor.api.contentnode.migration.IMigrationPostprocessor;
import com.elbedor.api.contentnode.migration.MigrationException;
import com.elbedor.contentnode.rest.model.File;
import com.elbedor.contentnode.rest.model.Folder;
import com.elbedor.contentnode.rest.model.Image;
import com.elbedor.contentnode.rest.model.Page;
import com.elbedor.contentnode.rest.model.Property;
import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.Template;
import com.elbedor.contentnode.rest.model.request.migration.TagTypeMigrationRequest;
import com.elbedor.contentnode.rest.model.request.migration.TemplateMigrationRequest;

import org.apache.log4j.Logger;

/**
 * A postprocessor that modifies the "html" property of all tags of migrated pages and renames the pages
 */
public class DummyTagTypeMigrationTagChangingPostProcessor implements IMigrationPostprocessor {

	@Override
	public void applyPostMigrationProcessing(Template template, TagTypeMigrationRequest request, Logger logger)
			throws MigrationException {
	}

	@Override
	public void applyPostMigrationProcessing(Page page, TagTypeMigrationRequest request, Logger logger)
			throws MigrationException {
		for (Tag tag : page.getTags().values()) {
			// Every tag on the page must have an "html" property, or the next line throws a
			// NullPointerException.
			Property html = tag.getProperties().get("html");
			// Appends the marker, so "abc" becomes "abcMODIFIED"; running it twice gives
			// "abcMODIFIEDMODIFIED".
			html.setStringValue(html.getStringValue() + "MODIFIED");
		}
		// Uses the page id, so page 42 is named "migrated page_42".
		page.setName("migrated page_" + page.getId());
	}

	@Override
	public void applyPostMigrationProcessing(Folder folder, TagTypeMigrationRequest request, Logger logger)
			throws MigrationException {
	}

	@Override
	public void applyPostMigrationProcessing(Image image, TagTypeMigrationRequest request, Logger logger)
			throws MigrationException {
	}

	@Override
	public void applyPostMigrationProcessing(File file, TagTypeMigrationRequest request, Logger logger)
			throws MigrationException {
	}

	/**
	 * Pages migrated by template migration are not touched, unlike those from tag type migration.
	 */
	@Override
	public void applyPostMigrationProcessing(Page page, TemplateMigrationRequest request, Logger logger)
			throws MigrationException {
	}
}
