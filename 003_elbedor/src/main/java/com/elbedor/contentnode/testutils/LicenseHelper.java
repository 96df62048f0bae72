package com.elbedor.contentnode.testutils;

import com.elbedor.contentnode.license.GCNLicenseKeyFeature;
import com.elbedor.lib.license.LicenseChecker;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.Assert;

/**
 * Helper class to install a valid Content.Node license that can be used in tests
 * 
 */
public class LicenseHelper {

	/**
	 * Init a valid Content.Node license
	 * 
	 * @throws Exception
	 */
	public static final void init() throws Exception {
		URL licenseKeyResource = LicenseHelper.class.getResource("license.key");
		// Fails with a clear message before toURI is called on a missing resource.
		Assert.assertNotNull("Did not find the license.key", licenseKeyResource);

		LicenseChecker.init(Arrays.asList(GCNLicenseKeyFeature.values()), GCNLicenseKeyFeature.CN,
				new File(licenseKeyResource.toURI()), true, true);
		LicenseChecker.doLicenseCheck(true, null, null);

		// The result reflects the check that was just forced above.
		Assert.assertTrue("License not valid", LicenseChecker.isValidLicense());
	}
}
