package com.elbedor.contentnode.servlet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.elbedor.contentnode.events.Events;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.publish.AverageSystemLoadMonitor;
import com.elbedor.contentnode.publish.PageDistributor;
import com.elbedor.contentnode.publish.PublishController;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.contentnode.publish.Publisher;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RenderUrlFactory;
import com.elbedor.lib.render.TemplateRenderer;
import com.elbedor.lib.render.RendererFactory;

/**
 * ContentProcessor rendering objects of the content server: a page with its template, or any
 * object with a given template, by the default renderer of the render type ("content").
 */
public class ContentNodeProcessor extends AbstractContentProcessor {

	/**
	 * True after processing the action "publish"
	 */
	protected boolean publishAction;

	/**
	 * Create the processor; the object factories of the configuration are registered
	 * @param configkey configuration key
	 */
	public ContentNodeProcessor(String configkey) {
		super(configkey);
		ContentNodeFactory.getInstance(configkey);
	}

	/**
	 * The action "trigger" passes the events of an object that was changed from outside (e.g. by an import): the
	 * object is dirted in the publish queue (event bits 1 created, 2 changed, 4 deleted). Other actions are handled
	 * as by every content processor.
	 */
	@Override
	public void processParams(Map params) {
		publishAction = "publish".equals(getParameter(params, "action"));
		if (publishAction) {
			// start=TRUE starts a publish run (unless one runs), stop=TRUE stops the running one; render() reports the state
			if ("TRUE".equalsIgnoreCase(getParameter(params, "start"))) {
				ContentNodeFactory.getInstance(getConfigkey()).getPublishController().startPublish(new Publisher(getConfigkey(), false));
			} else if ("TRUE".equalsIgnoreCase(getParameter(params, "stop"))) {
				PublishController.stopPublish(false);
			}
			return;
		}
		if (!"trigger".equals(getParameter(params, "action"))) {
			super.processParams(params);
			return;
		}
		int objType = ObjectTransformer.getInt(getParameter(params, "objType"), 0);
		int objId = ObjectTransformer.getInt(getParameter(params, "objId"), 0);
		int events = ObjectTransformer.getInt(getParameter(params, "events"), 0);
		PublishQueue.Action action = (events & Events.DELETE) != 0 ? PublishQueue.Action.DELETE
				: ((events & Events.CREATE) != 0 ? PublishQueue.Action.CREATE : PublishQueue.Action.MODIFY);
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();

		try {
			Transaction t = ContentNodeFactory.getInstance(getConfigkey()).startTransaction(true);

			try {
				PublishQueue.dirtObject(objType, objId, action, 0);
				t.commit();
			} finally {
				if (t.isOpen()) {
					t.rollback();
				}
			}
		} catch (NodeException e) {
			logger.error("Could not dirt object " + objType + "." + objId, e);
		} finally {
			TransactionManager.setCurrentTransaction(previous);
		}
	}

	/**
	 * After the action "publish" the state of the publish process is given as parameters of the result (Phase,
	 * PhaseNumber (-1 when no run is running), Pages, TotalDoneWork, CurrentThreads, LoadAverage, LoadLimit, ETA);
	 * else the object is rendered.
	 */
	@Override
	public String render(RenderResult result) throws NodeException {
		if (!publishAction) {
			return super.render(result);
		}
		Publisher publisher = Publisher.getCurrent();
		boolean running = PublishController.isRunning() && publisher != null;
		int done = publisher != null ? publisher.getPublishInfo().getPublishedPages() : 0;
		int pages = publisher != null ? publisher.getPages() : 0;
		result.addParameter("Phase", publisher != null && publisher.getPhase() != null ? publisher.getPhase() : "Idle");
		result.addParameter("PhaseNumber", running ? "1" : "-1");
		result.addParameter("Pages", Integer.toString(pages));
		result.addParameter("TotalDoneWork", Integer.toString(done));
		result.addParameter("CurrentThreads", Integer.toString(publisher != null ? publisher.getActiveThreads() : 0));
		result.addParameter("LoadAverage", Double.toString(new AverageSystemLoadMonitor().getLoad()));
		result.addParameter("LoadLimit", ObjectTransformer.getString(getLoadLimit(), "0"));
		result.addParameter("ETA", Long.toString(publisher != null ? publisher.getEta() : 0));
		return "";
	}

	/**
	 * Get the configured load limit of the publish process
	 * @return load limit or null
	 */
	protected String getLoadLimit() {
		return com.elbedor.lib.etc.NodeConfigManager.getConfiguration(getConfigkey()).getDefaultPreferences().getProperty(PageDistributor.LOADLIMIT_PROPERTY);
	}

	@Override
	protected String renderObject(int objType, Object objId, RenderResult result) throws NodeException {
		return renderObject(objType, objId, result, null);
	}

