/*
 * Runs JUnit Selenium tests against one browser session per test class. setUpOnce loads
 * selenium.properties and picks the locale bundle. It reserves and sets up a sandbox when no
 * direct_url is given, then builds a remote or local WebDriver, opens the start URL and logs in.
 * The static driver, bundle, sandbox and properties are shared by every test method of the class.
 * setUp wraps that driver in a new Navigation before each test, and tearDownOnce frees the sandbox
 * and ends the browser.
 */
package com.elbedor.contentnode.tests.selenium.tests;

import com.elbedor.contentnode.tests.selenium.pages.LoginPage;
import com.elbedor.contentnode.tests.selenium.pages.Navigation;
import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.sandbox.GCNSandbox;
import com.thoughtworks.selenium.Selenium;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.openqa.selenium.Platform;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Abstract Class for all Selenium Tests
 * 
 * All login information and browser specifications
 * can be found inside the property file.
 * 
 * Sets up one sandbox for all tests, unless a direct URL is configured.
 */
public abstract class AbstractSeleniumTest {

	protected static WebDriver driver;
	protected static ResourceBundle bundle;
	protected static GCNSandbox sandbox;
	protected static Selenium selenium;
	protected static Properties prop;
	protected Navigation navigation;
	/**
	 * True when direct_url is missing or empty; it decides both whether setUpOnce reserves a
	 * sandbox and whether tearDownOnce frees one.
	 */
	private static boolean reserveSandbox;
	/**
	 * True only when hub_location is set to a non-empty value; it chooses RemoteWebDriver over a
	 * local driver.
	 */
	private static boolean isRemote;

	@Before
	public void setUp() {
		// This works because JUnit runs @BeforeClass before @Before, so the static driver already
		// exists here.
		navigation = new Navigation(driver);
	}

	@BeforeClass
	public static void setUpOnce() throws Exception {
		prop = new Properties();
		// If the resource is absent, getResourceAsStream returns null and the load call fails.
		InputStream in = AbstractSeleniumTest.class.getResourceAsStream("/com/elbedor/contentnode/testutils/selenium.properties");
		prop.load(in);
		in.close();
		isRemote = (prop.getProperty("hub_location") != null && !prop.getProperty("hub_location").equals("")) ? true : false;
		reserveSandbox = (prop.getProperty("direct_url") == null || prop.getProperty("direct_url").equals("")) ? true : false;
		// The language and country properties choose the contentnode bundle whose localized labels
		// the page objects use for menu clicks.
		Locale locale = new Locale(prop.getProperty("language"), prop.getProperty("country"));
		bundle = ResourceBundle.getBundle("contentnode", locale);
		String browser = prop.getProperty("browser");
		String version = prop.getProperty("gcn_version");

		// An empty or missing gcn_version falls back to TestEnvironment.getVersion().
		if (version == null || version.equals("")) {
			version = TestEnvironment.getVersion();
		}
		// Reserve a sandbox, if needed
		if (reserveSandbox) {
			sandbox = new GCNSandbox();
			sandbox.reserve();
			sandbox.setupGCNUsingAutoupdate(true, false, version);
		}
		if (isRemote) {
			DesiredCapabilities capabilities = new DesiredCapabilities();
			capabilities.setBrowserName(browser);
			if (prop.getProperty("platform") != null && !prop.getProperty("platform").equals("")) {
				// The value must match a Platform enum constant name exactly, or valueOf throws
				// IllegalArgumentException.
				capabilities.setPlatform(Platform.valueOf(prop.getProperty("platform")));
			}
			if (prop.getProperty("browser_version") != null && !prop.getProperty("browser_version").equals("")) {
				capabilities.setVersion(prop.getProperty("browser_version"));
			}
			if (browser.equals("chrome")) {
				capabilities.setCapability("chrome.switches",Arrays.asList("--disable-webgl","--disable-popup-blocking"));
			}

			driver = new RemoteWebDriver(new URL(prop.getProperty("hub_location")), capabilities);
		} else {
			// local execution
			if(browser.equals("chrome")) {
				// The local Chrome driver reads this system property, so it must be set before
				// ChromeDriver is constructed.
				System.setProperty("webdriver.chrome.driver", prop.getProperty("path_to_local_driver"));
				driver = new ChromeDriver();
			} else if (browser.equals("internet explorer")) {
				driver = new InternetExplorerDriver();
			} else if (browser.equals("firefox")) {
				FirefoxProfile p = new FirefoxProfile();
				driver = new FirefoxDriver(p);
			} else {
				// Any other browser value, for example "safari", aborts the whole test class.
				throw new Exception("No supported browser specified in Property-File");
			}
		}

		//Set the URL or construct an URL
		if(reserveSandbox) {
			driver.get("http://" + sandbox.getHostname());
		} else {
			driver.get(prop.getProperty("direct_url"));
		}
		// ms_to_wait is read as milliseconds, so "5000" makes each element lookup retry for up to
		// five seconds; a non-numeric value throws NumberFormatException.
		driver.manage().timeouts().implicitlyWait(Integer.parseInt(prop.getProperty("ms_to_wait")), TimeUnit.MILLISECONDS);

		// Maximize browser for local execution only
		if (!isRemote) {
			driver.manage().window().maximize();
		}

		//Login as default user
		login(prop.getProperty("username"), prop.getProperty("password"));
	}


	/**
	 * Logs in with a user given by username and password
	 * 
	 * @param username
	 * @param password
	 */
	public static void login(String username, String password) {
		LoginPage page = new LoginPage(driver, new Navigation(driver));
		page.loginAs(username, password);
	}


	@AfterClass
	public static void tearDownOnce() throws Exception {
		//Close the sandbox
		if(reserveSandbox) {
			// The sandbox is only freed when reserveSandbox is true, because otherwise no sandbox
			// was created.
			sandbox.free();
		}
		//Quit the browser
		driver.close();
		// close shuts only the current window, while quit ends the whole driver session.
		driver.quit();
	}
}
