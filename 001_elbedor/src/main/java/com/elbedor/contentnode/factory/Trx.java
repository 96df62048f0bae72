package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.BiConsumer;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.etc.Function;
import com.elbedor.contentnode.etc.Operator;
import com.elbedor.contentnode.etc.Supplier;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.SystemUser;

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
	 * Open a transaction for the user (without session)
	 * @param user user, may be null
	 * @throws NodeException
	 */
	public Trx(SystemUser user) throws NodeException {
		this(null, user != null ? user.getId() : null);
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

	/**
	 * Get a value in a new transaction of the user, which is committed when no exception is thrown
	 * @param user user
	 * @param supplier supplier of the value
	 * @return value
	 * @throws NodeException
	 */
	public static <R> R supply(SystemUser user, Supplier<R> supplier) throws NodeException {
		try (Trx trx = new Trx(user)) {
			R result = supplier.supply();
			trx.success();
			return result;
		}
	}

	/**
	 * Get a value from the transaction in a new transaction of the user, which is committed when no exception is thrown
	 * @param user user
	 * @param function function of the transaction
	 * @return value
	 * @throws NodeException
	 */
	public static <R> R supply(SystemUser user, Function<Transaction, R> function) throws NodeException {
		try (Trx trx = new Trx(user)) {
			R result = function.apply(trx.getTransaction());
			trx.success();
			return result;
		}
	}

	/**
	 * Run the operator in a new transaction of the user, which is committed when no exception is thrown
	 * @param user user
	 * @param operator operator
	 * @throws NodeException
	 */
	public static void operate(SystemUser user, Operator operator) throws NodeException {
		try (Trx trx = new Trx(user)) {
			operator.operate();
			trx.success();
		}
	}

	/**
	 * Let the operator work with the transaction of a new Trx of the user, which is committed if it returns normally
	 * @param user user
	 * @param operator operator
	 * @throws NodeException
	 */
	public static void operate(SystemUser user, TransactionOperator operator) throws NodeException {
		try (Trx trx = new Trx(user)) {
			operator.operate(trx.getTransaction());
			trx.success();
		}
	}

	/**
	 * Apply the function to the argument in a new transaction, which is committed when no exception is thrown.
	 * An argument that is a stored object is loaded again in the new transaction.
	 * @param function function
	 * @param arg argument
	 * @return result
	 * @throws NodeException
	 */
	public static <T, R> R execute(Function<T, R> function, T arg) throws NodeException {
		try (Trx trx = new Trx()) {
			R result = function.apply(reload(arg));
			trx.success();
			return result;
		}
	}

	/**
	 * Let the consumer consume the argument in a new transaction, which is committed when no exception is thrown.
	 * An argument that is a stored object is loaded again in the new transaction.
	 * @param consumer consumer
	 * @param arg argument
	 * @throws NodeException
	 */
	public static <T> void consume(Consumer<T> consumer, T arg) throws NodeException {
		try (Trx trx = new Trx()) {
			consumer.accept(reload(arg));
			trx.success();
		}
	}

	/**
	 * Let the consumer consume the argument in a new transaction of the user, which is committed when no exception is thrown.
	 * An argument that is a stored object is loaded again in the new transaction.
	 * @param user user
	 * @param consumer consumer
	 * @param arg argument
	 * @throws NodeException
	 */
	public static <T> void consume(SystemUser user, Consumer<T> consumer, T arg) throws NodeException {
		try (Trx trx = new Trx(user)) {
			consumer.accept(reload(arg));
			trx.success();
		}
	}

	/**
	 * Let the consumer consume the two arguments in a new transaction, which is committed when no exception is thrown.
	 * Arguments that are stored objects are loaded again in the new transaction.
	 * @param consumer consumer
	 * @param arg1 first argument
	 * @param arg2 second argument
	 * @param <T> type of the first argument
	 * @param <U> type of the second argument
	 * @param <E> type of the exception the consumer throws
	 * @throws NodeException
	 */
	public static <T, U, E extends NodeException> void consume(BiConsumer<T, U> consumer, T arg1, U arg2) throws NodeException {
		try (Trx trx = new Trx()) {
			consumer.accept(reload(arg1), reload(arg2));
			trx.success();
		}
	}

	/**
	 * Let the consumer consume the three arguments in a new transaction, which is committed when no exception is thrown.
	 * Arguments that are stored objects are loaded again in the new transaction.
	 * @param consumer consumer
	 * @param arg1 first argument
	 * @param arg2 second argument
	 * @param arg3 third argument
	 * @throws NodeException
	 */
	public static <T, U, V> void consume(TriConsumer<T, U, V> consumer, T arg1, U arg2, V arg3) throws NodeException {
		try (Trx trx = new Trx()) {
			consumer.accept(reload(arg1), reload(arg2), reload(arg3));
			trx.success();
		}
	}

	/**
	 * Load a stored object again in the current transaction; other values are returned as they are
	 * @param arg argument
	 * @return the object loaded again, or the argument
	 * @throws NodeException
	 */
	@SuppressWarnings("unchecked")
	protected static <T> T reload(T arg) throws NodeException {
		if (arg instanceof NodeObject && ((NodeObject) arg).getId() != null && ((NodeObject) arg).getId() != 0) {
			NodeObject reloaded = TransactionManager.getCurrentTransaction().getObject((NodeObject) arg);

			if (reloaded != null && arg.getClass().isInstance(reloaded)) {
				return (T) reloaded;
			}
		}
		return arg;
	}

	/**
	 * Consumer of three values that may throw a NodeException
	 * @param <T> type of the first value
	 * @param <U> type of the second value
	 * @param <V> type of the third value
	 */
	@FunctionalInterface
	public interface TriConsumer<T, U, V> {
		/**
		 * Consume the values
		 * @param t first value
		 * @param u second value
		 * @param v third value
		 * @throws NodeException
		 */
		void accept(T t, U u, V v) throws NodeException;
	}
}