	@Override
	protected String renderObject(int objType, Object objId, RenderResult result, String template) throws NodeException {
		ContentNodeFactory factory = ContentNodeFactory.getInstance(getConfigkey());
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();
		Transaction t = factory.startTransaction(getRenderType().getSessionId(), true);

		try {
			Class clazz = factory.getClass(objType);
			NodeObject object = clazz != null ? t.getObject(clazz, objId) : null;

			if (object == null) {
				result.error(ContentNodeProcessor.class, "Object " + objType + "." + objId + " does not exist", null);
				return "";
			}
			if (template == null) {
				if (!(object instanceof Page)) {
					result.error(ContentNodeProcessor.class, "Object " + objType + "." + objId + " has no template to render", null);
					return "";
				}
				template = ((Page) object).getTemplate().getSource();
			}
			RenderType renderType = getRenderType();
			TemplateRenderer renderer = RendererFactory.getRenderer(renderType.getDefaultRenderer());

			if (renderer == null) {
				throw new NodeException("No renderer {" + renderType.getDefaultRenderer() + "} is registered");
			}
			t.setRenderType(renderType);
			renderType.push(object);
			try {
				return renderer.render(result, template);
			} finally {
				renderType.pop();
			}
		} finally {
			if (t.isOpen()) {
				t.commit();
			}
			TransactionManager.setCurrentTransaction(previous);
		}
	}

	@Override
	protected RenderUrlFactory createUrlFactory(int editMode, String cnSessionId, int linkWay, int fileLinkWay, String fileLinkPrefix) {
		if (editMode >= RenderType.EM_PREVIEW && cnSessionId != null && cnSessionId.length() > 0) {
			return new DynamicUrlFactory(cnSessionId);
		}
		return new StaticUrlFactory(linkWay, fileLinkWay, fileLinkPrefix);
	}

