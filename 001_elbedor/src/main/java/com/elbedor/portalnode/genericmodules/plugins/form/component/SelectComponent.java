package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A selection from a map of values to labels (template SelectComponent; entries options,
 * selected, multiple).
 */
public class SelectComponent extends AbstractValueComponent {

	private Map valueMap = new LinkedHashMap();

	private boolean multiValue;

	/**
	 * Create an instance without id
	 */
	public SelectComponent() {
		super();
	}

	/**
	 * Create an instance
	 * @param id id
	 */
	public SelectComponent(String id) {
		super(id);
	}

	/**
	 * @param valueMap values (option values) to labels
	 */
	public void initValueMap(Map valueMap) {
		this.valueMap = valueMap != null ? valueMap : new LinkedHashMap();
	}

	/**
	 * @return values to labels
	 */
	public Map getValueMap() {
		return valueMap;
	}

	/**
	 * @param multiValue true to allow several selected values
	 */
	public void initMultiValue(boolean multiValue) {
		this.multiValue = multiValue;
	}

	protected Object toValue(List posted) {
		return multiValue ? new ArrayList(posted) : super.toValue(posted);
	}

	/**
	 * @return the selected values as strings
	 */
	public List getSelection() {
		Object value = getResultValue();

		if (value == null) {
			return Collections.EMPTY_LIST;
		}
		List selection = new ArrayList();

		for (Object o : value instanceof Collection ? (Collection) value : Collections.singletonList(value)) {
			selection.add(ObjectTransformer.getString(o, null));
		}
		return selection;
	}

	/**
	 * @param defaultValue value returned when nothing is selected
	 * @return the (first) selected value
	 */
	public String getSingleSelection(String defaultValue) {
		List selection = getSelection();

		return selection.isEmpty() || selection.get(0) == null ? defaultValue : (String) selection.get(0);
	}

	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = super.render(prefix, style);

		data.put("options", valueMap);
		data.put("selected", getSelection());
		data.put("multiple", Boolean.valueOf(multiValue));
		return data;
	}
}
