package com.elbedor.contentnode.cluster;

import com.elbedor.contentnode.devtools.Synchronizer;

import java.io.Serializable;

/**
 * Clustered support for invalidating devtools cache across the cluster.
 */
public class ClusteredDevtoolSynchronizer {
	private static final ClusterSync sync = new ClusterSync();

	/**
	 * Clear the caches on all other cluster members.
	 */
	public static void clearCache() {
		// Nothing is sent while sync is disabled.
		if (sync.allow()) {
			ClusterSupport.executeOnOtherMembers(new ClearCache());
		}
	}

	public static class ClearCache implements Runnable, Serializable {

		private static final long serialVersionUID = -7151415166268972857L;

		@Override
		public void run() {
			// The clear runs inside the same ClusterSync that gates clearCache().
			try (ClusterSync.Trx trx = sync.get()) {
				Synchronizer.clearCache();
			}
		}
	}
}
