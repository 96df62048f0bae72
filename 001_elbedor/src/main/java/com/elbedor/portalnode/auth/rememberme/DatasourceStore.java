package com.elbedor.portalnode.auth.rememberme;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceInfo;
import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.filtergenerator.DatasourceFilter;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.PortalWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.StatefulJob;
import org.quartz.Trigger;

/**
 * Implementation of a RememberMeStore, which uses a Portalnode/Elbedor Node datasource as storage
 * for the tokens. <br/>
 * To use this store, the given datasource must be configured as writeable datasource and must have
 * an object type. The table must have at least the attributes as defined in the configuration.
 */
public class DatasourceStore implements RememberMeStore {

	/**
	 * Shared by all instances of the store.
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(DatasourceStore.class);

	private String datasourceId;

	private String objectType;

	private String keyAttribute;

	private String userTokenAttribute;

	private String createDateAttribute;

	private String lastAccessAttribute;

	private Expression expression;

	private Expression cleanupExpression;

	private long maxAge;

	/**
	 * Days to milliseconds in int arithmetic: 7 days is 604,800,000, which fits in an int.
	 */
	private long lastAccessUpdateInterval = 7 * 24 * 60 * 60 * 1000;

	private long cleanupTaskInterval = 60 * 1000;

	/**
	 * 15 days is 1,296,000,000 ms, still below Integer.MAX_VALUE. A much larger day count here
	 * would overflow before widening to long. This must stay above lastAccessUpdateInterval,
	 * because last access is only rewritten once per that interval and cleanup would otherwise
	 * delete tokens still in use.
	 */
	private long cleanupLastAccessMaxAge = 15 * 24 * 60 * 60 * 1000;

	private final static String CLEANUP_TOKENS_JOB = "cleanupTokensJob";

	private static final String DATASOURCE_STORE_KEY = "authManager";

	public DatasourceStore() {}

	/**
	 * Initialize the store with the given configuration.
	 * @param p properties to configure
	 * @throws NodeException if the properties are invalid
	 */
	public void init(Properties p) throws NodeException {

		datasourceId = p.getProperty("datasourceid");
		objectType = p.getProperty("objecttype");

		keyAttribute = p.getProperty("keyattribute", "key");
		userTokenAttribute = p.getProperty("usertokenattribute", "usertoken");
		lastAccessAttribute = p.getProperty("lastaccessattribute", "lastaccess");
		createDateAttribute = p.getProperty("createdateattribute", "createdate");
		lastAccessUpdateInterval = ObjectTransformer.getLong(p.get("lastaccessupdateinterval"), lastAccessUpdateInterval);
		cleanupTaskInterval = ObjectTransformer.getLong(p.get("cleanuptaskinterval"), cleanupTaskInterval);
		cleanupLastAccessMaxAge = ObjectTransformer.getLong(p.get("cleanuplastaccessmaxage"), cleanupLastAccessMaxAge);
		// maxage may be given as a number or as a string. Without it, or with a value that is no
		// number, tokens have no maximum age.
		maxAge = ObjectTransformer.getLong(p.get("maxage"), Long.MAX_VALUE);

		if (datasourceId == null) {
			throw new NodeException("No datasource id given for remember me store.");
		}
		if (objectType == null) {
			throw new NodeException("No object type given for remember me store.");
		}

		// objectType and keyAttribute are pasted into the expression source, so they must be valid
		// expression tokens. The key itself is supplied per call through the "data" resolvable.
		expression = ExpressionParser.getInstance().parse(
				"object.obj_type == " + objectType + " && object." + keyAttribute + " == data.key");

		// A token is removed when it is older than maxAge since creation, or not accessed within
		// cleanupLastAccessMaxAge.
		cleanupExpression = ExpressionParser.getInstance().parse(
				"object.obj_type == " + objectType + " && (object." + createDateAttribute + " < data.createDateMinimum || object."
						+ lastAccessAttribute + " < data.lastAccessMinimum)");

		Scheduler scheduler = PortalWrapper.getInstance().getScheduler();

		// The name includes datasource id and object type, so stores on different datasources or
		// types get separate jobs.
		JobDetail cleanupJob = new JobDetail(CLEANUP_TOKENS_JOB + "_" + datasourceId + "_" + objectType, "DEFAULT", CleanupTokens.class);

		// CleanupTokens reads this instance back under the same key.
		cleanupJob.getJobDataMap().put(DATASOURCE_STORE_KEY, this);

		// Fires immediately, then repeats every cleanupTaskInterval ms with no end time.
		Trigger cleanupTrigger = new SimpleTrigger(cleanupJob.getName(), cleanupJob.getGroup(), new Date(), null,
				SimpleTrigger.REPEAT_INDEFINITELY, cleanupTaskInterval);

		// A scheduling failure, such as a duplicate job name, is only logged. The store still
		// works, but expired tokens are not removed.
		try {
			scheduler.scheduleJob(cleanupJob, cleanupTrigger);
		} catch (SchedulerException e) {
			logger.error("Error while scheduling job for cleaning up remember me tokens.", e);
		}

		logger.debug("Successfully initialized remember me store. {" + datasourceId + "}");
	}

	/**
	 * Get the datasource that should be used as storage
	 * @return datasource
	 */
	protected Datasource getDatasource() {
		return PortalWrapper.getInstance().createDatasource(datasourceId);
	}

