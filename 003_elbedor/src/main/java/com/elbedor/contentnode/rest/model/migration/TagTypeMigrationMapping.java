package com.elbedor.contentnode.rest.model.migration;

import java.io.Serializable;
import java.util.List;

/**
 * Mapping of a source construct to a target construct
 */
public class TagTypeMigrationMapping implements Serializable {
	private static final long serialVersionUID = 707556871L;

	private Integer fromTagTypeId;

	private Integer toTagTypeId;

	private List<MigrationPartMapping> partMappings;

	/**
	 * Get the id of the source construct
	 * @return id of the source construct
	 */
	public Integer getFromTagTypeId() {
		return fromTagTypeId;
	}

	/**
	 * Set the id of the source construct
	 * @param fromTagTypeId id of the source construct
	 */
	public void setFromTagTypeId(Integer fromTagTypeId) {
		this.fromTagTypeId = fromTagTypeId;
	}

	/**
	 * Get the id of the target construct
	 * @return id of the target construct
	 */
	public Integer getToTagTypeId() {
		return toTagTypeId;
	}

	/**
	 * Set the id of the target construct
	 * @param toTagTypeId id of the target construct
	 */
	public void setToTagTypeId(Integer toTagTypeId) {
		this.toTagTypeId = toTagTypeId;
	}

	/**
	 * Get the part mappings
	 * @return part mappings
	 */
	public List<MigrationPartMapping> getPartMappings() {
		return partMappings;
	}

	/**
	 * Set the part mappings
	 * @param partMappings part mappings
	 */
	public void setPartMappings(List<MigrationPartMapping> partMappings) {
		this.partMappings = partMappings;
	}
}
