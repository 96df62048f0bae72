package com.elbedor.contentnode.factory.url;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.render.RenderUrlFactory;

/**
 * URLs of the published pages and files: the publish directory of the folder and the file name,
 * with "http://host" in front for link way 1 (host). File links with link way 16 get the given
 * prefix in front.
 */
public class StaticUrlFactory implements RenderUrlFactory {

	/**
	 * Link way with host
	 */
	public final static int LINKWAY_HOST = 1;

	/**
	 * Link way with a given prefix
	 */
	public final static int LINKWAY_PREFIX = 16;

	private int linkWay;

	private int fileLinkWay;

	private String fileLinkPrefix;

	/**
	 * Create the factory
	 * @param linkWay link way of pages
	 * @param fileLinkWay link way of files (-1 for the one of pages)
	 * @param fileLinkPrefix prefix of file links for link way 16
	 */
	public StaticUrlFactory(int linkWay, int fileLinkWay, String fileLinkPrefix) {
		this.linkWay = linkWay;
		this.fileLinkWay = fileLinkWay < 0 ? linkWay : fileLinkWay;
		this.fileLinkPrefix = fileLinkPrefix;
	}

	public String createRenderUrl(Class<?> targetObjectClass, Integer targetObjectId) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		Folder folder;
		String name;
		int way;

		if (Page.class.isAssignableFrom(targetObjectClass)) {
			Page page = t.getObject(Page.class, targetObjectId);

			if (page == null) {
				return "#";
			}
			folder = page.getFolder();
			name = page.getFilename();
			way = linkWay;
		} else if (File.class.isAssignableFrom(targetObjectClass)) {
			File file = t.getObject(File.class, targetObjectId);

			if (file == null) {
				return "#";
			}
			folder = file.getFolder();
			name = file.getName();
			way = fileLinkWay;
		} else {
			throw new NodeException("No URLs for objects of " + targetObjectClass.getName());
		}
		String path = (folder != null && folder.getPublishDir() != null ? folder.getPublishDir() : "/") + name;

		if (way == LINKWAY_PREFIX && fileLinkPrefix != null && File.class.isAssignableFrom(targetObjectClass)) {
			return fileLinkPrefix + path;
		} else if (way == LINKWAY_HOST && folder != null && folder.getNode() != null) {
			return "http://" + folder.getNode().getHost() + path;
		}
		return path;
	}
}
