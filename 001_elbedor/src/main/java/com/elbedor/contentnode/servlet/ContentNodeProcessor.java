package com.elbedor.contentnode.servlet;

import java.util.Map;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.factory.ContentNodeFactory;
import com.elbedor.contentnode.factory.Transaction;
import com.elbedor.contentnode.factory.TransactionManager;
import com.elbedor.contentnode.factory.url.DynamicUrlFactory;
import com.elbedor.contentnode.factory.url.StaticUrlFactory;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.contentnode.publish.PublishQueue;
import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderType;
import com.elbedor.lib.render.RenderUrlFactory;
import com.elbedor.lib.render.TemplateRenderer;
import com.elbedor.lib.render.RendererFactory;

/**
 * ContentProcessor rendering objects of the content server: a page with its template, or any
 * object with a given template, by the default renderer of the render type ("content").
 */
public class ContentNodeProcessor extends AbstractContentProcessor {

	/**
	 * Create the processor; the object factories of the configuration are registered
	 * @param configkey configuration key
	 */
	public ContentNodeProcessor(String configkey) {
		super(configkey);
		ContentNodeFactory.getInstance(configkey);
	}

	/**
	 * The action "trigger" passes the events of an object that was changed from outside (e.g. by an import): the
	 * object is dirted in the publish queue (event bits 1 created, 2 changed, 4 deleted). Other actions are handled
	 * as by every content processor.
	 */
	@Override
	public void processParams(Map params) {
		if (!"trigger".equals(getParameter(params, "action"))) {
			super.processParams(params);
			return;
		}
		int objType = ObjectTransformer.getInt(getParameter(params, "objType"), 0);
		int objId = ObjectTransformer.getInt(getParameter(params, "objId"), 0);
		int events = ObjectTransformer.getInt(getParameter(params, "events"), 0);
		PublishQueue.Action action = (events & 4) != 0 ? PublishQueue.Action.DELETE
				: ((events & 1) != 0 ? PublishQueue.Action.CREATE : PublishQueue.Action.MODIFY);
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();

		try {
			Transaction t = ContentNodeFactory.getInstance(getConfigkey()).startTransaction(true);

			try {
				PublishQueue.dirtObject(objType, objId, action, 0);
				t.commit();
			} finally {
				if (t.isOpen()) {
					t.rollback();
				}
			}
		} catch (NodeException e) {
			logger.error("Could not dirt object " + objType + "." + objId, e);
		} finally {
			TransactionManager.setCurrentTransaction(previous);
		}
	}

	@Override
	protected String renderObject(int objType, Object objId, RenderResult result) throws NodeException {
		return renderObject(objType, objId, result, null);
	}

	@Override
	protected String renderObject(int objType, Object objId, RenderResult result, String template) throws NodeException {
		ContentNodeFactory factory = ContentNodeFactory.getInstance(getConfigkey());
		Transaction previous = TransactionManager.getCurrentTransactionOrNull();
		Transaction t = factory.startTransaction(getRenderType().getSessionId(), true);

		try {
			Class clazz = factory.getClass(objType);
			NodeObject object = clazz != null ? t.getObject(clazz, objId) : null;

			if (object == null) {
				result.error(ContentNodeProcessor.class, "Object " + objType + "." + objId + " does not exist", null);
				return "";
			}
			if (template == null) {
				if (!(object instanceof Page)) {
					result.error(ContentNodeProcessor.class, "Object " + objType + "." + objId + " has no template to render", null);
					return "";
				}
				template = ((Page) object).getTemplate().getSource();
			}
			RenderType renderType = getRenderType();
			TemplateRenderer renderer = RendererFactory.getRenderer(renderType.getDefaultRenderer());

			if (renderer == null) {
				throw new NodeException("No renderer {" + renderType.getDefaultRenderer() + "} is registered");
			}
			t.setRenderType(renderType);
			renderType.push(object);
			try {
				return renderer.render(result, template);
			} finally {
				renderType.pop();
			}
		} finally {
			if (t.isOpen()) {
				t.commit();
			}
			TransactionManager.setCurrentTransaction(previous);
		}
	}

	@Override
	protected RenderUrlFactory createUrlFactory(int editMode, String cnSessionId, int linkWay, int fileLinkWay, String fileLinkPrefix) {
		if (editMode >= RenderType.EM_PREVIEW && cnSessionId != null && cnSessionId.length() > 0) {
			return new DynamicUrlFactory(cnSessionId);
		}
		return new StaticUrlFactory(linkWay, fileLinkWay, fileLinkPrefix);
	}
}
