package com.elbedor.contentnode.servlet;

import com.elbedor.lib.render.RenderResult;
import com.elbedor.lib.render.RenderUrlFactory;

/**
 * ContentProcessor implementation working on ContentMaps
 * 
 */
public class ContentMapProcessor extends AbstractContentProcessor {

	/**
	 * Name of the ContentMap the processor operates on
	 */
	private String mapName;

	/**
	 * Create a new instance
	 * 
	 * @param mapName
	 *            name of the ContentMap this processor operates on
	 * @param configkey
	 *            key of the configuration the processor is associated with
	 */
	public ContentMapProcessor(String configkey, String mapName) {
		super(configkey);
		this.mapName = mapName;
	}

	/**
	 * Getter for the name of the ContentMap this processor operates on
	 * 
	 * @return name of the ContentMap
	 */
	public String getMapName() {
		return mapName;
	}

	/**
	 * No URL factory is built; setRenderType stores null on the RenderType.
	 */
	protected RenderUrlFactory createUrlFactory(int editMode, String cnSessionId, int linkWay, int fileLinkWay, String fileLinkPrefix) {
		return null;
	}

	/**
	 * Both overloads return null, which render passes back unchanged for actions 1 and 9999.
	 */
	protected String renderObject(int objType, Object objId, RenderResult result) {
		return null;
	}

	protected String renderObject(int objType, Object objId, RenderResult result, String template) {
		return null;
	}

}
