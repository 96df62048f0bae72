package com.elbedor.contentnode.rest.model;

/**
 * Object types of content maintenance actions
 */
public enum ContentMaintenanceType {
	file, folder, page, form
}
