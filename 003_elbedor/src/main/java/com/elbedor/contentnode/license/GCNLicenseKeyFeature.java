package com.elbedor.contentnode.license;

import com.elbedor.lib.license.Feature;

/**
 * Features of a licence key of the content server
 */
public enum GCNLicenseKeyFeature {

	/**
	 * The content server itself
	 */
	CN(Feature.CN);

	/**
	 * Licensed product of the feature
	 */
	private final Feature product;

	GCNLicenseKeyFeature(Feature product) {
		this.product = product;
	}

	/**
	 * Get the licensed product of the feature
	 * @return product
	 */
	public Feature getProduct() {
		return product;
	}
}
