package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;

/**
 * Holds the current transaction of each thread.
 */
public class TransactionManager {

	/**
	 * Current transaction per thread
	 */
	private static ThreadLocal<Transaction> currentTransaction = new ThreadLocal<Transaction>();

	/**
	 * Get the current transaction of the thread
	 * @return current transaction
	 * @throws TransactionException if the thread has none
	 */
	public static Transaction getCurrentTransaction() throws TransactionException {
		Transaction t = currentTransaction.get();

		if (t == null) {
			throw new TransactionException("There is no current transaction");
		}
		return t;
	}

	/**
	 * Get the current transaction of the thread or null
	 * @return current transaction or null
	 */
	public static Transaction getCurrentTransactionOrNull() {
		return currentTransaction.get();
	}

	/**
	 * Set the current transaction of the thread
	 * @param t transaction, null to unset
	 */
	public static void setCurrentTransaction(Transaction t) {
		if (t == null) {
			currentTransaction.remove();
		} else {
			currentTransaction.set(t);
		}
	}

	/**
	 * Run the executable in a new transaction, which is committed if it succeeds and rolled back
	 * otherwise. The current transaction of the thread is restored afterwards.
	 * @param executable executable
	 * @throws NodeException
	 */
	public static void execute(Executable executable) throws NodeException {
		try (Trx trx = new Trx()) {
			executable.execute();
			trx.success();
		}
	}

	/**
	 * Code to run in a transaction
	 */
	public interface Executable {

		/**
		 * Run the code
		 * @throws NodeException
		 */
		void execute() throws NodeException;
	}
}
