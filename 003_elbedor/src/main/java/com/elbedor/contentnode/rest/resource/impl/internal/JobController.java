package com.elbedor.contentnode.rest.resource.impl.internal;

import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.lib.log.NodeLogger;

import java.util.function.Supplier;

/**
 * Controller of a background job that is started, watched and stopped through an internal REST
 * resource. At most one run of the job is active at a time.
 */
public class JobController {

	/**
	 * Logger
	 */
	protected static NodeLogger logger = NodeLogger.getNodeLogger(JobController.class);

	/**
	 * Name of the job (for messages)
	 */
	protected String name;

	/**
	 * Key of the job (name of the thread)
	 */
	protected String key;

	/**
	 * The job
	 */
	protected Job job;

	/**
	 * True to run the job in one transaction, false when the job opens its own transactions
	 */
	protected boolean singleTransaction = true;

	/**
	 * Supplier of the job's progress
	 */
	protected Supplier<JobProgress> progressSupplier;

	/**
	 * Thread of the running job
	 */
	protected Thread thread;

	/**
	 * Error of the last run
	 */
	protected Throwable lastError;

	/**
	 * Create a controller
	 * @param name name of the job
	 * @param key key of the job
	 * @param job the job
	 */
	public JobController(String name, String key, Job job) {
		this.name = name;
		this.key = key;
		this.job = job;
	}

	/**
	 * Set whether the job runs in one transaction
	 * @param singleTransaction true for one transaction
	 * @return fluent API
	 */
	public JobController setSingleTransaction(boolean singleTransaction) {
		this.singleTransaction = singleTransaction;
		return this;
	}

	/**
	 * Set the supplier of the progress
	 * @param progressSupplier supplier
	 * @return fluent API
	 */
	public JobController setProgressSupplier(Supplier<JobProgress> progressSupplier) {
		this.progressSupplier = progressSupplier;
		return this;
	}

	/**
	 * Check whether the job is running
	 * @return true when running
	 */
	public synchronized boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	/**
	 * Start the job, if not running
	 * @return job status
	 */
	public synchronized JobStatus start() {
		if (!isRunning()) {
			lastError = null;
			thread = new Thread(this::run, key);
			thread.setDaemon(true);
			thread.start();
		}
		return getJobStatus();
	}

	/**
	 * Stop the job, if running, and wait for it to end
	 * @return response
	 */
	public GenericResponse stop() {
		Thread running;
		synchronized (this) {
			running = thread;
		}
		if (running != null && running.isAlive()) {
			running.interrupt();
			try {
				running.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new GenericResponse(new Message(Message.Type.SUCCESS, name + " was stopped"), ResponseInfo.ok(""));
		}
		return new GenericResponse(new Message(Message.Type.INFO, name + " is not running"), ResponseInfo.ok(""));
	}

	/**
	 * Get the current status of the job
	 * @return job status
	 */
	public synchronized JobStatus getJobStatus() {
		JobStatus status = new JobStatus();
		boolean running = isRunning();
		status.setRunning(running);
		status.setProgress(progressSupplier != null ? progressSupplier.get() : null);
		status.addMessage(new Message(Message.Type.INFO, name + (running ? " is running" : " is not running")));
		if (lastError != null) {
			status.addMessage(new Message(Message.Type.CRITICAL, name + " failed: " + lastError.getLocalizedMessage()));
		}
		return status;
	}

	/**
	 * Run the job (in the job's thread)
	 */
	protected void run() {
		try {
			if (singleTransaction) {
				try (Trx trx = new Trx()) {
					job.run();
					trx.success();
				}
			} else {
				job.run();
			}
		} catch (Throwable e) {
			if (!Thread.currentThread().isInterrupted()) {
				logger.error("Error while running " + name, e);
				synchronized (this) {
					lastError = e;
				}
			}
		}
	}

	/**
	 * A job, which may throw exceptions
	 */
	@FunctionalInterface
	public interface Job {
		/**
		 * Run the job
		 * @throws Exception
		 */
		void run() throws Exception;
	}
}
