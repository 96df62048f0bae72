package com.elbedor.lib.render;

import com.elbedor.lib.etc.NodePreferences;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Settings of a render run (edit mode, link way, renderers, parameters) and the stack of the
 * objects being rendered.
 */
public class RenderType {

	/**
	 * Edit mode: render for publishing
	 */
	public final static int EM_PUBLISH = 0;

	/**
	 * Edit mode: preview
	 */
	public final static int EM_PREVIEW = 2;

	/**
	 * Edit mode: edit
	 */
	public final static int EM_EDIT = 3;

	/**
	 * Edit mode: inline editor
	 */
	public final static int EM_ALOHA = 8;

	/**
	 * Edit mode: inline editor, read only view
	 */
	public final static int EM_ALOHA_READONLY = 9;

	/**
	 * Edit mode names
	 */
	private final static String[] EDIT_MODE_NAMES = { "publish", null, "preview", "edit", null, null, null, null, "aloha", "aloha_readonly" };

	/**
	 * Link ways by name: automatic, with host, absolute path, portal, dynamic prefix
	 */
	private final static Map<String, Integer> LINK_WAYS = new HashMap<String, Integer>();

	static {
		LINK_WAYS.put("auto", 0);
		LINK_WAYS.put("host", 1);
		LINK_WAYS.put("abs", 2);
		LINK_WAYS.put("portal", 4);
		LINK_WAYS.put("dyn", 16);
	}

	private boolean evaluate;

	private boolean handleDependencies;

	private boolean handleXNLDependencies;

	private int editMode = EM_PUBLISH;

	private RenderUrlFactory renderUrlFactory;

	private String defaultRenderer;

	private List<String> renderers = new ArrayList<String>();

	private Map<String, Object> parameters = new HashMap<String, Object>();

	private NodePreferences preferences;

	private String sessionId;

	/**
	 * Stack of the rendered objects, the root object at the bottom
	 */
	private Deque<Object> stack = new ArrayDeque<Object>();

	/**
	 * Create a render type with the defaults of the given preferences
	 * @param preferences node preferences
	 * @param editMode edit mode
	 * @param sessionId session id, may be null
	 * @param depth depth of the render type, unused for the defaults
	 * @return render type with the "content" renderer (and "xnl" if that feature is on)
	 */
	public static RenderType getDefaultRenderType(NodePreferences preferences, int editMode, String sessionId, int depth) {
		RenderType renderType = new RenderType();

		renderType.setPreferences(preferences);
		renderType.setEditMode(editMode);
		renderType.sessionId = sessionId;
		renderType.setDefaultRenderer("content");
		renderType.addRenderer("content");
		if (preferences != null && preferences.getFeature("xnl")) {
			renderType.addRenderer("xnl");
		}
		return renderType;
	}

	/**
	 * Parse an edit mode given by name (publish, preview, edit, aloha, aloha_readonly) or number.
	 * An empty value is {@link #EM_PUBLISH}.
	 * @param editMode edit mode
	 * @return edit mode number
	 * @throws NumberFormatException for an unknown name
	 */
	public static int parseEditMode(String editMode) {
		if (editMode == null || editMode.length() == 0) {
			return EM_PUBLISH;
		}
		for (int i = 0; i < EDIT_MODE_NAMES.length; i++) {
			if (editMode.equalsIgnoreCase(EDIT_MODE_NAMES[i])) {
				return i;
			}
		}
		return Integer.parseInt(editMode);
	}

	/**
	 * Parse a link way given by name (auto, host, abs, portal, dyn) or number. An empty value is 0.
	 * @param linkWay link way
	 * @return link way number
	 * @throws NumberFormatException for an unknown name
	 */
	public static int parseLinkWay(String linkWay) {
		if (linkWay == null || linkWay.length() == 0) {
			return 0;
		}
		Integer known = LINK_WAYS.get(linkWay.toLowerCase());

		return known != null ? known : Integer.parseInt(linkWay);
	}

	/**
	 * Reset all settings, parameters and the object stack. The preferences and the session id are kept.
	 */
	public void clear() {
		evaluate = false;
		frontEnd = false;
		handleDependencies = false;
		handleXNLDependencies = false;
		editMode = EM_PUBLISH;
		renderUrlFactory = null;
		defaultRenderer = null;
		renderers.clear();
		parameters.clear();
		stack.clear();
	}

	public void setEvaluate(boolean evaluate) {
		this.evaluate = evaluate;
	}

	public boolean isEvaluate() {
		return evaluate;
	}

	/**
	 * True when rendering for the front end (rather than the back end of the editor)
	 */
	private boolean frontEnd;

	/**
	 * Set whether rendering is for the front end (rather than the back end of the editor)
	 * @param frontEnd true for the front end
	 */
	public void setFrontEnd(boolean frontEnd) {
		this.frontEnd = frontEnd;
	}

	/**
	 * Check whether rendering is for the front end
	 * @return true for the front end
	 */
	public boolean isFrontEnd() {
		return frontEnd;
	}

	/**
	 * Check whether the content is evaluated (rendered) rather than returned as source
	 * @return true to evaluate
	 */
	public boolean doEvaluate() {
		return evaluate;
	}

	public void setHandleDependencies(boolean handleDependencies) {
		this.handleDependencies = handleDependencies;
	}

	public boolean doHandleDependencies() {
		return handleDependencies;
	}

	public void setHandleXNLDependencies(boolean handleXNLDependencies) {
		this.handleXNLDependencies = handleXNLDependencies;
	}

	public boolean doHandleXNLDependencies() {
		return handleXNLDependencies;
	}

	public void setEditMode(int editMode) {
		this.editMode = editMode;
	}

	public int getEditMode() {
		return editMode;
	}

	public void setRenderUrlFactory(RenderUrlFactory renderUrlFactory) {
		this.renderUrlFactory = renderUrlFactory;
	}

	public RenderUrlFactory getRenderUrlFactory() {
		return renderUrlFactory;
	}

	public void setDefaultRenderer(String defaultRenderer) {
		this.defaultRenderer = defaultRenderer;
	}

	public String getDefaultRenderer() {
		return defaultRenderer;
	}

	/**
	 * Activate a renderer (once)
	 * @param renderer renderer name
	 */
	public void addRenderer(String renderer) {
		if (!renderers.contains(renderer)) {
			renderers.add(renderer);
		}
	}

	/**
	 * Check whether a renderer is active
	 * @param renderer renderer name
	 * @return true if active
	 */
	public boolean hasRenderer(String renderer) {
		return renderers.contains(renderer);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setPreferences(NodePreferences preferences) {
		this.preferences = preferences;
	}

	public NodePreferences getPreferences() {
		return preferences;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Push an object that is being rendered
	 * @param object object
	 */
	public void push(Object object) {
		stack.push(object);
	}

	/**
	 * Remove the object rendered last
	 * @return removed object or null
	 */
	public Object pop() {
		return stack.poll();
	}

	/**
	 * Get the object rendered last
	 * @return object or null
	 */
	public Object getStack() {
		return stack.peek();
	}

	/**
	 * Get the objects on the stack, the one pushed last first
	 * @return iterator
	 */
	public Iterator<Object> getStackIterator() {
		return stack.iterator();
	}

	/**
	 * Get the root object of the render run (the one pushed first)
	 * @return root object or null
	 */
	public Object getRenderedRootObject() {
		return stack.peekLast();
	}
}
