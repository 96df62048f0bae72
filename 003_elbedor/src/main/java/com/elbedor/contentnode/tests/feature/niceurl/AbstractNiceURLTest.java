package com.elbedor.contentnode.tests.feature.niceurl;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.NodeObjectWithAlternateUrls;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.tests.utils.ContentNodeTestDataUtils;
import com.elbedor.contentnode.tests.utils.TestedType;

/**
 * Base of the tests of nice and alternate URLs: creates objects of a tested type with URLs
 */
public abstract class AbstractNiceURLTest {

	/**
	 * Create an object of the type with the nice URL (in its own transaction)
	 * @param type type
	 * @param folder folder
	 * @param template template (for pages)
	 * @param niceUrl nice URL
	 * @return stored object
	 * @throws NodeException
	 */
	protected NodeObjectWithAlternateUrls createObjectWithNiceUrl(TestedType type, Folder folder, Template template, String niceUrl) throws NodeException {
		return createObjectWithAlternateUrls(type, folder, template, niceUrl);
	}

	/**
	 * Create an object of the type with the nice URL and alternate URLs (in its own transaction)
	 * @param type type
	 * @param folder folder
	 * @param template template (for pages)
	 * @param niceUrl nice URL
	 * @param alternateUrls alternate URLs
	 * @return stored object
	 * @throws NodeException
	 */
	protected NodeObjectWithAlternateUrls createObjectWithAlternateUrls(TestedType type, Folder folder, Template template, String niceUrl,
			String... alternateUrls) throws NodeException {
		return Trx.supply(() -> {
			NodeObject object = type.create(folder, template);
			return (NodeObjectWithAlternateUrls) ContentNodeTestDataUtils.update(object, o -> {
				((NodeObjectWithAlternateUrls) o).setNiceUrl(niceUrl);
				((NodeObjectWithAlternateUrls) o).setAlternateUrls(alternateUrls);
			});
		});
	}
}
