package com.elbedor.contentnode.publish;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.events.DependencyManager;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.publish.PublishQueue.Action;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.render.RenderResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The publish process: handles the waiting dirt events, changes the online state of pages planned until now, and
 * writes the dirted objects (or, with dirtAll, all online objects) of the nodes into the filesystem and the content
 * repositories; removed objects are removed there. The handled objects leave the publish queue.
 */
public class Publisher implements Runnable {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(Publisher.class);

	/**
	 * Set while the current thread runs a publish process
	 */
	private static ThreadLocal<Boolean> publishing = new ThreadLocal<>();

	/**
	 * The publish process running last (or now)
	 */
	private static volatile Publisher current;

	/**
	 * Phase of the run (null before it starts)
	 */
	protected volatile String phase;

	/**
	 * Distributor of the pages (null until the pages are written)
	 */
	protected volatile PageDistributor distributor;

	/**
	 * Number of pages to write
	 */
	protected volatile int pages;

	/**
	 * Start of writing the pages in ms
	 */
	protected volatile long pagesStart;

	/**
	 * Configuration key
	 */
	protected String configKey;

	/**
	 * True to write all online objects
	 */
	protected boolean dirtAll;

	/**
	 * Time of the run in ms (0 for the start time)
	 */
	protected long timestamp;

	/**
	 * Render result of the run
	 */
	protected RenderResult renderResult = new RenderResult();

	/**
	 * Info of the run
	 */
	protected SimplePublishInfo publishInfo = new SimplePublishInfo(renderResult);

	/**
	 * Create a publisher of the default configuration
	 * @param dirtAll true to write all online objects, false for the dirted ones
	 */
	public Publisher(boolean dirtAll) {
		this(NodeConfigRuntimeConfiguration.getDefault().getConfigKey(), dirtAll);
	}

	/**
	 * Create a publisher
	 * @param configKey configuration key
	 * @param dirtAll true to write all online objects, false for the dirted ones
	 */
	public Publisher(String configKey, boolean dirtAll) {
		this.configKey = configKey;
		this.dirtAll = dirtAll;
	}

	/**
	 * Check whether the current thread runs a publish process
	 * @return true if it does
	 */
	public static boolean isPublishing() {
		return Boolean.TRUE.equals(publishing.get());
	}

	/**
	 * Get the publish process that runs now or ran last
	 * @return publisher or null
	 */
	public static Publisher getCurrent() {
		return current;
	}

	/**
	 * Get the phase of the run
	 * @return phase ("Handling dirt events", "Publishing objects", "Rendering Pages", "Finished"), null before the start
	 */
	public String getPhase() {
		return phase;
	}

	/**
	 * Get the number of pages the run writes
	 * @return number of pages
	 */
	public int getPages() {
		return pages;
	}

	/**
	 * Get the estimated time until the pages are written, from the time the written pages took
	 * @return seconds (0 if unknown)
	 */
	public long getEta() {
		int done = publishInfo.getPublishedPages();
		if (done == 0 || pagesStart == 0) {
			return 0;
		}
		return (System.currentTimeMillis() - pagesStart) * Math.max(pages - done, 0) / done / 1000;
	}

	/**
	 * Get the number of workers rendering a page
	 * @return number of workers
	 */
	public int getActiveThreads() {
		PageDistributor d = distributor;
		return d != null ? d.getActiveThreads() : 0;
	}

	/**
	 * Set the time of the run
	 * @param timestamp time in ms
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Get the render result of the run (return code "OK" or "ERROR" and the messages)
	 * @return render result
	 */
	public RenderResult getRenderResult() {
		return renderResult;
	}

	/**
	 * Get the info of the run
	 * @return publish info
	 */
	public PublishInfo getPublishInfo() {
		return publishInfo;
	}

	/**
	 * Run the publish process in a transaction of its own (errors go into the render result)
	 */
	@Override
	public void run() {
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();
		Transaction t = null;
		try {
			t = ContentNodeFactory.getInstance(configKey).startTransaction(true);
			if (timestamp > 0) {
				t.setTimestamp(timestamp);
			}
			publish(t);
			t.commit();
		} catch (NodeException | RuntimeException e) {
			logger.error("Error in publish process", e);
			renderResult.error(Publisher.class, "Error in publish process", e);
			try {
				if (t != null && t.isOpen()) {
					t.rollback();
				}
			} catch (NodeException e1) {
				logger.error("Could not roll back the publish transaction", e1);
			}
		} finally {
			TransactionManager.setCurrentTransaction(previous);
		}
	}

