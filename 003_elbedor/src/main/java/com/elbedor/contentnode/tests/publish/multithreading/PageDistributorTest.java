/*
 * Tests that a PageDistributor limited to a load of 3 spreads 700 CPU-heavy fake pages over 10
 * worker threads, so that every page gets processed and the active-worker count never drops to
 * zero while work remains. Each worker registers a shared no-op DummyTransaction as current, then
 * pulls pages with getNextPage until it gets null. Two helper threads poll once a second while the
 * shared volatile testRunning flag is true: one prints system load, the other watches the
 * distributor's active thread count and records an idle sample in idleThreads. The main thread
 * joins all workers, clears testRunning to stop the pollers, and then asserts on each page's
 * workDone flag and on idleThreads.
 */
package com.elbedor.contentnode.tests.publish.multithreading;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.exception.ReadOnlyException;
import com.elbedor.api.lib.i18n.Language;
import com.elbedor.contentnode.etc.ContentNodeDate;
import com.elbedor.contentnode.object.Content;
import com.elbedor.contentnode.object.ContentLanguage;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.object.PageVersion;
import com.elbedor.contentnode.object.PublishWorkflow;
import com.elbedor.contentnode.object.SystemUser;
import com.elbedor.contentnode.object.Template;
import com.elbedor.contentnode.perm.PermHandler;
import com.elbedor.contentnode.publish.AverageSystemLoadMonitor;
import com.elbedor.contentnode.publish.LoadMonitor;
import com.elbedor.contentnode.publish.PageDistributor;
import com.elbedor.contentnode.publish.PublishThreadInfo;
import com.elbedor.contentnode.publish.SimplePublishInfo;
import com.elbedor.contentnode.factory.MulticonnectionTransaction;
import com.elbedor.contentnode.factory.ObjectFactory;
import com.elbedor.contentnode.factory.Session;
import com.elbedor.contentnode.factory.TransactionException;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Transactional;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.lib.base.object.NodeObjectInfo;
import com.elbedor.lib.datasource.SQLHandle;
import com.elbedor.lib.db.DBHandle;
import com.elbedor.lib.etc.AsynchronousJob;
import com.elbedor.lib.etc.NodeConfig;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.Renderable;
import com.elbedor.lib.xnl.jaxb.XNLAllConfigs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Test;

public class PageDistributorTest {

	/**
	 * Number of pages handed to the distributor. Each page runs a million-step arithmetic loop, so
	 * 700 of them keep the CPU busy long enough for the load monitor to register real load.
	 */
	public static final int HEAVY_PAGES_COUNT = 700;
	
	/**
	 * Number of worker threads that share the single PageDistributor and compete for its pages.
	 */
	public static final int WORKERS_COUNT = 10;
	
	/**
	 * Written by the main thread after all workers are joined and read in the loops of both
	 * polling threads; volatile so those loops see the change and stop.
	 */
	private volatile boolean testRunning = true;
	
	/**
	 * Set only by the idle watcher thread and read by the main thread at the end; once true it is
	 * never reset, so a single idle sample fails the test.
	 */
	private volatile boolean idleThreads = false;
	
	/**
	 * One instance is shared by all workers; every method in DummyTransaction does nothing or
	 * returns null, 0 or false.
	 */
	private MulticonnectionTransaction transaction = new DummyTransaction();
	
