package com.elbedor.contentnode.job;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.log.NodeLogger;

import java.util.Arrays;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Base of the jobs that do an action for a user: the job runs in a transaction of the user
 * (parameters sessionId and userId), which is committed when the action succeeds and rolled
 * back otherwise. A job runs by Quartz or by {@link #execute(int)} in a thread of its own.
 */
public abstract class AbstractUserActionJob implements Job {

	/**
	 * Parameter of the session id
	 */
	public final static String PARAM_SESSIONID = "sessionId";

	/**
	 * Parameter of the user id
	 */
	public final static String PARAM_USERID = "userId";

	/**
	 * Logger
	 */
	protected NodeLogger logger = NodeLogger.getNodeLogger(getClass());

	/**
	 * Transaction of the running job
	 */
	protected Transaction t;

	/**
	 * Parameters of the job
	 */
	protected JobDataMap parameters = new JobDataMap();

	/**
	 * Error of the last run, null if it succeeded
	 */
	protected Exception error;

	/**
	 * Add a parameter
	 * @param name name
	 * @param value value
	 */
	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * Run the job in a thread of its own and wait for it at most the given time
	 * @param secondsToWait seconds to wait, 0 to return at once
	 * @return true if the job finished in that time
	 */
	public boolean execute(int secondsToWait) {
		Thread thread = new Thread(this::run, getClass().getSimpleName());

		thread.start();
		if (secondsToWait > 0) {
			try {
				thread.join(secondsToWait * 1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return !thread.isAlive();
	}

	/**
	 * Run the job by Quartz with the merged job data
	 * @param context job context
	 * @throws JobExecutionException if the action failed
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		parameters.putAll(context.getMergedJobDataMap());
		run();
		if (error != null) {
			throw new JobExecutionException(error);
		}
	}

	/**
	 * Run the action in a transaction of the user
	 */
	protected void run() {
		error = null;
		try {
			String configKey = NodeConfigRuntimeConfiguration.getDefault().getConfigKey();

			t = ContentNodeFactory.getInstance(configKey).startTransaction(ObjectTransformer.getString(parameters.get(PARAM_SESSIONID), null),
					ObjectTransformer.getInteger(parameters.get(PARAM_USERID), null), true);
			if (!getJobParameters(parameters)) {
				throw new NodeException("Job " + getJobDescription() + " lacks its parameters");
			}
			processAction();
			generateLogCmd();
			if (logger.isInfoEnabled()) {
				logger.info(getJobDescription() + " done: " + Arrays.toString(getDirtAnalysisInfo()));
			}
			t.commit();
		} catch (Exception e) {
			error = e;
			logger.error("Error in job " + getClass().getSimpleName(), e);
			if (t != null && t.isOpen()) {
				try {
					t.rollback();
				} catch (NodeException e1) {
					logger.error("Error while rolling back", e1);
				}
			}
		}
	}

	/**
	 * Get the error of the last run
	 * @return error or null if the run succeeded
	 */
	public Exception getError() {
		return error;
	}

	/**
	 * Stop the job when its thread was interrupted
	 * @throws JobExecutionException if interrupted
	 */
	protected void checkForInterruption() throws JobExecutionException {
		if (Thread.currentThread().isInterrupted()) {
			throw new JobExecutionException("Job " + getClass().getSimpleName() + " was interrupted");
		}
	}

	/**
	 * Write the log entry of the action; by default nothing is logged
	 * @return id of the log entry, -1 if none was written
	 * @throws NodeException
	 */
	protected int generateLogCmd() throws NodeException {
		return -1;
	}

	/**
	 * Read the job's parameters
	 * @param m parameters
	 * @return true if all needed parameters are present
	 */
	protected abstract boolean getJobParameters(JobDataMap m);

	/**
	 * Get the information about the objects changed by the job: type, first id, log command and
	 * number of further objects
	 * @return information or null (by default, no information)
	 * @throws NodeException
	 */
	protected String[] getDirtAnalysisInfo() throws NodeException {
		return null;
	}

	/**
	 * Do the action
	 * @throws Exception
	 */
	protected abstract void processAction() throws Exception;

	/**
	 * Get the description of the job
	 * @return description
	 */
	public abstract String getJobDescription();
}
