package com.elbedor.contentnode.devtools.model;

/**
 * Value of a part, which is no text (e.g. an overview), as stored in a devtools package
 */
public class DefaultValueModel {

	/**
	 * Overview
	 */
	private OverviewModel overview;

	/**
	 * Get the overview
	 * @return overview
	 */
	public OverviewModel getOverview() {
		return overview;
	}

	/**
	 * Set the overview
	 * @param overview overview
	 * @return this instance
	 */
	public DefaultValueModel setOverview(OverviewModel overview) {
		this.overview = overview;
		return this;
	}
}
