package com.elbedor.contentnode.rest.model.migration;

import java.io.Serializable;

/**
 * Mapping of a part of the source construct to a part of the target construct
 */
public class MigrationPartMapping implements Serializable {
	private static final long serialVersionUID = 2681748342L;

	private Integer fromPartId;

	private Integer toPartId;

	/**
	 * Get the id of the source part
	 * @return id of the source part
	 */
	public Integer getFromPartId() {
		return fromPartId;
	}

	/**
	 * Set the id of the source part
	 * @param fromPartId id of the source part
	 */
	public void setFromPartId(Integer fromPartId) {
		this.fromPartId = fromPartId;
	}

	/**
	 * Get the id of the target part
	 * @return id of the target part
	 */
	public Integer getToPartId() {
		return toPartId;
	}

	/**
	 * Set the id of the target part
	 * @param toPartId id of the target part
	 */
	public void setToPartId(Integer toPartId) {
		this.toPartId = toPartId;
	}
}
