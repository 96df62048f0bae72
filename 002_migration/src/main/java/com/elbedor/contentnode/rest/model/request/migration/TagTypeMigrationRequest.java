package com.elbedor.contentnode.rest.model.request.migration;

import com.elbedor.contentnode.rest.model.migration.MigrationPostProcessor;
import com.elbedor.contentnode.rest.model.migration.TagTypeMigrationMapping;
import java.io.Serializable;
import java.util.List;

/**
 * REST request for the migration of tags from one tag type to another; passed to the migration pre- and postprocessors.
 */
public class TagTypeMigrationRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;

	private List<Integer> objectIds;

	private List<TagTypeMigrationMapping> mappings;

	private List<MigrationPostProcessor> enabledPostProcessors;

	private boolean handlePagesByTemplate;

	private boolean handleAllNodes;

	private boolean preventTriggerEvent;

	private boolean handleGlobalPages;

	private boolean handleGlobalTemplates;

	private boolean handleGlobalObjTagDefs;

	private List<Integer> restrictedNodeIds;

	/**
	 * Get the type of the migration (page, template, objtagdef, global)
	 * @return type of the migration (page, template, objtagdef, global)
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the type of the migration (page, template, objtagdef, global)
	 * @param type type of the migration (page, template, objtagdef, global)
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get the ids of the migrated objects
	 * @return ids of the migrated objects
	 */
	public List<Integer> getObjectIds() {
		return objectIds;
	}

	/**
	 * Set the ids of the migrated objects
	 * @param objectIds ids of the migrated objects
	 */
	public void setObjectIds(List<Integer> objectIds) {
		this.objectIds = objectIds;
	}

	/**
	 * Get the tag type mappings
	 * @return tag type mappings
	 */
	public List<TagTypeMigrationMapping> getMappings() {
		return mappings;
	}

	/**
	 * Set the tag type mappings
	 * @param mappings tag type mappings
	 */
	public void setMappings(List<TagTypeMigrationMapping> mappings) {
		this.mappings = mappings;
	}

	/**
	 * Get the enabled post processors
	 * @return enabled post processors
	 */
	public List<MigrationPostProcessor> getEnabledPostProcessors() {
		return enabledPostProcessors;
	}

	/**
	 * Set the enabled post processors
	 * @param enabledPostProcessors enabled post processors
	 */
	public void setEnabledPostProcessors(List<MigrationPostProcessor> enabledPostProcessors) {
		this.enabledPostProcessors = enabledPostProcessors;
	}

	/**
	 * Get the flag whether the pages of the migrated templates are migrated too
	 * @return flag whether the pages of the migrated templates are migrated too
	 */
	public boolean isHandlePagesByTemplate() {
		return handlePagesByTemplate;
	}

	/**
	 * Set the flag whether the pages of the migrated templates are migrated too
	 * @param handlePagesByTemplate flag whether the pages of the migrated templates are migrated too
	 */
	public void setHandlePagesByTemplate(boolean handlePagesByTemplate) {
		this.handlePagesByTemplate = handlePagesByTemplate;
	}

	/**
	 * Get the flag whether the pages of the templates are migrated in all nodes
	 * @return flag whether the pages of the templates are migrated in all nodes
	 */
	public boolean isHandleAllNodes() {
		return handleAllNodes;
	}

	/**
	 * Set the flag whether the pages of the templates are migrated in all nodes
	 * @param handleAllNodes flag whether the pages of the templates are migrated in all nodes
	 */
	public void setHandleAllNodes(boolean handleAllNodes) {
		this.handleAllNodes = handleAllNodes;
	}

	/**
	 * Get the flag whether triggering events is prevented
	 * @return flag whether triggering events is prevented
	 */
	public boolean isPreventTriggerEvent() {
		return preventTriggerEvent;
	}

	/**
	 * Set the flag whether triggering events is prevented
	 * @param preventTriggerEvent flag whether triggering events is prevented
	 */
	public void setPreventTriggerEvent(boolean preventTriggerEvent) {
		this.preventTriggerEvent = preventTriggerEvent;
	}

	/**
	 * Get the flag whether a global migration migrates pages
	 * @return flag whether a global migration migrates pages
	 */
	public boolean isHandleGlobalPages() {
		return handleGlobalPages;
	}

	/**
	 * Set the flag whether a global migration migrates pages
	 * @param handleGlobalPages flag whether a global migration migrates pages
	 */
	public void setHandleGlobalPages(boolean handleGlobalPages) {
		this.handleGlobalPages = handleGlobalPages;
	}

	/**
	 * Get the flag whether a global migration migrates templates
	 * @return flag whether a global migration migrates templates
	 */
	public boolean isHandleGlobalTemplates() {
		return handleGlobalTemplates;
	}

	/**
	 * Set the flag whether a global migration migrates templates
	 * @param handleGlobalTemplates flag whether a global migration migrates templates
	 */
	public void setHandleGlobalTemplates(boolean handleGlobalTemplates) {
		this.handleGlobalTemplates = handleGlobalTemplates;
	}

	/**
	 * Get the flag whether a global migration migrates object tag definitions
	 * @return flag whether a global migration migrates object tag definitions
	 */
	public boolean isHandleGlobalObjTagDefs() {
		return handleGlobalObjTagDefs;
	}

	/**
	 * Set the flag whether a global migration migrates object tag definitions
	 * @param handleGlobalObjTagDefs flag whether a global migration migrates object tag definitions
	 */
	public void setHandleGlobalObjTagDefs(boolean handleGlobalObjTagDefs) {
		this.handleGlobalObjTagDefs = handleGlobalObjTagDefs;
	}

	/**
	 * Get the ids of the nodes a global migration is restricted to (empty for all)
	 * @return ids of the nodes a global migration is restricted to (empty for all)
	 */
	public List<Integer> getRestrictedNodeIds() {
		return restrictedNodeIds;
	}

	/**
	 * Set the ids of the nodes a global migration is restricted to (empty for all)
	 * @param restrictedNodeIds ids of the nodes a global migration is restricted to (empty for all)
	 */
	public void setRestrictedNodeIds(List<Integer> restrictedNodeIds) {
		this.restrictedNodeIds = restrictedNodeIds;
	}
}
