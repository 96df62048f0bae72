package com.elbedor.contentnode.tests.impl;

import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.tests.rendering.ContentNodeTestContext;
import com.elbedor.contentnode.tests.rendering.ITestCompareLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import org.junit.Assert;

/**
 * Provides access to the valid static page loading-renderer.
 * <p>This implementation is using static content stored in the reference directory for comparison, with
 * regex modifiable content.</p>
 */
public class SimpleTestCompareLoader implements ITestCompareLoader {

	/**
	 * Parent test context.
	 */
	private ContentNodeTestContext testContext;

	/**
	 * The configuration key from which the reference directory is configured
	 */
	private static final String PUBDIR_KEY = "pubdir";

	/**
	 * The reference directory
	 */
	private File pubdir;

	/**
	 * The directory with regex property files
	 */
	private File regexdir;

	/**
	 * Constructor.
	 * @param testContext Test context.
	 */
	public SimpleTestCompareLoader(ContentNodeTestContext testContext) {
		this.testContext = testContext;

		Properties props = new Properties();

		try {
			// The properties file is looked up next to this class. If it is missing, the null
			// stream makes load fail.
			try (InputStream in = SimpleTestCompareLoader.class.getResourceAsStream("SimpleTestCompareLoader.properties")) {
				props.load(in);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		try {
			URL pubDirRes = getClass().getClassLoader().getResource(props.getProperty(PUBDIR_KEY));

			// pubdir and regexdir stay null when their resource is not found. File(URI) only
			// accepts file: URLs, so resources inside a jar fail here.
			if (pubDirRes != null) {
				pubdir = new File(pubDirRes.toURI());
			}

			URL regexRes = getClass().getClassLoader().getResource("com/elbedor/contentnode/tests/rendering/references/regexes");

			if (regexRes != null) {
				regexdir = new File(regexRes.toURI());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the directory where reference files are stored
	 * @return the reference directory
	 */
	public File getReferenceDirectory() {
		return pubdir;
	}

	/**
	 * Get reference file with given name.
	 * @param fileName File name.
	 * @return File with the given name.
	 */
	public InputStream getReferenceFile(final String fileName) {
		String path = "com/elbedor/contentnode/tests/rendering/references/pub/" + fileName;
		InputStream stream = getClass().getClassLoader().getResourceAsStream(path);

		Assert.assertNotNull("Could not find reference file [" + fileName + "] at classpath location [" + path + "]", stream);

		return stream;
	}

	/**
	 * @see com.elbedor.contentnode.tests.rendering.ITestCompareLoader#loadComparableSource(com.elbedor.contentnode.object.Page)
	 */
	@Override
	public String loadComparableSource(Page page) {
		testContext.setCurrentTransaction();

		// Builds a path like "/host/pub/news/a.html" from the hostname, node publish dir, folder
		// publish dir and file name.
		StringBuffer filePath = new StringBuffer().append('/');

		try {
			Folder folder = page.getFolder();

			filePath.append(folder.getNode().getHostname()).append('/').append(folder.getNode().getPublishDir()).append('/')
				.append(folder.getPublishDir()).append('/').append(page.getFilename());

			InputStreamReader in = new InputStreamReader(getReferenceFile(filePath.toString()), "UTF-8");
			StringBuffer source = new StringBuffer();
			char[] buf = new char[1024];
			int read;

			// The loop stops when read returns -1 at end of stream.
			while ((read = in.read(buf)) > 0) {
				source.append(buf, 0, read);
			}
			in.close();
			String ret = source.toString();

			// now check for the appropriate regexes files
			File file = new File(regexdir, filePath.toString() + ".properties");

			System.out.println(file.getAbsolutePath());
			// Walks up from the page's file to regexdir. The page rules run first, then each
			// directory's global.properties from the innermost outwards.
			for (; !file.equals(regexdir); file = file.getParentFile()) {
				File fileProps = file;

				if (file.isDirectory()) {
					fileProps = new File(file, "global.properties");
				}

				if (fileProps.exists()) {
					Properties props = new Properties();

					FileInputStream propsIn = new FileInputStream(fileProps);

					try {
						props.load(propsIn);
					} finally {
						propsIn.close();
					}

					// Indexes start at 0 and must be contiguous, because the first missing regex
					// ends the file and later entries are ignored.
					for (int i = 0; ; i++) {
						String regex = props.getProperty("regex." + i + ".regex");
						String replace = props.getProperty("regex." + i + ".replace");
						String matches = props.getProperty("regex." + i + ".filematch");

						if (regex == null) {
							// no more regexes defined in this file
							break;
						} else if (matches == null || page.getFilename().matches(matches)) {
							// The replacement follows replaceAll syntax, so "$1" refers to a group
							// and a literal "$" needs escaping.
							ret = ret.replaceAll(regex, replace);
						}
					}
				}
			}
			return ret;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
