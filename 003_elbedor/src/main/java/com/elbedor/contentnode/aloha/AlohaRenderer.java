package com.elbedor.contentnode.aloha;

import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.lib.render.RenderResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	 * Mark the rendered code of the tag as a block of the inline editor: the code is wrapped into an element
	 * with the block's id, and the block is recorded in the render result (parameter aloha_blocks)
	 * @param code rendered code of the tag
	 * @param tag tag
	 * @param renderResult render result
	 * @return code of the block
	 */
	public String block(String code, ContentTag tag, RenderResult renderResult) {
		String blockId = "block_" + tag.getId();
		Map<String, Object> block = new LinkedHashMap<String, Object>();

		block.put("id", blockId);
		block.put("tagid", tag.getId());
		block.put("tagname", tag.getName());
		renderResult.addParameter("aloha_blocks", block);
		return "<div id=\"" + blockId + "\">" + code + "</div>";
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
