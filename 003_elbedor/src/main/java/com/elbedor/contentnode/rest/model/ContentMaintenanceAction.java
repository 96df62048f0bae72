/*
 * Lists the four content maintenance actions as plain enum constants.
 */
package com.elbedor.contentnode.rest.model;

/**
 * Content maintenance actions
 */
public enum ContentMaintenanceAction {
	dirt, delay, publishDelayed, markPublished
}
