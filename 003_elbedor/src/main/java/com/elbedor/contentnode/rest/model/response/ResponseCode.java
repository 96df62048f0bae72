package com.elbedor.contentnode.rest.model.response;

/**
 * Result codes of the content server's REST API responses.
 */
public enum ResponseCode {
	/** Request succeeded */
	OK,
	/** Request failed */
	FAILURE,
	/** The user lacks a permission */
	PERMISSION,
	/** The request held invalid data */
	INVALIDDATA,
	/** The object was not found */
	NOTFOUND,
	/** No (valid) session: authentication required */
	AUTHREQUIRED,
	/** The system is in maintenance mode */
	MAINTENANCEMODE
}
