package com.elbedor.contentnode.rest.util;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.ContentNodeHelper;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.rest.model.response.GenericResponse;
import com.elbedor.contentnode.rest.model.response.Message;
import com.elbedor.contentnode.rest.model.response.ResponseInfo;
import com.elbedor.lib.log.NodeLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs operations in the background, in a transaction of the session of the calling thread. The
 * caller waits for the result up to a given time; when the operation is not done by then, the
 * caller gets a response telling that it continues in the background.
 */
public final class Operator {

	/**
	 * Logger
	 */
	protected static NodeLogger logger = NodeLogger.getNodeLogger(Operator.class);

	/**
	 * Executor of the operations
	 */
	protected static ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "Operator");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Execute the operation
	 * @param description description of the operation
	 * @param waitMs time to wait for the result in milliseconds
	 * @param operation operation
	 * @return response of the operation, or a response telling that it runs in the background
	 * @throws NodeException when the operation failed within the wait time
	 */
	public static GenericResponse execute(String description, long waitMs, Callable<GenericResponse> operation) throws NodeException {
		Transaction t = TransactionManager.getCurrentTransactionOrNull();
		String sessionId = t != null ? t.getSessionId() : null;
		Integer userId = t != null ? t.getUserId() : null;
		int languageId = ContentNodeHelper.getLanguageId();

		Future<GenericResponse> future = executor.submit(() -> {
			ContentNodeHelper.setLanguageId(languageId);
			try (Trx trx = new Trx(sessionId, userId)) {
				GenericResponse response = operation.call();
				trx.success();
				return response;
			} catch (Exception e) {
				logger.error("Error while executing " + description, e);
				throw e;
			}
		});

		try {
			return future.get(waitMs, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			return new GenericResponse(new Message(Message.Type.INFO, description + ": the operation continues in the background"), ResponseInfo.ok(""));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new NodeException("Interrupted while waiting for " + description, e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof NodeException) {
				throw (NodeException) e.getCause();
			}
			throw new NodeException("Error while executing " + description, e.getCause());
		}
	}
}