	/**
	 * Get the writeable datasource that should be used as storage
	 * @return datasource
	 * @throws NodeException if the datasource is not a writeable datasource
	 */
	protected WriteableDatasource getWriteableDatasource() throws NodeException {
		Datasource dstest = getDatasource();

		if (!(dstest instanceof WriteableDatasource)) {
			throw new NodeException("given datasource is not a writeable datasource ? {" + dstest + "} / {" + dstest.getClass().getName() + "}");
		} else {
			return (WriteableDatasource) dstest;
		}
	}

	/**
	 * Get the datasource filter to be used for searching tokens
	 * @param ds datasource
	 * @return datasource filter
	 * @throws NodeException if the datasource filter is invalid
	 */
	protected DatasourceFilter getDatasourceFilter(Datasource ds) throws NodeException {
		DatasourceFilter filter = ds.createDatasourceFilter(expression);

		return filter;
	}

	/**
	 * Get the user token for the given key. This will return <code>null</code> if the key is not
	 * known.
	 * @param key token key
	 * @return token value
	 * @throws NodeException if the token cannot be retrieved because of an error
	 */
	public String getUserTokenForKey(String key) throws NodeException {
		WriteableDatasource ds = getWriteableDatasource();
		DatasourceFilter filter = getDatasourceFilter(ds);

		Map data = new HashMap();

		data.put("key", key);

		filter.addBaseResolvable("data", new MapResolver(data));

		Collection res = ds.getResult(filter, new String[] { userTokenAttribute, createDateAttribute, lastAccessAttribute });

		Iterator i = res.iterator();

		if (i.hasNext()) {
			Changeable token = (Changeable) i.next();
			Date createDate = (Date) token.get(createDateAttribute);

			if (createDate != null) {
				// A token older than maxAge is reported as unknown but left in place; the cleanup
				// job deletes it.
				if (System.currentTimeMillis() - createDate.getTime() <= maxAge) {

					Date lastAccess = (Date) token.get(lastAccessAttribute);

					// Last access is written at most once per lastAccessUpdateInterval, to avoid
					// an update on every lookup.
					if (lastAccess == null || System.currentTimeMillis() - lastAccess.getTime() > lastAccessUpdateInterval) {
						// update the last access attribute of the token
						token.setProperty(lastAccessAttribute, new Date());
						ds.update(Collections.singleton(token));
					}

					String userToken = (String) token.get(userTokenAttribute);

					return userToken;
				}
			}
			// Without a create date, the token is treated as unknown.
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Remove the token with the given key. If the key is unknown, no tokens will be removed.
	 * @param key key of the token
	 * @throws NodeException
	 */
	public void deleteToken(String key) throws NodeException {
		WriteableDatasource ds = getWriteableDatasource();
		DatasourceFilter filter = getDatasourceFilter(ds);

		Map data = new HashMap();

		data.put("key", key);

		filter.addBaseResolvable("data", new MapResolver(data));

		Collection res = ds.getResult(filter, new String[] { userTokenAttribute, createDateAttribute, lastAccessAttribute });

		// Deletes every row with this key. An unknown key affects zero rows.
		DatasourceInfo info = ds.delete(res);

		if (logger.isDebugEnabled()) {
			logger.debug("delete token of key {" + key + "} - affected rows: {" + info.getAffectedRecordCount() + "}");
		}
	}

	/**
	 * Store the given user token for the given key
	 * @param key token key
	 * @param userToken token
	 * @throws DuplicateKeyException if the token key is already known
	 * @throws NodeException
	 */
	public void storeKeyWithUserToken(String key, String userToken) throws NodeException {
		// This lookup may refresh last access as a side effect. An expired key returns null, so it
		// is not treated as a duplicate.
		String token = getUserTokenForKey(key);

		if (token != null) {
			throw new DuplicateKeyException("Key {" + key + "} is already used.");
		}

		WriteableDatasource ds = getWriteableDatasource();

		Map dataMap = new HashMap();

		dataMap.put("obj_type", objectType);
		dataMap.put(keyAttribute, key);
		dataMap.put(userTokenAttribute, userToken);
		dataMap.put(createDateAttribute, new Date());
		dataMap.put(lastAccessAttribute, new Date());

		Changeable userTokenKey = ds.create(dataMap);
		ds.insert(Collections.singleton(userTokenKey));
	}

	/**
	 * Cleanup old tokens (maximum age per token)
	 */
	public void cleanupOldTokens() {
		try {
			WriteableDatasource ds = getWriteableDatasource();

			DatasourceFilter filter = ds.createDatasourceFilter(cleanupExpression);

			long time = System.currentTimeMillis();

			Map dataMap = new HashMap();

			dataMap.put("createDateMinimum", new Date(time - maxAge));
			dataMap.put("lastAccessMinimum", new Date(time - cleanupLastAccessMaxAge));

			filter.addBaseResolvable("data", new MapResolver(dataMap));

			// A null attribute list means no extra attributes are prefetched; only deletion is
			// needed.
			DatasourceInfo info = ds.delete(ds.getResult(filter, null));

			if (logger.isDebugEnabled()) {
				logger.debug("cleaned up {" + info.getAffectedRecordCount() + "} tokens.");
			}
		} catch (NodeException e) {
			logger.error("Error while cleaning up old remember me tokens", e);
		}
	}

	/**
	 * Job for cleaning up old tokens
	 */
	public static class CleanupTokens implements Job, StatefulJob {
		/**
		 * StatefulJob keeps Quartz from running two cleanups of the same job concurrently.
		 */
		public void execute(JobExecutionContext context) throws JobExecutionException {
			DatasourceStore store = (DatasourceStore) context.getJobDetail().getJobDataMap().get(DATASOURCE_STORE_KEY);

			store.cleanupOldTokens();
		}
	}

}