	/**
	 * Uses 700 heavy pages, 10 workers and a load limit of 3, so the distributor has to hold back
	 * some workers while keeping at least one busy.
	 */
	@Test
	public void testLoadLimit() {
		// Diagnostic only: prints the average system load each second and makes no assertions.
		Thread loadDebug = new Thread(new Runnable() {
			
			@Override
			public void run() {
				AverageSystemLoadMonitor aslm = new AverageSystemLoadMonitor();
				
				while (testRunning) {
					System.out.println("Load: " + aslm.getLoad());
					try {
						// An interrupt is swallowed and the loop keeps going; only testRunning
						// ends it.
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		});
		
		loadDebug.start();
		// The same list is given to the distributor and checked after the workers finish, so every
		// page object handed out is one the final check inspects.
		List<HeavyDummyPage> heavyPages = new Vector<HeavyDummyPage>();
		for (int i = 0; i < HEAVY_PAGES_COUNT; i++) {
			heavyPages.add(new HeavyDummyPage());
		}
		// A separate monitor instance from the one in the debug thread; only this one is given to
		// the distributor.
		LoadMonitor loadMonitor = new AverageSystemLoadMonitor();
		Properties pageDistributorConfig = new Properties();
		// The limit is stored as the string "3" because the configuration is a Properties object.
		pageDistributorConfig.put("contentnode.config.loadbalancing.loadlimit", "3");
		
		final PageDistributor pd = new PageDistributor(heavyPages, loadMonitor, new SimplePublishInfo(new RenderResult()), pageDistributorConfig, null);
		
		List<Thread> threads = new Vector<Thread>();
		// Each worker starts right away, so pages may already be handed out before the idle
		// watcher thread exists.
		for (int i = 0; i < WORKERS_COUNT; i++) {
			Thread thread = new Thread(new DummyWorker(pd));
			threads.add(thread);
			thread.start();
		}
		
		// watches whether all workers are idle while work is still pending
		Thread idleWorkersTestThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (testRunning) {
					// Samples the distributor's count of threads currently allowed to work.
					int activeWokrers = pd.getActiveThreads();
					// A count below one means no worker was active at the moment of the sample.
					// The flag is never cleared, so one such sample is enough to fail the test
					// later.
					if (activeWokrers < 1) {
						idleThreads = true;
					}
					
					System.out.println("Active workers: " + activeWokrers);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		});
		
		idleWorkersTestThread.start();
		
		// Joins the workers in list order. The main thread continues only after every worker's
		// getNextPage loop has returned null.
		for (Iterator<Thread> threadIterator = threads.iterator(); threadIterator.hasNext();) {
			try {
				threadIterator.next().join();
			} catch (InterruptedException e) {
				// An interrupt of the main thread while waiting counts as a test failure, not as a
				// finished run.
				Assert.fail("Test interrupted");
			}
		}
		
		// Stops both polling threads. They are not joined; each leaves its loop after its current
		// one-second sleep.
		testRunning = false;
		
		// Any page whose workDone is still false was never handed to a worker. This check runs
		// before the idle check, so a lost page is reported first.
		for (Iterator<HeavyDummyPage> pageIterator = heavyPages.iterator(); pageIterator.hasNext();) {
			DummyPage page = pageIterator.next();
			if (!page.isWorkDone()) {
				Assert.fail("The work was not distributed correctly. Some pages were not processed.");
			}
		}
		
		if (idleThreads) {
			Assert.fail("All wokrers were idle at some point of the test although there was work to do!");
		}
	}
	
	/**
	 * Pulls pages from the shared distributor and runs their doWork until the distributor has none
	 * left.
	 */
	private class DummyWorker implements Runnable {
		private PageDistributor distributor;
		
		public DummyWorker(PageDistributor distributor) {
			this.distributor = distributor;
		}
		
		@Override
		public void run() {
			DummyPage p;
			// Registers the dummy transaction before the first getNextPage call, so the page loop
			// runs with a current transaction set.
			TransactionManager.setCurrentTransaction(transaction);
			// The cast holds because the test only gives the distributor HeavyDummyPage instances.
			// A null return ends this worker's loop.
			while ((p = (DummyPage) distributor.getNextPage()) != null) {
				p.doWork();
			}
		}
	}
	
	/**
	 * Simulates work that waits instead of computing: it sleeps half a second, so it adds little
	 * CPU load. An interrupt is ignored, and the page is still marked done.
	 */
	private class LightDummyPage extends DummyPage {
		@Override
		public void doWork() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			setWorkDone(true);
		}
	}
	
	/**
	 * Simulates CPU-bound rendering. The loop does a million random multiply-adds whose result is
	 * thrown away; it exists only to burn processor time before the page is marked done.
	 */
	private class HeavyDummyPage extends DummyPage {
		
		@Override
		public void doWork() {
			double d = 1;
			for (int i = 1; i <= 1000000; i++) {
				d = d + (Math.random() - 0.5) * i; 
			}
			
			setWorkDone(true);
		}
	}
	
	/**
	 * A Page whose inherited API is stubbed out. The only state it adds is the workDone flag used
	 * by the test's final check.
	 */
	private abstract  class DummyPage extends Page {

		protected DummyPage() {
			// Passes null for both Page constructor arguments; none of the stubs below read any
			// state set by the constructor.
			super(null, null);
		}
		
		public abstract void doWork();
		
		/**
		 * Written by the worker that processed the page and read by the main thread only after
		 * join. Thread.join gives a happens-before edge, so the read sees the write without
		 * volatile.
		 */
		protected boolean workDone = false;
		
		/**
		 * From here on each Page method returns null, 0 or false, or does nothing, so the page
		 * carries no real content, dates, language or folder.
		 */
		public boolean dirtPage() throws NodeException {
			return false;
		}

		public ContentNodeDate getCDate() {
			return null;
		}

		@Override
		public Content getContent() throws NodeException {
			return null;
		}

		@Override
		public Object getContentsetId() {
			return null;
		}

		public SystemUser getCreator() throws NodeException {
			return null;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public String setDescription(String description) throws ReadOnlyException {
			return null;
		}

		@Override
		public ContentNodeDate getEDate() {
			return null;
		}

		@Override
		public SystemUser getEditor() throws NodeException {
			return null;
		}

		public ContentNodeDate getExpireDate() {
			return null;
		}

		@Override
		public String getFilename() {
			return null;
		}

		@Override
		public String setFilename(String filename) throws ReadOnlyException {
			return null;
		}

		@Override
		public Folder getFolder() throws NodeException {
			return null;
		}

		public Object getFolderId() throws NodeException {
			return null;
		}

		public ContentLanguage getLanguage() throws NodeException {
			return null;
		}

		@Override
		public ContentLanguage setLanguage(ContentLanguage language) throws ReadOnlyException {
			return null;
		}

		@Override
		public Object getLanguageId() {
			return null;
		}

		@Override
		public Object setLanguageId(Object id) throws ReadOnlyException {
			return null;
		}

		public Page getLanguageVariant(String language) throws NodeException {
			return null;
		}

		public List getLanguageVariants(boolean considerNodeLanguages) throws NodeException {
			return null;
		}

		public String getLanguageVariantsPHPSerialized() {
			return null;
		}

		/**
		 * Returns 0, so the page reports no published version.
		 */
		public int getLastPublishedVersion() throws NodeException {
			return 0;
		}

		protected List getModifiedContenttags(int firsttimestamp, int lasttimestamp) throws NodeException {
			return null;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String setName(String name) throws ReadOnlyException {
			return null;
		}

		public ContentNodeDate getPDate() {
			return null;
		}

		@Override
		public int getPriority() {
			return 0;
		}

		@Override
		public int setPriority(int priority) throws ReadOnlyException {
			return 0;
		}

		public SystemUser getPublisher() throws NodeException {
			return null;
		}

		/**
		 * Status is always 0; nothing in the test relies on it.
		 */
		@Override
		public int getStatus() throws NodeException {
			return 0;
		}

		@Override
		public Template getTemplate() throws NodeException {
			return null;
		}

		public ContentNodeDate getTimeEnd() {
			return null;
		}

		public int getTimeFri() {
			return 0;
		}

		public int getTimeMon() {
			return 0;
		}

		public ContentNodeDate getTimePub() {
			return null;
		}

		public int getTimeSat() {
			return 0;
		}

		public ContentNodeDate getTimeStart() {
			return null;
		}

		public int getTimeSun() {
			return 0;
		}

		public int getTimeThu() {
			return 0;
		}

		public int getTimeTue() {
			return 0;
		}

		public int getTimeWed() {
			return 0;
		}

		public boolean isPublishDelayed() throws NodeException {
			return false;
		}

		/**
		 * Read by the main thread's completeness check after all workers are joined.
		 */
		public boolean isWorkDone() {
			return workDone;
		}

		/**
		 * Called by each doWork implementation as its final step, after its simulated work.
		 */
		public void setWorkDone(boolean workDone) {
			this.workDone = workDone;
		}

		/**
		 * Does nothing, so status updates from any caller leave the page unchanged.
		 */
		protected void updateStatus(int status, SystemUser editor, int time, String createPageTag) throws NodeException {
		}

		public void clearTimePub() throws NodeException {
		}

		protected void performDelete() throws NodeException {
		}

		protected boolean canDeleteContent() throws NodeException {
			return false;
		}

		public PageVersion[] loadPageVersions() throws NodeException {
			return null;
		}

		public void restoreVersion(PageVersion toRestore, boolean all) throws NodeException {
		}

		/**
		 * Copy and variant creation return null instead of a new page.
		 */
		@Override
		public NodeObject copy() throws NodeException {
			return null;
		}

		@Override
		public Page createVariant(Folder folder) throws NodeException {
			return null;
		}

		public Node getChannel() throws NodeException {
			return null;
		}

		public Map<Object, Object> getChannelSet() throws NodeException {
			return null;
		}

		@Override
		public Object getChannelSetId(boolean createIfNotExisting) throws NodeException {
			return null;
		}

		public Map<Object, Object> getHiddenPageIds() throws NodeException {
			return null;
		}

		public Map<Object, Object> getHidingPageIds() throws NodeException {
			return null;
		}

		public Page getSynchronizedWith() throws NodeException {
			return null;
		}

		public PublishWorkflow getWorkflow() throws NodeException {
			return null;
		}

		@Override
		public boolean isInherited() throws NodeException {
			return false;
		}

		public boolean isInSync() throws NodeException {
			return false;
		}

		public void publish(int timestamp) throws ReadOnlyException, NodeException {
		}

		public void synchronizeWithPage(Page source) throws NodeException {
		}

		public void synchronizeWithPageVersion(Page source, int timestamp) throws NodeException {
		}

		public void purgeOlderVersions(PageVersion oldest) throws NodeException {
		}

		@Override
		public boolean isMaster() throws NodeException {
			return false;
		}
	}
	
	/**
	 * Satisfies the MulticonnectionTransaction type so workers can register a current transaction.
	 * Each method does nothing or returns null, 0 or false, and no database connection is opened.
	 */
	private class DummyTransaction implements MulticonnectionTransaction {

		public void addAsynchronousJob(AsynchronousJob job) {
		}

		public PublishThreadInfo getPublishThreadInfo() {
			return null;
		}

		public List<PublishThreadInfo> getPublishThreadInfos() {
			return null;
		}

		public void setPublishThreadInfo(PublishThreadInfo publishThreadInfo) {
		}

		public void waitForAsynchronousJobs() {
		}

		@Override
		public void clearLevel2Cache() {
		}

		@Override
		public void closeResultSet(ResultSet resultSet) {
		}

		@Override
		public void closeStatement(PreparedStatement statement) {
		}

		@Override
		public void closeStatement(Statement statement) {
		}

		/**
		 * Commit and rollback do nothing, so no transaction state exists to finish.
		 */
		@Override
		public void commit() throws TransactionException {
		}

		@Override
		public void commit(boolean stopTransaction) throws TransactionException {
		}

		public NodeObjectInfo createObjectInfo(Class<? extends NodeObject> clazz) throws NodeException {
			return null;
		}

		@Override
		public void dirtObjectCache(Class<? extends NodeObject> clazz, Object id) throws NodeException {
		}

		public void dirtObjectCache(Class<? extends NodeObject> clazz, Object id, boolean atCommit) throws NodeException {
		}

		/**
		 * Both lookups return null whatever type number or table name is given.
		 */
		public Class<? extends NodeObject> getClass(int objType) {
			return null;
		}

		public Class<? extends NodeObject> getClass(String tableName) {
			return null;
		}

		/**
		 * No connection exists; getConnection and getStatement both return null.
		 */
		@Override
		public Connection getConnection() {
			return null;
		}

		public Object getFromLevel2Cache(NodeObject nodeObject, Object key) {
			return null;
		}

		public SQLHandle getHandle() throws TransactionException {
			return null;
		}

		public long getId() {
			return 0;
		}

		/**
		 * Each object lookup variant returns null, whatever class, id, timestamp or flag is
		 * passed.
		 */
		@Override
		public <T extends NodeObject> T getObject(Class<T> clazz, Object id) throws NodeException {
			return null;
		}

		public <T extends NodeObject> T getCurrentObject(Class<T> clazz, Object id) throws NodeException {
			return null;
		}

		@Override
		public <T extends NodeObject> T getObject(Class<T> clazz, Object id, int versionTimestamp) throws NodeException {
			return null;
		}

		@Override
		public <T extends NodeObject> List<T> getObjects(Class<T> clazz, Collection<? extends Object> ids) throws NodeException {
			return null;
		}

		public <T extends NodeObject> List<T> getObjects(Class<T> clazz, Collection<? extends Object> ids, int versionTimestamp) throws NodeException {
			return null;
		}

		@Override
		public RenderResult getRenderResult() {
			return null;
		}

		@Override
		public RenderType getRenderType() {
			return null;
		}

		@Override
		public Statement getStatement() throws SQLException {
			return null;
		}

		@Override
		public int getTType(Class<? extends NodeObject> clazz) {
			return 0;
		}

		@Override
		public long getTimestamp() {
			return 0;
		}

		@Override
		public int getUnixTimestamp() {
			return 0;
		}

		public XNLAllConfigs getXnlConfigurations() throws NodeException {
			return null;
		}

		public boolean isCached(Class<? extends NodeObject> clazz, Object id) throws NodeException {
			return false;
		}

		/**
		 * Reports the transaction as not open, even though the workers registered it as current.
		 */
		@Override
		public boolean isOpen() {
			return false;
		}

		/**
		 * Returns false for any id.
		 */
		public boolean isParallelOpen(long transId) {
			return false;
		}

		public PreparedStatement prepareDeleteStatement(String sql) throws SQLException {
			return null;
		}

		public PreparedStatement prepareInsertStatement(String sql) throws SQLException {
			return null;
		}

		@Override
		public PreparedStatement prepareStatement(String sql) throws SQLException {
			return null;
		}

		public PreparedStatement prepareStatement(String sql, int type) throws SQLException {
			return null;
		}

		public PreparedStatement prepareUpdateStatement(String sql) throws SQLException {
			return null;
		}

		public void putIntoLevel2Cache(NodeObject nodeObject, Object key, Object object) {
		}

		public <T extends NodeObject> T putObject(Class<T> clazz, NodeObject obj) throws NodeException {
			return null;
		}

		/**
		 * Renders nothing and returns null instead of markup.
		 */
		public String renderObject(Renderable object, RenderResult result) throws NodeException {
			return null;
		}

		@Override
		public void rollback() throws TransactionException {
		}

		public void rollback(boolean stopTransaction) throws TransactionException {
		}

		@Override
		public void setRenderResult(RenderResult renderResult) {
		}

		@Override
		public void setRenderType(RenderType renderType) {
		}

		@Override
		public void setTimestamp(long timestamp) {
		}

		public Language getLanguage() {
			return null;
		}

		@Override
		public NodeConfig getNodeConfig() {
			return null;
		}

		public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
			return null;
		}

		@Override
		public void addTransactional(Transactional t) {
		}

		@Override
		public ObjectFactory getObjectFactory(Class<? extends NodeObject> clazz) {
			return null;
		}

		public PermHandler getPermHandler() {
			return null;
		}

		@Override
		public String getSessionId() {
			return null;
		}

		@Override
		public int getUserId() {
			return 0;
		}

		/**
		 * interrupt has no effect, and isInterrupted below always returns false.
		 */
		public void interrupt() {
		}

		public boolean isInterrupted() {
			return false;
		}

		public void removeTransactional(Transactional t) {
		}

		@Override
		public <T extends NodeObject> T getObject(Class<T> clazz, Object id, boolean forUpdate) throws NodeException, ReadOnlyException {
			return null;
		}

		public <T extends NodeObject> T getObject(Class<T> clazz, Object id, boolean forUpdate, boolean multichannelFallback) throws NodeException, ReadOnlyException {
			return null;
		}

		@Override
		public <T extends NodeObject> T createObject(Class<T> clazz) throws NodeException {
			return null;
		}

		public <T extends NodeObject> List<T> getObjects(Class<T> clazz, Collection<? extends Object> ids, boolean forUpdate) throws NodeException, ReadOnlyException {
			return null;
		}

		public DBHandle getDBHandle() {
			return null;
		}

		@Override
		public void refreshPermHandler() throws TransactionException {
		}

		public Session getSession() {
			return null;
		}

		@Override
		public Map<String, Object> getAttributes() {
			return null;
		}

		public PermHandler getGroupPermHandler(int groupId) throws NodeException {
			return null;
		}

		public <T extends NodeObject> T getObject(Class<T> clazz, Object id, int timestamp, boolean bypass) throws NodeException {
			return null;
		}

		public boolean isDisableMultichannellingFlag() {
			return false;
		}

		public void resetDisableMultichannellingFlag() {
		}

		public void setDisableMultichannellingFlag(boolean flag) {
		}

		public Object getChannel() {
			return null;
		}

		@Override
		public void resetChannel() {
		}

		@Override
		public void setChannel(Object channelId) {
		}

		/**
		 * Each permission check returns false, for a single object and for folder-and-class checks
		 * alike.
		 */
		public boolean canView(NodeObject object) throws NodeException {
			return false;
		}

		public boolean canEdit(NodeObject object) throws NodeException {
			return false;
		}

		public boolean canDelete(NodeObject object) throws NodeException {
			return false;
		}

		public boolean canPublish(NodeObject object) throws NodeException {
			return false;
		}

		public boolean canView(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage contentLanguage) throws NodeException {
			return false;
		}

		public boolean canCreate(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage contentLanguage) throws NodeException {
			return false;
		}

		public boolean canEdit(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage contentLanguage) throws NodeException {
			return false;
		}

		public boolean canDelete(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage contentLanguage) throws NodeException {
			return false;
		}

		public boolean canPublish(Folder folder, Class<? extends NodeObject> clazz, ContentLanguage contentLanguage) throws NodeException {
			return false;
		}
		
		/**
		 * Returns null; setFieldData below ignores the map it is given.
		 */
		public Map<String, Object> getFieldData(NodeObject object) throws NodeException {
			return null;
		}

		public void setFieldData(NodeObject object, Map<String, Object> dataMap) throws NodeException {
		}

		public String getTable(Class<? extends NodeObject> clazz) {
			return null;
		}

		/**
		 * Instant publishing always reports disabled, and the setter does not store a value.
		 */
		public boolean isInstantPublishingEnabled() {
			return false;
		}

		public void setInstantPublishingEnabled(boolean instantPublishingEnabled) {
		}

		public boolean isDisableVersionedPublish() {
			return false;
		}

		public void setDisableVersionedPublish(boolean disableVersionedPublish) {
		}

		/**
		 * Does nothing; the transaction has no connection to keep alive.
		 */
		public void keepAlive() {
		}
		
	}
}
