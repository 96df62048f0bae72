package com.elbedor.contentnode.replicatenodedb;

public interface Replicator {
	
	/**
	 * Starts the synchronisation.
	 * 
	 * @throws Exception
	 */
	public void startSync() throws Exception;

}
