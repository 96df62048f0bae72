package com.elbedor.contentnode.servlets;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.portalnode.connector.PortalConnectorFactory;
import com.elbedor.contentnode.replicatenodedb.LanguageReplicator;
import com.elbedor.contentnode.replicatenodedb.Replicator;
import com.elbedor.contentnode.replicatenodedb.UserReplicator;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.datasources.DatasourceHandleSTRUCT;
import com.elbedor.portalnode.portal.PortalConfiguration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates todoentries for the Portal.Node Todo datasource. Parameters can be
 * passed via GET as well as POST.
 */
public class TodoToolServlet extends AbstractElbedorContentNodeServlet {

	/**
	 * Version ID needed for serialization
	 */
	private static final long serialVersionUID = 814832758355806282L;

	protected WriteableDatasource ds;

	protected NodeLogger logger;

	protected static String T_USER = "1001";

	protected static String T_TODO = "1005";

	protected static String T_TODO_HISTORY = "1011";

	protected static String STATUS_OPEN = "open";

	/** create filter for getting userinfoid */
	protected Expression exGetUserContentId;

	protected AccessControl accessControl;

	protected int DEADLINE = 0; // days until deadline

	protected String TYPE_PUBLISH;

	protected String TYPE_BROKEN_LINK;

	protected Properties configurationProperties;

	protected static String[] PROPERTY_NAMES = { "contentnode.db.url", "contentnode.db.login", "contentnode.db.pw",
			"contentnode.db.doubleUTF8Encoded", "accesscontrol.todotool.allowedfrom", "accesscontrol.todotool.secured",
			"servlets.todotool.type.publish", "servlets.todotool.type.brokenlink", "servlets.todotool.deadline" };

	protected Thread syncThread;

	protected int syncThreadWait = 0;

	/**
	 * The overwritten init method gets the logger and parses the user filter expression.
	 */
	public void init() {
		logger = NodeLogger.getNodeLogger(this.getClass());
		ExpressionParser ep = ExpressionParser.getInstance();

		try {
			exGetUserContentId = ep.parse("object.obj_type == data.type && object.userid == data.id");
		} catch (ParserException e) {
			logger.error("error when parsing expression", e);
		}
	}

