package com.elbedor.contentnode.factory;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.lib.render.RenderType;

/**
 * Sets a render type on the current transaction until it is closed; closing restores the render type that was set before:
 * <pre>
 * try (RenderTypeTrx rTrx = RenderTypeTrx.publish(page)) {
 *     ...
 * }
 * </pre>
 */
public class RenderTypeTrx implements AutoCloseable {

	/**
	 * The current transaction
	 */
	protected Transaction transaction;

	/**
	 * Render type set before
	 */
	protected RenderType previous;

	/**
	 * The render type set by this instance
	 */
	protected RenderType renderType;

	/**
	 * Set a render type with the defaults of the node preferences and the edit mode
	 * @param editMode edit mode (e.g. {@link RenderType#EM_PUBLISH})
	 * @throws NodeException if there is no current transaction
	 */
	public RenderTypeTrx(int editMode) throws NodeException {
		transaction = TransactionManager.getCurrentTransaction();
		previous = transaction.getRenderType();
		renderType = RenderType.getDefaultRenderType(transaction.getNodeConfig().getDefaultPreferences(), editMode, transaction.getSessionId(), 0);
		transaction.setRenderType(renderType);
	}

	/**
	 * Set a render type for publishing the object: publish mode with the object as rendered root object
	 * @param object rendered object
	 * @return instance to close
	 * @throws NodeException if there is no current transaction
	 */
	public static RenderTypeTrx publish(NodeObject object) throws NodeException {
		RenderTypeTrx trx = new RenderTypeTrx(RenderType.EM_PUBLISH);

		trx.renderType.push(object);
		return trx;
	}

	/**
	 * Get the render type set by this instance
	 * @return render type
	 */
	public RenderType get() {
		return renderType;
	}

	@Override
	public void close() {
		transaction.setRenderType(previous);
	}
}
