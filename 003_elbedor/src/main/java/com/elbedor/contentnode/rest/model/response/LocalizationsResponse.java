package com.elbedor.contentnode.rest.model.response;

import java.util.Map;

/**
 * Response listing the localized copies of a master object
 */
public class LocalizationsResponse extends GenericResponse {
	private static final long serialVersionUID = 2998905332L;

	private Integer masterId;

	private Integer masterNodeId;

	private int total;

	private Map<Integer, Integer> nodeIds;

	/**
	 * Get the id of the master object
	 * @return id of the master object
	 */
	public Integer getMasterId() {
		return masterId;
	}

	/**
	 * Set the id of the master object
	 * @param masterId id of the master object
	 */
	public void setMasterId(Integer masterId) {
		this.masterId = masterId;
	}

	/**
	 * Get the id of the node of the master object
	 * @return id of the node of the master object
	 */
	public Integer getMasterNodeId() {
		return masterNodeId;
	}

	/**
	 * Set the id of the node of the master object
	 * @param masterNodeId id of the node of the master object
	 */
	public void setMasterNodeId(Integer masterNodeId) {
		this.masterNodeId = masterNodeId;
	}

	/**
	 * Get the total number of localized copies
	 * @return total number of localized copies
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * Set the total number of localized copies
	 * @param total total number of localized copies
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Get the node id by localized copy id
	 * @return node id by localized copy id
	 */
	public Map<Integer, Integer> getNodeIds() {
		return nodeIds;
	}

	/**
	 * Set the node id by localized copy id
	 * @param nodeIds node id by localized copy id
	 */
	public void setNodeIds(Map<Integer, Integer> nodeIds) {
		this.nodeIds = nodeIds;
	}
}