	/**
	 * Initialize configuration and datasources from the configuration
	 */
	protected synchronized void initConfig() throws Exception {
		// Configuration is loaded on the first request rather than in init(). Once
		// access control has been set up, it is never reloaded.
		if (configurationProperties == null || accessControl == null) {
			PortalConfiguration portalConfiguration = PortalConfiguration.getConfig("default", getServletContext());

			configurationProperties = new Properties();
			// Missing properties are stored as empty strings, so later getProperty calls for these
			// names never return null.
			for (String propertyName : PROPERTY_NAMES) {
				configurationProperties.setProperty(propertyName,
						portalConfiguration.getPortalProperties().getProperty(propertyName, ""));
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Configuration properties: " + configurationProperties);
			}

			accessControl = new AccessControl("todotool", configurationProperties);

			TYPE_PUBLISH = configurationProperties.getProperty("servlets.todotool.type.publish");
			TYPE_BROKEN_LINK = configurationProperties.getProperty("servlets.todotool.type.brokenlink");
			// An empty or non-numeric deadline falls back to 0, which makes the deadline equal to
			// the creation time.
			DEADLINE = ObjectTransformer.getInt(configurationProperties.getProperty("servlets.todotool.deadline"), 0);

			DatasourceHandleSTRUCT todoDatasource = portalConfiguration.getDatasource().getDatasource("todo");

			if (todoDatasource == null) {
				logger.error("Could not find datasource 'todo' in portal configuration file");
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("todo datasource config: " + todoDatasource.ParameterMap);
				}
				ds = PortalConnectorFactory.createWriteableDatasource(todoDatasource.ParameterMap);
			}
		}
	}

	/**
	 * This method implements the GET interface
	 * 
	 * @param request
	 * @param response
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		// GET and POST share one code path, so parameters may come from the query string or the
		// form body.
		doPost(request, response);
	}

	/**
	 * This implements the POST interface.
	 *
	 * @param request
	 *            the ServletRequest.
	 * @param response
	 *            the ServletResponse.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			initConfig();
		} catch (Exception e) {
			try {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not initialize configuration");
				return;
			} catch (IOException e1) {
				logger.error("Error while sending error", e1);
				return;
			}
		}

		if (!accessControl.verifyAccess(request, response)) {
			return;
		}

		String exec = ObjectTransformer.getString(request.getParameter("exec"), "");

		if (exec.equals("sync")) { // sync action

			String mode = ObjectTransformer.getString(request.getParameter("mode"), "");

			// Only one sync runs at a time. Requests that arrive meanwhile are only counted. The
			// running thread then starts one more sync, however many requests were counted, and
			// that sync uses the first request's mode, not theirs.
			synchronized (this) {
				if (syncThread != null && syncThread.isAlive()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Could not start sync since sync is already running in {" + syncThread.getName() + "}");
					}
					syncThreadWait++;
				} else {
					startSyncThread(mode);
				}
			}
		} else { // todo creation action
			if (null == ds) { // check datasource-null
				logger.error("datasource is null - unable to create todo.");
				return;
			}

			String useridstr = ObjectTransformer.getString(request.getParameter("systemuserids"), "");
			// A missing parameter becomes [""], which maps to a null receiver, so createTodo
			// rejects it. Ids that cannot be resolved become null entries.
			String[] userids = useridstr.split(",");
			String[] receivers = new String[userids.length];

			for (int i = 0; i < userids.length; i++)
				receivers[i] = getUserContentId(userids[i]);

			createTodo(getUserContentId(request.getParameter("creator")), receivers, request.getParameter("type"),
					request.getParameter("subject"), request.getParameter("description"), request.getParameter("references"));
		}
	}

	/**
	 * Starts a new Thread to execute the synchronisation
	 * 
	 * @param mode
	 */
	protected void startSyncThread(final String mode) {
		// Each follow-up sync starts a new thread from inside the finishing one and replaces
		// syncThread.
		syncThread = new Thread() {
			@Override
			public void run() {
				if (logger.isDebugEnabled()) {
					logger.debug("Starting sync within {" + syncThread.getName() + "}");
				}
				execSync(mode);
				if (logger.isDebugEnabled()) {
					logger.debug("Finished sync within {" + syncThread.getName() + "}");
				}
				synchronized (TodoToolServlet.this) {
					if (syncThreadWait > 0) {
						startSyncThread(mode);
					}
				}
			}
		};

		syncThread.start();
		// The counter is reset after the start, so requests that arrive during this sync add up to
		// exactly one follow-up run.
		syncThreadWait = 0;
	}

	/**
	 * Gets the contentid for a systemuserid
	 * 
	 * @param id
	 *            this is the systemuserid ...
	 * @return the content node ID because mesh is user system user, but content
	 *         node is user type 1001, so the todos can be related correctly.
	 */
	protected String getUserContentId(String id) {
		// An empty id returns null without querying the datasource.
		if (StringUtils.isEmpty(id)) {
			logger.error("Provided user id is empty");
			return null;
		}

		Map<String, String> data = new HashMap<String, String>();

		data.put("type", T_USER);
		data.put("id", id);

		String ret = null;
		try {
			DatasourceFilter f = ds.createDatasourceFilter(exGetUserContentId);

			f.addBaseResolvable("data", new MapResolver(data));

			// if there is no user for given id, this should log an error and
			// return null
			int cnt = ds.getCount(f);

			// Exactly one matching user object is required. Several matches return null rather
			// than picking one.
			if (cnt == 0 || cnt > 1) {
				logger.error("could not identify user via systemuser id - zero or more than one entry returned {" + cnt + "}");
				return null;
			}

			Collection<?> col = ds.getResult(f, new String[] { "contentid" });
			Iterator<?> i = col.iterator();

			// The count check above guarantees this is the only result.
			ret = ObjectTransformer.getString(i.next(), null);
		} catch (Exception ex) {
			// Any datasource error also yields null.
			logger.error("error while creating filter", ex);
		}

		return ret;
	}

	/**
	 * translates a type string to the todoentry type id (according to its
	 * contentid)
	 * 
	 * @param type
	 * @return id for that todo type
	 */
	protected String translateType(String type) {
		// Only "publish" and "broken_link" are recognised. Any other value makes createTodo refuse
		// the entry.
		if (StringUtils.isEqual(type, "publish")) {
			return TYPE_PUBLISH;
		} else if (StringUtils.isEqual(type, "broken_link")) {
			return TYPE_BROKEN_LINK;
		}
		return null;
	}

	/*
	 * Creates the todo entry. All parameters are required.
	 * 
	 * @param creator ContentNode user ID (according to mesh system user
	 * itemInfo.id) of creator
	 * 
	 * @param receivers ContentNode user IDs (according to mesh system user
	 * itemInfo.id) of receivers
	 * 
	 * @param type
	 * 
	 * @param  subject
	 * 
	 * @param description
	 * 
	 * @param references
	 */
	protected void createTodo(String creator, String[] receivers, String type, String subject, String description,
			String references) {
		if (StringUtils.isEmpty(creator)) {
			logger.error("creator is empty; no Todo has been created.");
			return;
		}

		// Only the first receiver is checked; later null entries are passed on as they are.
		if (receivers == null || receivers.length < 1 || StringUtils.isEmpty(receivers[0])) {
			logger.error("receiver is empty; no Todo has been created.");
			return;
		}

		if (StringUtils.isEmpty(subject)) {
			logger.error("subject is empty; no Todo has been created.");
			return;
		}

		if (StringUtils.isEmpty(type)) {
			logger.error("type is empty; no Todo has been created.");
			return;
		}

		if (StringUtils.isEmpty(description)) {
			logger.error("description is empty; no Todo has been created.");
			return;
		}

		if (StringUtils.isEmpty(references)) {
			logger.error("references is empty; no Todo has been created.");
			return;
		}

		// contentid that will be used as type (content.TODO)
		String typeContentid = translateType(type);

		// Rejects a known type whose configured contentid is missing, as well as an unknown type.
		if (null == typeContentid) {
			logger
					.error("provided invalid type {" + type + "} - expected \"broken_link\" or \"publish\"; no Todo has been created.");
			return;
		}

		HashMap<String, Object> parameters = new HashMap<String, Object>();

		parameters.put("receiver", Arrays.asList(receivers));
		parameters.put("creator", creator);
		parameters.put("subject", subject);
		parameters.put("type", typeContentid);
		parameters.put("description", description);
		parameters.put("references", references);
		Calendar cal = Calendar.getInstance();

		parameters.put("created", cal.getTime());
		// DEADLINE counts calendar days from creation. For example, 3 puts the deadline three days
		// after "created", at the same time of day.
		cal.add(Calendar.DATE, DEADLINE);
		parameters.put("deadline", cal.getTime());

		parameters.put("status", STATUS_OPEN);
		parameters.put("obj_type", T_TODO);

		// parameters of historyentry:
		Map<String, Object> parametersHist = new HashMap<String, Object>();

		parametersHist.put("obj_type", T_TODO_HISTORY);
		parametersHist.put("status", STATUS_OPEN);
		// The history date comes from a separate Calendar, so it can differ from "created" by a
		// few milliseconds.
		parametersHist.put("date", Calendar.getInstance().getTime());
		try {
			Changeable todo = ds.create(parameters);
			Changeable todoHistory = ds.create(parametersHist);

			todo.setProperty("history", todoHistory);

			Collection<Changeable> insertItems = new ArrayList<Changeable>();

			insertItems.add(todo);
			// create new todo in datasource
			ds.insert(insertItems);
		} catch (Exception e) {
			logger.error("could not create todo", e);
		}
	}

	protected void execSync(String mode) {
		Connection conn = null;

		try {
			conn = DriverManager.getConnection(configurationProperties.getProperty("contentnode.db.url"),
					configurationProperties.getProperty("contentnode.db.login"),
					configurationProperties.getProperty("contentnode.db.pw"));
			// Only "true", in any letter case, enables decoding. A missing setting is stored as
			// empty and counts as false.
			boolean decode = configurationProperties.getProperty("contentnode.db.doubleUTF8Encoded", "false").equalsIgnoreCase(
					"true");
			Replicator rep;

			// Any mode other than "language", including an empty one, synchronises users.
			if (mode.equals("language")) {
				rep = new LanguageReplicator(ds, conn, decode);
			} else { // default case
				rep = new UserReplicator(ds, conn, decode);
			}

			rep.startSync();
		} catch (Exception e) {
			logger.error("Unable to execute synchronization because of error during content repository replication ", e);
		} finally {
			// The connection is closed even when replication fails. A failure while closing is
			// only logged.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.warn("could not close connection", e);
				}
			}
		}
	}
}
