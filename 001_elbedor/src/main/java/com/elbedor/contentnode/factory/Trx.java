package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Function;

/**
 * Opens a transaction and makes it the current one of the thread. {@link #close()} commits it
 * if {@link #success()} was called and rolls it back otherwise, then restores the transaction
 * that was current before:
 * <pre>
 * try (Trx trx = new Trx()) {
 *     ...
 *     trx.success();
 * }
 * </pre>
 */
public class Trx implements AutoCloseable {

	/**
	 * The transaction
	 */
	protected Transaction transaction;

	/**
	 * Transaction that was current before
	 */
	protected Transaction previous;

	/**
	 * True once {@link #success()} was called
	 */
	protected boolean success;

	/**
	 * Open a transaction without session and user
	 * @throws NodeException
	 */
	public Trx() throws NodeException {
		this(null, null);
	}

	/**
	 * Open a transaction for the session and user
	 * @param sessionId session id, may be null
	 * @param userId user id, may be null
	 * @throws NodeException
	 */
	public Trx(String sessionId, Integer userId) throws NodeException {
		previous = TransactionManager.getCurrentTransactionOrNull();
		transaction = NodeFactory.getInstance().createTransaction(sessionId, userId, true);
		TransactionManager.setCurrentTransaction(transaction);
	}

	/**
	 * Mark the work as successful, so that closing commits
	 */
	public void success() {
		success = true;
	}

	/**
	 * Get the transaction
	 * @return transaction
	 */
	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * Set the timestamp of the transaction
	 * @param timestamp timestamp in seconds
	 * @return this instance
	 */
	public Trx at(int timestamp) {
		transaction.setTimestamp(timestamp * 1000L);
		return this;
	}

	/**
	 * Commit the transaction if successful, else roll it back, and restore the previous one
	 * @throws NodeException
	 */
	@Override
	public void close() throws NodeException {
		try {
			if (transaction.isOpen()) {
				if (success) {
					transaction.commit();
				} else {
					transaction.rollback();
				}
			}
		} finally {
			TransactionManager.setCurrentTransaction(previous);
		}
	}

	/**
	 * Get a value in a new transaction, which is committed when no exception is thrown
	 * @param supplier supplier of the value
	 * @return value
	 * @throws NodeException
	 */
	public static <R> R supply(Supplier<R> supplier) throws NodeException {
		try (Trx trx = new Trx()) {
			R result = supplier.supply();
			trx.success();
			return result;
		}
	}

	/**
	 * Get a value from the transaction in a new transaction, which is committed when no exception is thrown
	 * @param function function of the transaction
	 * @return value
	 * @throws NodeException
	 */
	public static <R> R supply(Function<Transaction, R> function) throws NodeException {
		try (Trx trx = new Trx()) {
			R result = function.apply(trx.getTransaction());
			trx.success();
			return result;
		}
	}

	/**
	 * Run the operator in a new transaction, which is committed when no exception is thrown
	 * @param operator operator
	 * @throws NodeException
	 */
	public static void operate(Operator operator) throws NodeException {
		try (Trx trx = new Trx()) {
			operator.operate();
			trx.success();
		}
	}

	/**
	 * Supplier that may throw a NodeException
	 * @param <R> type of the value
	 */
	@FunctionalInterface
	public interface Supplier<R> {
		/**
		 * Get the value
		 * @return value
		 * @throws NodeException
		 */
		R supply() throws NodeException;
	}

	/**
	 * Operation that may throw a NodeException
	 */
	@FunctionalInterface
	public interface Operator {
		/**
		 * Run the operation
		 * @throws NodeException
		 */
		void operate() throws NodeException;
	}

	/**
	 * Let the operator work with the transaction of a new Trx, which is committed if it returns normally
	 * @param operator operator
	 * @throws NodeException
	 */
	public static void operate(TransactionOperator operator) throws NodeException {
		try (Trx trx = new Trx()) {
			operator.operate(trx.getTransaction());
			trx.success();
		}
	}

	/**
	 * Operator working with a transaction
	 */
	@FunctionalInterface
	public interface TransactionOperator {
		/**
		 * Operate
		 * @param t transaction
		 * @throws NodeException
		 */
		void operate(Transaction t) throws NodeException;
	}
}
