package com.elbedor.contentnode.rest.model;

/**
 * Status of a page
 */
public enum PageStatus {
	published, edited, offline, queue, timeframe, publishat
}
