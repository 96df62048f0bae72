package com.elbedor.api.contentnode.migration;

import com.elbedor.contentnode.rest.model.Tag;
import com.elbedor.contentnode.rest.model.request.migration.TagTypeMigrationRequest;
import com.elbedor.contentnode.rest.model.request.migration.TemplateMigrationRequest;

import org.apache.log4j.Logger;

/**
 * Implementations must provide both apply overloads, one for tag type migration requests and one
 * for template migration requests.
 */
public interface IMigrationPreprocessor {
	/**
	 * Each apply overload returns one of these values for the tag it was given.
	 */
	enum Result {
		pass,
		skiptag,
		skipobject
	}

	/**
	 * Apply the preprocessor to the tag
	 * @param tag tag
	 * @param migrationRequest migration request
	 * @param logger logger
	 * @return the process result
	 * @throws MigrationException
	 */
	Result apply(Tag tag, TagTypeMigrationRequest migrationRequest, Logger logger) throws MigrationException;

	/**
	 * Apply the preprocessor to the tag
	 * @param tag tag
	 * @param migrationRequest migration request
	 * @param logger logger
	 * @return the process result
	 * @throws MigrationException
	 */
	Result apply(Tag tag, TemplateMigrationRequest migrationRequest, Logger logger) throws MigrationException;
}
