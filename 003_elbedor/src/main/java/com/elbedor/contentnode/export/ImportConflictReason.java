package com.elbedor.contentnode.export;

/**
 * Reasons why an object of an import conflicts with the local objects
 */
public enum ImportConflictReason {
	/**
	 * The user lacks the permission to create, change or delete the local object
	 */
	permission,

	/**
	 * The local object was changed after the last import
	 */
	modified,

	/**
	 * The local object is still referenced by other objects
	 */
	referenced,

	/**
	 * An object with the same name already exists
	 */
	existance,

	/**
	 * The folder to import into does not exist
	 */
	folder,

	/**
	 * Multichannelling is not supported here
	 */
	mc_notsupported,

	/**
	 * The channel of a localized object is missing
	 */
	channelmissing,

	/**
	 * The master of a localized object is missing
	 */
	mastermissing,

	/**
	 * Another localized copy exists in the same channel
	 */
	channelsetvariant,

	/**
	 * Another language variant exists with the same language
	 */
	languagevariant,

	/**
	 * The template of a localized page is missing
	 */
	mc_templatemissing
}
