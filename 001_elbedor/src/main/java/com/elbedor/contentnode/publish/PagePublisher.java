package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.etc.IWorkPhase;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RendererFactory;
import com.elbedor.lib.render.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Publishes pages: renders them with their template and writes them into the filesystem (below the publish
 * directory, for nodes publishing into the filesystem) and into the content repository (through the
 * {@link CnMapPublisher}, for nodes publishing into a content map).
 */
public class PagePublisher {

	/**
	 * Node configuration
	 */
	protected NodeConfig config;

	/**
	 * Publisher of the content repositories
	 */
	protected CnMapPublisher cnMapPublisher;

	/**
	 * Factory
	 */
	protected ContentNodeFactory factory;

	/**
	 * Info of the publish run (may be null)
	 */
	protected SimplePublishInfo publishInfo;

	/**
	 * Work phase (may be null)
	 */
	protected IWorkPhase workPhase;

	/**
	 * Filesystem publisher
	 */
	protected FilePublisher filePublisher;

	/**
	 * Get a page publisher
	 * @param config node configuration
	 * @param cnMapPublisher publisher of the content repositories
	 * @param factory factory
	 * @param publishInfo info of the publish run (may be null)
	 * @param workPhase work phase (may be null)
	 * @return page publisher
	 */
	public static PagePublisher getPagePublisher(NodeConfig config, CnMapPublisher cnMapPublisher, ContentNodeFactory factory, SimplePublishInfo publishInfo,
			IWorkPhase workPhase) {
		PagePublisher publisher = new PagePublisher(config, cnMapPublisher, factory);
		publisher.publishInfo = publishInfo;
		publisher.workPhase = workPhase;
		return publisher;
	}

	/**
	 * Create a page publisher
	 * @param config node configuration
	 * @param cnMapPublisher publisher of the content repositories (may be null)
	 * @param factory factory
	 */
	public PagePublisher(NodeConfig config, CnMapPublisher cnMapPublisher, ContentNodeFactory factory) {
		this.config = config;
		this.cnMapPublisher = cnMapPublisher;
		this.factory = factory;
		this.filePublisher = new FilePublisher(config, cnMapPublisher != null ? cnMapPublisher.getRenderResult() : new RenderResult());
	}

	/**
	 * Prepare publishing a number of pages
	 * @param pageCount number of pages to publish
	 * @param workPhase work phase counting the pages (null to keep the one given before)
	 */
	public void initialize(int pageCount, IWorkPhase workPhase) {
		if (workPhase != null) {
			this.workPhase = workPhase;
		}
		if (this.workPhase != null) {
			this.workPhase.addWork(pageCount);
		}
		if (publishInfo != null) {
			publishInfo.setRemainingPages(pageCount);
		}
	}

	/**
	 * Render a page and write it (into the filesystem and the content repository of its node)
	 * @param renderResult render result
	 * @param page page
	 * @param simulate true to render only, without writing
	 * @return true if the page was rendered
	 * @throws NodeException
	 */
	public boolean update(RenderResult renderResult, Page page, boolean simulate) throws NodeException {
		if (page == null || page.getTemplate() == null) {
			return false;
		}
		Folder folder = page.getFolder();
		Node node = folder.getNode();
		String content = render(renderResult, page);
		if (!simulate) {
			if (node.doPublishFilesystem()) {
				File file = getPublishFile(node, folder, page);
				try {
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new NodeException("Could not write " + page + " to " + file, e);
				}
			}
			if (cnMapPublisher != null && node.doPublishContentmap()) {
				cnMapPublisher.publishObject(node, page, content);
			}
		}
		if (workPhase != null) {
			workPhase.doneWork();
		}
		if (publishInfo != null) {
			publishInfo.pagePublished();
		}
		return true;
	}

	/**
	 * Remove a page from the filesystem and the content repository of a node
	 * @param node node
	 * @param pageId page id
	 * @param filePath path of the written file below the host (null if unknown)
	 * @throws NodeException
	 */
	public void remove(Node node, int pageId, String filePath) throws NodeException {
		if (filePath != null) {
			File file = filePublisher.getPublishFile(node.getHostname(), filePath);
			if (file.exists() && !file.delete()) {
				throw new NodeException("Could not remove " + file);
			}
		}
		if (cnMapPublisher != null) {
			cnMapPublisher.removeObject(node, Page.TYPE_PAGE, pageId);
		}
	}

	/**
	 * Finish publishing the pages
	 */
	public void finish() {
		if (workPhase != null) {
			workPhase.done();
		}
	}

	/**
	 * Get the file a page is written to
	 * @param node node
	 * @param folder folder of the page
	 * @param page page
	 * @return file
	 */
	public File getPublishFile(Node node, Folder folder, Page page) {
		return filePublisher.getPublishFile(node.getHostname(), getPublishPath(node, folder, page));
	}

	/**
	 * Get the path of a page below the host: publish directories of node and folder and the file name
	 * @param node node
	 * @param folder folder
	 * @param page page
	 * @return path
	 */
	public static String getPublishPath(Node node, Folder folder, Page page) {
		String filename = page.getFilename();
		if (filename == null || filename.isEmpty()) {
			filename = page.getId() + ".html";
		}
		return (ObjectTransformer.getString(node.getPublishDir(), "") + "/" + ObjectTransformer.getString(folder.getPublishDir(), "") + "/" + filename)
				.replaceAll("/+", "/");
	}

	/**
	 * Render a page in publish mode
	 * @param renderResult render result
	 * @param page page
	 * @return content
	 * @throws NodeException
	 */
	protected String render(RenderResult renderResult, Page page) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		TemplateRenderer renderer = RendererFactory.getRenderer("content");
		if (renderer == null) {
			throw new NodeException("No renderer {content} is registered");
		}
		RenderType previous = t.getRenderType();
		RenderType renderType = RenderType.getDefaultRenderType(config.getDefaultPreferences(), RenderType.EM_PUBLISH, null, 0);
		t.setRenderType(renderType);
		renderType.push(page);
		try {
			return renderer.render(renderResult, page.getTemplate().getSource());
		} finally {
			renderType.pop();
			t.setRenderType(previous);
		}
	}
}
