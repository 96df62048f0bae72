package com.elbedor.contentnode.aloha;

import com.elbedor.lib.render.RenderResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads the editables and blocks that the content renderer recorded for the inline editor
 * (render result parameters aloha_editables and aloha_blocks) as JSON nodes.
 */
public class AlohaRenderer {

	/**
	 * Get the editables
	 * @param renderResult render result
	 * @param mapper object mapper
	 * @return list of JSON objects (id, tagid, partname)
	 */
	public static List<JsonNode> getEditables(RenderResult renderResult, ObjectMapper mapper) {
		return toJson(renderResult, "aloha_editables", mapper);
	}

	/**
	 * Get the blocks
	 * @param renderResult render result
	 * @param mapper object mapper
	 * @return list of JSON objects (id, tagid, tagname)
	 */
	public static List<JsonNode> getBlocks(RenderResult renderResult, ObjectMapper mapper) {
		return toJson(renderResult, "aloha_blocks", mapper);
	}

	/**
	 * Convert the values of a render parameter to JSON
	 * @param renderResult render result
	 * @param parameter parameter name
	 * @param mapper object mapper
	 * @return JSON nodes
	 */
	private static List<JsonNode> toJson(RenderResult renderResult, String parameter, ObjectMapper mapper) {
		List<JsonNode> nodes = new ArrayList<JsonNode>();

		for (Object value : renderResult.getParameters().getOrDefault(parameter, Collections.emptyList())) {
			nodes.add(mapper.valueToTree(value));
		}
		return nodes;
	}
}
