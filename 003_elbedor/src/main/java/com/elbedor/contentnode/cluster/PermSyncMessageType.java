package com.elbedor.contentnode.cluster;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.Consumer;
import com.elbedor.contentnode.factory.Trx;
import com.elbedor.contentnode.perm.PermissionStore;

/**
 * Types of perm sync messages
 */
public enum PermSyncMessageType {
	/**
	 * Refresh group perm
	 */
	refreshGroup(m -> PermissionStore.getInstance().refreshGroupLocal(m.getGroupId())),

	/**
	 * refresh role perm
	 */
	refreshRole(m -> PermissionStore.getInstance().refreshRoleLocal(m.getRoleId())),

	/**
	 * Refresh object perm
	 */
	refreshObject(m -> PermissionStore.getInstance().refreshObjectLocal(m.getObjectType(), m.getObjectId())),

	/**
	 * Remove group perm
	 */
	removeGroup(m -> PermissionStore.getInstance().removeGroupLocal(m.getGroupId())),

	/**
	 * Remove role perm
	 */
	removeRole(m -> PermissionStore.getInstance().removeRoleLocal(m.getRoleId())),

	/**
	 * Remove object perm
	 */
	removeObject(m -> PermissionStore.getInstance().removeObjectLocal(m.getObjectType(), m.getObjectId())),

	/**
	 * Init perm store
	 */
	init(m -> PermissionStore.initialize(true));

	/**
	 * Handler for the processing
	 */
	private Consumer<PermSyncMessage> handler;

	/**
	 * Construct new type with the given handler
	 * @param handler handler
	 */
	PermSyncMessageType(Consumer<PermSyncMessage> handler) {
		this.handler = handler;
	}

	/**
	 * Execute the message with a trx
	 * @param msg message
	 */
	void execute(PermSyncMessage msg) {
		// Each message gets its own Trx. success() is reached only if the handler did not throw.
		try (Trx trx = new Trx()) {
			handler.accept(msg);
			trx.success();
		} catch (NodeException e) {
			// Errors are logged and swallowed, so a failed message does not propagate to the
			// caller.
			ClusterSupport.logger.error(String.format("Error while handling perm sync message %s", msg), e);
		}
	}
}
