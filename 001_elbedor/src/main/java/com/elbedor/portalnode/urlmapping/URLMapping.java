package com.elbedor.portalnode.urlmapping;

import com.elbedor.api.lib.exception.NodeException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One URL mapping: the segments of the path, the hidden parameters it sets and its parameters.
 */
public class URLMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<PathinfoEntry> pathinfoEntries;

	private Map<String, String[]> urlParameters;

	private Map<String, Object> parameters;

	/**
	 * Create a mapping
	 * @param pathinfoEntries segments
	 * @param urlParameters hidden parameters
	 * @param parameters parameters of the mapping
	 * @throws NodeException if the mapping has no segments or a segment is neither static nor a parameter
	 */
	public URLMapping(List<PathinfoEntry> pathinfoEntries, Map<String, String[]> urlParameters, Map<String, Object> parameters) throws NodeException {
		if (pathinfoEntries.isEmpty()) {
			throw new NodeException("URL mapping has no segments");
		}
		for (PathinfoEntry entry : pathinfoEntries) {
			if (entry.isStatic() && entry.getStaticValue() == null) {
				throw new NodeException("URL mapping segment " + entry.getIndex() + " has neither a value nor a parameter");
			}
		}
		this.pathinfoEntries = pathinfoEntries;
		this.urlParameters = urlParameters;
		this.parameters = parameters;
	}

	/**
	 * Match the parts of a path
	 * @param parts segments of the path, still URL-encoded
	 * @return the parameters taken from the path, or null if the path does not match
	 */
	public Map<String, String[]> convert(String[] parts) {
		Map<String, String[]> result = new HashMap<String, String[]>();
		int entries = pathinfoEntries.size();
		int greedyLength = parts.length - entries + 1;
		boolean hasGreedy = false;
		for (PathinfoEntry entry : pathinfoEntries) {
			hasGreedy |= entry.isGreedy();
		}
		if (hasGreedy ? greedyLength < 1 : parts.length != entries) {
			return null;
		}
		int part = 0;
		for (PathinfoEntry entry : pathinfoEntries) {
			int length = entry.isGreedy() ? greedyLength : 1;
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < length; i++) {
				if (i > 0) {
					value.append('/');
				}
				value.append(parts[part + i]);
			}
			part += length;
			String decoded = URLDecoder.decode(value.toString(), StandardCharsets.UTF_8);
			if (entry.isStatic()) {
				if (!entry.getStaticValue().equals(decoded)) {
					return null;
				}
			} else {
				result.put(entry.getParameterName(), new String[] { decoded });
			}
		}
		return result;
	}

	/**
	 * @return the hidden parameters set by this mapping
	 */
	public Map<String, String[]> getUrlParameters() {
		return urlParameters;
	}

	/**
	 * @return the segments
	 */
	public List<PathinfoEntry> getPathinfoEntries() {
		return pathinfoEntries;
	}

	/**
	 * @return the parameters of the mapping
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}
}
