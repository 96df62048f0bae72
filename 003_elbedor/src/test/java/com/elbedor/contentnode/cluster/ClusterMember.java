package com.elbedor.contentnode.cluster;

import com.elbedor.contentnode.devtools.Synchronizer;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.NodeFactory;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.object.Node;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Second cluster member for {@link ClusterSupportTest}, run in its own JVM: starts the cluster
 * support, loads node 811 into its node object cache and answers commands on stdin
 * (cached, package, master, setmaster, quit) on stdout.
 */
public class ClusterMember {

	/**
	 * Start the member
	 * @param args unused
	 */
	public static void main(String[] args) throws Exception {
		ClusterSupportTest.configure();
		ContentNodeFactory.getInstance(NodeConfigRuntimeConfiguration.getDefault().getConfigKey());
		ClusterSupport.init();
		try (Trx trx = new Trx()) {
			trx.getTransaction().getObject(Node.class, 811);
			trx.success();
		}
		System.out.println("READY " + ClusterSupport.getInfo().getLocalMember().getUuid());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			switch (line.trim()) {
			case "cached":
				System.out.println("CACHED " + (NodeFactory.getInstance().getCachedObject(Node.class, 811) != null));
				break;
			case "package":
				System.out.println("PACKAGE " + Synchronizer.getPackages().contains(ClusterSupportTest.PACKAGE));
				break;
			case "master":
				System.out.println("MASTER " + ClusterSupport.isMaster());
				break;
			case "setmaster":
				ClusterSupport.setMaster();
				System.out.println("DONE");
				break;
			case "quit":
				ClusterSupport.stop();
				System.out.println("BYE");
				System.exit(0);
				break;
			default:
				break;
			}
		}
	}
}
