/*
 * Tests auto-activation with PowerMock by partially mocking static methods of VersionProvider and
 * LicenseChecker, so the product version, hardware checksum and serial are fixed. It then
 * initialises the checker with a temporary file and runs doAutoactivation. It passes when
 * forceInfo is called once with the expected message and a null second argument, never with two
 * non-null arguments, and activation returns true.
 */
package com.elbedor.lib.license;

import com.elbedor.contentnode.version.Version;
import com.elbedor.lib.version.AbstractVersion;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Test cases for testing the Contentnode-specific license checker implementation
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ LicenseChecker.class, VersionProvider.class })
@PowerMockIgnore("javax.*")
public class CNLicenseCheckerTest {
	private final static String LICENSE_KEY = "0000-0000-0000-0000-0000-0000-0000-0000";
	private File tmpFolder;

	@Before
	public void setUp() throws IOException {
		// Creates a new empty temporary file for each test, named with the test class as prefix,
		// and hands it to LicenseChecker.init.
		tmpFolder = File.createTempFile(CNLicenseCheckerTest.class.getCanonicalName(), null);
	}

	@After
	public void tearDown() throws IOException {
		// The boolean returned by delete is ignored, so a failed cleanup does not fail the test.
		tmpFolder.delete();
	}

	/**
	 * Test the auto-activation
	 * @throws Exception
	 */
	@Test
	public void testDoActivation() throws Exception {
		// Spying makes static methods partially mocked: only the stubbed calls change, and the
		// others run real code. This must happen before any stubbing below.
		PowerMockito.spy(VersionProvider.class);
		PowerMockito.spy(LicenseChecker.class);

		// Mock the contentnode version
		Version version = Mockito.mock(Version.class);
		Mockito.when(version.getVersion()).thenReturn("1.0.0");
		// Only getVersion called with Feature.CN returns the mock; calls with other arguments
		// still reach the real method.
		PowerMockito.doAnswer(new Answer<AbstractVersion>() {
			@Override
			public AbstractVersion answer(InvocationOnMock invocation) throws Throwable {
				return version;
			}
		}).when(VersionProvider.class, "getVersion", Feature.CN);

		// The message containing the URL that should be used for the activation
		String msg = "Trying auto-activation via https://licensing.example/service/activation/?sn=0000-0000-0000-0000-0000-0000-0000-0000&version=1.0.0&hw=0000-0000-0000-0000-0000-0000-0000-0000&product=CN&activate=1";
		PowerMockito.when(LicenseChecker.getHWChecksum(false, 2)).thenReturn("FAKECHECKSUM");
		PowerMockito.when(LicenseChecker.getSerial()).thenReturn("0000-0000-0000-0000-0000-0000-0000-0000");

		// Fail when forceInfo is invoked with a non-null second argument
		PowerMockito.doAnswer(new Answer<Object>() {
			@Override
			public Object answer(InvocationOnMock invocation) {
				Object args[] = invocation.getArguments();
				if (args[1] instanceof Throwable) {
					Throwable t = (Throwable) args[1];
					t.printStackTrace();
				}
				Assert.fail("forceInfo was invoked with {" + args[0] + "," + args[1] + "}");
				return null;
			}
		}).when(LicenseChecker.class, "forceInfo", Mockito.anyString(), Mockito.isNotNull());

		// init must run before doAutoactivation.
		LicenseChecker.init(Feature.CN, tmpFolder, false, false);
		boolean result = LicenseChecker.doAutoactivation();

		// Verify that the expected method was called
		PowerMockito.verifyPrivate(LicenseChecker.class, Mockito.times(1)).invoke("forceInfo", msg, null);
		// This complements the failing answer above, catching calls that Assert.fail did not
		// surface.
		PowerMockito.verifyPrivate(LicenseChecker.class, Mockito.never()).invoke("forceInfo", Mockito.notNull(), Mockito.notNull());
		Assert.assertTrue("The activation should be successful", result);
	}
}