	/**
	 * Put an event of an object into the dirt queue, in the current transaction
	 * @param object object
	 * @param properties changed properties (may be null)
	 * @param eventMask event mask ({@link Events})
	 * @throws NodeException
	 */
	public static void triggerEvent(NodeObject object, String[] properties, int eventMask) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransaction();
		new QueueEntry(t.getUnixTimestamp(), object.getId(), t.getTType(object.getClass()), eventMask, properties,
				ObjectTransformer.getInt(t.getChannel(), 0), t.getSessionId()).store(null);
	}

	/**
	 * Check the consistency of the object tree in the database of the current transaction
	 * @return results of the checks
	 * @throws NodeException
	 */
	public static List<ConsistencyCheckResult> checkDBConsistency() throws NodeException {
		String[][] checks = {
			{ "Nodes have existing root folders", "SELECT COUNT(*) FROM node n LEFT JOIN folder f ON n.folder_id = f.id WHERE f.id IS NULL" },
			{ "Folders belong to existing nodes", "SELECT COUNT(*) FROM folder f LEFT JOIN node n ON f.node_id = n.id WHERE n.id IS NULL" },
			{ "Folders have existing mother folders",
					"SELECT COUNT(*) FROM folder f LEFT JOIN folder m ON f.mother = m.id WHERE f.mother != 0 AND m.id IS NULL" },
			{ "Pages are in existing folders", "SELECT COUNT(*) FROM page p LEFT JOIN folder f ON p.folder_id = f.id WHERE f.id IS NULL" },
			{ "Files are in existing folders", "SELECT COUNT(*) FROM contentfile c LEFT JOIN folder f ON c.folder_id = f.id WHERE f.id IS NULL" },
			{ "Pages have existing templates", "SELECT COUNT(*) FROM page p LEFT JOIN template t ON p.template_id = t.id WHERE t.id IS NULL" } };
		List<ConsistencyCheckResult> results = new ArrayList<>();
		for (String[] check : checks) {
			int inconsistent = DBUtils.select(check[1], DBUtils.firstInt("COUNT(*)"));
			results.add(new ConsistencyCheckResult(check[0], inconsistent));
		}
		return results;
	}

	/**
	 * Result of a consistency check
	 */
	public static class ConsistencyCheckResult {

		/**
		 * Description of the check
		 */
		protected String testDescription;

		/**
		 * Number of inconsistent rows found
		 */
		protected int inconsistent;

		/**
		 * Create a result
		 * @param testDescription description of the check
		 * @param inconsistent number of inconsistent rows found
		 */
		public ConsistencyCheckResult(String testDescription, int inconsistent) {
			this.testDescription = testDescription;
			this.inconsistent = inconsistent;
		}

		/**
		 * Get the description of the check (with the number of inconsistent rows, if any)
		 * @return description
		 */
		public String getTestDescription() {
			return isSuccess() ? testDescription : testDescription + ": " + inconsistent + " inconsistent rows";
		}

		/**
		 * Check whether the check found no inconsistency
		 * @return true if consistent
		 */
		public boolean isSuccess() {
			return inconsistent == 0;
		}
	}

	/**
	 * Entry of the dirt queue: an event of an object (or a maintenance action or publish run) waiting to be handled
	 */
	public static class QueueEntry {

		/**
		 * Id (0 until stored)
		 */
		protected int id;

		/**
		 * Timestamp of the event
		 */
		protected int timestamp;

		/**
		 * Object id
		 */
		protected int objId;

		/**
		 * Object type
		 */
		protected int objType;

		/**
		 * Event mask
		 */
		protected int events;

		/**
		 * Properties of the event
		 */
		protected String[] properties;

		/**
		 * Channel id
		 */
		protected int channelId;

		/**
		 * Session id of the user who caused the event
		 */
		protected String sid;

		/**
		 * True if handling the entry failed
		 */
		protected boolean failed;

		/**
		 * Reason of the failure
		 */
		protected String failReason;

		/**
		 * Create an entry for a publish run
		 * @param timestamp timestamp
		 */
		public QueueEntry(int timestamp) {
			this(timestamp, -1, -1, Events.PUBLISH, null, 0, null);
		}

		/**
		 * Create an entry
		 * @param timestamp timestamp
		 * @param objId object id
		 * @param objType object type
		 * @param events event mask
		 * @param properties properties (may be null)
		 * @param channelId channel id
		 * @param sid session id (may be null)
		 */
		public QueueEntry(int timestamp, int objId, int objType, int events, String[] properties, int channelId, String sid) {
			this.timestamp = timestamp;
			this.objId = objId;
			this.objType = objType;
			this.events = events;
			this.properties = properties != null ? properties : new String[0];
			this.channelId = channelId;
			this.sid = sid;
		}

		/**
		 * Read an entry from a row of the dirtqueue table
		 * @param rs result set
		 * @throws SQLException
		 */
		public QueueEntry(ResultSet rs) throws SQLException {
			this(rs.getInt("timestamp"), rs.getInt("obj_id"), rs.getInt("obj_type"), rs.getInt("events"), null, rs.getInt("channel_id"),
					rs.getString("sid"));
			String property = rs.getString("property");
			properties = property == null || property.isEmpty() ? new String[0] : property.split(",");
			id = rs.getInt("id");
			failed = rs.getInt("failed") != 0;
			failReason = rs.getString("failreason");
		}

		/**
		 * Store the entry in the dirt queue, in the current transaction or, if there is none, in a transaction of the factory
		 * @param factory factory (used when there is no current transaction)
		 * @return this entry (with its id)
		 * @throws NodeException
		 */
		public QueueEntry store(ContentNodeFactory factory) throws NodeException {
			Transaction current = TransactionManager.getCurrentTransactionOrNull();
			Transaction t = current != null && current.isOpen() ? null : factory.startTransaction(true);
			try {
				id = DBUtils.executeInsert(
						"INSERT INTO dirtqueue (timestamp, obj_type, obj_id, events, property, channel_id, sid, failed) VALUES (?, ?, ?, ?, ?, ?, ?, 0)",
						new Object[] { timestamp, objType, objId, events, String.join(",", properties), channelId, sid }).get(0);
				if (t != null) {
					t.commit();
				}
			} finally {
				if (t != null) {
					if (t.isOpen()) {
						t.rollback();
					}
					TransactionManager.setCurrentTransaction(current);
				}
			}
			return this;
		}

		/**
		 * Mark the (stored) entry as failed
		 * @param e exception that made it fail
		 * @return this entry
		 * @throws NodeException
		 */
		public QueueEntry setFailed(Exception e) throws NodeException {
			failed = true;
			failReason = e.getClass().getName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
			DBUtils.executeUpdate("UPDATE dirtqueue SET failed = 1, failreason = ? WHERE id = ?", failReason, id);
			return this;
		}

		/**
		 * Mark the (stored) entry as not failed, so that it is handled again
		 * @return this entry
		 * @throws NodeException
		 */
		public QueueEntry redo() throws NodeException {
			failed = false;
			failReason = null;
			DBUtils.executeUpdate("UPDATE dirtqueue SET failed = 0, failreason = NULL WHERE id = ?", id);
			return this;
		}

		/**
		 * Get the id
		 * @return id
		 */
		public int getId() {
			return id;
		}

		/**
		 * Get the timestamp
		 * @return timestamp
		 */
		public int getTimestamp() {
			return timestamp;
		}

		/**
		 * Get the obj id
		 * @return obj id
		 */
		public int getObjId() {
			return objId;
		}

		/**
		 * Get the obj type
		 * @return obj type
		 */
		public int getObjType() {
			return objType;
		}

		/**
		 * Get the events
		 * @return events
		 */
		public int getEvents() {
			return events;
		}

		/**
		 * Get the properties
		 * @return properties
		 */
		public String[] getProperties() {
			return properties;
		}

		/**
		 * Get the channel id
		 * @return channel id
		 */
		public int getChannelId() {
			return channelId;
		}

		/**
		 * Get the sid
		 * @return sid
		 */
		public String getSid() {
			return sid;
		}

		/**
		 * Check the flag failed
		 * @return true if failed
		 */
		public boolean isFailed() {
			return failed;
		}

		/**
		 * Get the fail reason
		 * @return fail reason
		 */
		public String getFailReason() {
			return failReason;
		}
	}
}