	/**
	 * Run the publish process in the transaction
	 * @param t transaction (the current one)
	 * @throws NodeException
	 */
	public void publish(Transaction t) throws NodeException {
		if (isPublishing()) {
			return;
		}
		publishing.set(Boolean.TRUE);
		current = this;
		phase = "Handling dirt events";
		try {
			NodeConfig config = t.getNodeConfig();
			ContentNodeFactory factory = ContentNodeFactory.getInstance(configKey);
			DependencyManager.processDirtQueue();
			updateOnlineStatus(t.getUnixTimestamp());
			if (dirtAll) {
				PublishQueue.dirtFolders(null, null, 0, 0, Action.DEPENDENCY);
				PublishQueue.dirtImagesAndFiles(null, null, 0, 0, Action.DEPENDENCY);
				PublishQueue.dirtPublishedPages(null, null, 0, 0, Action.DEPENDENCY);
			}

			phase = "Publishing objects";
			CnMapPublisher cnMapPublisher = new CnMapPublisher(config, renderResult);
			cnMapPublisher.init(renderResult);
			cnMapPublisher.initializeWorkPhases();
			cnMapPublisher.syncObjectTypes(null, null);
			cnMapPublisher.publishObjects(null);

			publishFiles(t, config);

			PagePublisher pagePublisher = PagePublisher.getPagePublisher(config, cnMapPublisher, factory, null, null);
			Map<Integer, Page> pages = new LinkedHashMap<>();
			List<int[]> handled = new ArrayList<>();
			List<Integer> failed = new ArrayList<>();
			List<Integer> nodeIds = DBUtils.select("SELECT id FROM node WHERE disable_publish = 0 ORDER BY id", DBUtils.IDLIST);
			for (Node node : t.getObjects(Node.class, nodeIds)) {
				for (Integer pageId : PublishQueue.getDirtedObjectIds(Page.class, false, node)) {
					Page page = t.getObject(Page.class, pageId);
					if (page != null && page.isOnline()) {
						pages.put(pageId, page);
					} else {
						removePage(pagePublisher, node, page, pageId);
					}
					handled.add(new int[] { pageId, node.getId() });
				}
				for (Integer pageId : PublishQueue.getRemovedObjectIds(Page.class, false, node)) {
					removePage(pagePublisher, node, t.getObject(Page.class, pageId), pageId);
					handled.add(new int[] { pageId, node.getId() });
				}
			}

			Properties distributorConfig = new Properties();
			String loadLimit = config.getDefaultPreferences().getProperty(PageDistributor.LOADLIMIT_PROPERTY);
			if (loadLimit != null) {
				distributorConfig.setProperty(PageDistributor.LOADLIMIT_PROPERTY, loadLimit);
			}
			phase = "Rendering Pages";
			this.pages = pages.size();
			pagesStart = System.currentTimeMillis();
			pagePublisher.initialize(pages.size(), null);
			distributor = new PageDistributor(pages.values(), new AverageSystemLoadMonitor(), publishInfo, distributorConfig, null);
			Page page;
			while ((page = distributor.getNextPage()) != null) {
				try {
					pagePublisher.update(renderResult, page, false);
				} catch (NodeException e) {
					renderResult.error(Publisher.class, "Could not publish " + page, e);
					failed.add(page.getId());
				}
			}
			pagePublisher.finish();

			for (int[] entry : handled) {
				if (failed.contains(entry[0])) {
					continue;
				}
				removeEntry(Page.TYPE_PAGE, entry[0], entry[1]);
			}
			cnMapPublisher.commit();
			cnMapPublisher.setLastMapUpdate();
		} finally {
			phase = "Finished";
			publishing.remove();
		}
	}

	/**
	 * Write the dirted files of the nodes publishing into the filesystem, and remove the written data of removed files;
	 * the handled entries leave the publish queue
	 * @param t transaction
	 * @param config node configuration
	 * @throws NodeException
	 */
	protected void publishFiles(Transaction t, NodeConfig config) throws NodeException {
		FilePublisher filePublisher = new FilePublisher(config, renderResult);
		List<Integer> nodeIds = DBUtils.select("SELECT id FROM node WHERE disable_publish = 0 AND publish_fs = 1 ORDER BY id", DBUtils.IDLIST);
		for (Node node : t.getObjects(Node.class, nodeIds)) {
			for (Integer fileId : PublishQueue.getDirtedObjectIds(com.elbedor.contentnode.object.File.class, false, node)) {
				com.elbedor.contentnode.object.File file = t.getObject(com.elbedor.contentnode.object.File.class, fileId);
				if (file != null) {
					try {
						filePublisher.writeFile(node, file);
						removeEntry(PublishQueue.getObjType(file.getClass()), fileId, node.getId());
					} catch (NodeException e) {
						logger.error("Could not publish " + file, e);
						renderResult.error(Publisher.class, "Could not publish " + file, e);
					}
				}
			}
			for (Integer fileId : PublishQueue.getRemovedObjectIds(com.elbedor.contentnode.object.File.class, false, node)) {
				com.elbedor.contentnode.object.File file = t.getObject(com.elbedor.contentnode.object.File.class, fileId);
				if (file != null) {
					filePublisher.removeFile(node, file.getFolder(), file.getName());
				}
				removeEntry(com.elbedor.contentnode.object.File.TYPE_FILE, fileId, node.getId());
			}
		}
	}

	/**
	 * Remove the (not delayed) entries of an object handled for a node from the publish queue
	 * @param objType object type
	 * @param objId object id
	 * @param nodeId node id
	 * @throws NodeException
	 */
	protected void removeEntry(int objType, int objId, int nodeId) throws NodeException {
		PublishQueue.removeEntries(objType, objId, nodeId);
	}

	/**
	 * Publish the pages planned to go online and take offline the pages planned to go offline until now
	 * @param now current time
	 * @throws NodeException
	 */
	protected void updateOnlineStatus(int now) throws NodeException {
		List<Integer> online = DBUtils.select("SELECT id FROM page WHERE deleted = 0 AND time_pub > 0 AND time_pub <= ?", ps -> ps.setInt(1, now),
				DBUtils.IDLIST);
		DBUtils.executeUpdate("UPDATE page SET online = 1, modified = 0, status = 1, time_pub = 0, planned = IF(time_off > 0, 1, 0)"
				+ " WHERE deleted = 0 AND time_pub > 0 AND time_pub <= ?", now);
		List<Integer> offline = DBUtils.select("SELECT id FROM page WHERE deleted = 0 AND time_off > 0 AND time_off <= ?", ps -> ps.setInt(1, now),
				DBUtils.IDLIST);
		DBUtils.executeUpdate("UPDATE page SET online = 0, status = 3, time_off = 0, planned = IF(time_pub > 0, 1, 0)"
				+ " WHERE deleted = 0 AND time_off > 0 AND time_off <= ?", now);
		for (Integer id : online) {
			PublishQueue.dirtObject(Page.TYPE_PAGE, id, Action.MODIFY, 0);
		}
		for (Integer id : offline) {
			PublishQueue.dirtObject(Page.TYPE_PAGE, id, Action.DELETE, 0);
		}
		if (!online.isEmpty() || !offline.isEmpty()) {
			TransactionManager.getCurrentTransaction().clearNodeObjectCache();
		}
	}

	/**
	 * Remove a page of a node from the filesystem and the content repository
	 * @param pagePublisher page publisher
	 * @param node node
	 * @param page page (null if it does not exist any more)
	 * @param pageId page id
	 * @throws NodeException
	 */
	protected void removePage(PagePublisher pagePublisher, Node node, Page page, int pageId) throws NodeException {
		String path = null;
		if (page != null) {
			Folder folder = page.getFolder();
			if (folder != null) {
				path = PagePublisher.getPublishPath(node, folder, page);
			}
		}
		pagePublisher.remove(node, pageId, path);
	}
}
