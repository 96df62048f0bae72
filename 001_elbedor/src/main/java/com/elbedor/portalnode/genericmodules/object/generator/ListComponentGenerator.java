/*
 * Builds a ListComponent with one child form component for each generator found among the
 * content's children, and passes every later call (pre- and post-processing, filling from and to
 * objects, resolvables and maps, version timestamp) on to those same child generators. The group
 * has no id, form name or property of its own, so all values are held by its children.
 * getGenerators rebuilds the child list from getContent() on each call, so every method sees the
 * children in document order. The children create their components in generateFormComponent, so it
 * has to run before any fill method.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ListComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ListComponent;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generator of a labelled group of components (element listcomponent; without content a label,
 * element labelcomponent): its components are generated as components of the view, and the values
 * of the edited object are passed on to them.
 */
public class ListComponentGenerator extends ListComponentImpl implements GeneratorInterface {

	/**
	 * Component built by the latest generateFormComponent call; each call replaces it.
	 */
	private ListComponent component;

	public FormComponent generateFormComponent(View view, String prefix) throws IllegalComponentIdException {
		component = new ListComponent();
		component.setView(view);
		if (label != null) {
			component.initLabel(label);
		}
		if (componentClass != null) {
			component.initClassName(componentClass);
		}
		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			GeneratorInterface generator = (GeneratorInterface) i.next();
			// Children get the same prefix as the group, so the group adds no level to their
			// names, unlike a nested form, which passes its own name as the prefix.
			FormComponent child = generator.generateFormComponent(view, prefix);
			String name = generator.getFormComponentName(prefix);

			// Dots in a child's name become underscores in the key, so "form.street" is stored as
			// "form_street"; a child with no name, such as another group whose
			// getFormComponentName returns null, gets a fresh id from the view.
			component.setComponent(name != null ? name.replaceAll("\\.", "_") : view.getUniqueId(), child);
		}
		return component;
	}

	/**
	 * @return the generators of the components of the list
	 */
	private List getGenerators() {
		// With no content there are no children; the shared immutable empty list is returned and
		// is only iterated.
		if (getContent() == null) {
			return Collections.EMPTY_LIST;
		}
		List generators = new java.util.ArrayList();

		// Only children that implement GeneratorInterface are kept, in document order; any other
		// content is skipped.
		for (Iterator i = getContent().getChildren().iterator(); i.hasNext();) {
			Object element = i.next();

			if (element instanceof GeneratorInterface) {
				generators.add(element);
			}
		}
		return generators;
	}

	/**
	 * The group has no id, form name or property, so a parent group keys this component by a
	 * unique id from the view.
	 */
	public String getId() {
		return null;
	}

	public String getFormComponentName(String prefix) {
		return null;
	}

	public String getPropertyId() {
		return null;
	}

	public boolean preProcessing(ElbedorContentObject object, int action) {
		boolean result = true;

		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			// The non-short-circuit &= calls every child's preProcessing even after one returns
			// false; the result is true only if all return true, and true when there are no
			// children.
			result &= ((GeneratorInterface) i.next()).preProcessing(object, action);
		}
		return result;
	}

	public void postProcessing(ElbedorContentObject object, int action) {
		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			((GeneratorInterface) i.next()).postProcessing(object, action);
		}
	}

	/**
	 * A null object is passed through as well, so each TextComponentGenerator child clears its
	 * component.
	 */
	public void fillFromObject(ElbedorContentObject object) {
		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			((GeneratorInterface) i.next()).fillFromObject(object);
		}
	}

	public void fillFromResolvable(Resolvable object) {
		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			((GeneratorInterface) i.next()).fillFromResolvable(object);
		}
	}

	/**
	 * All children add to the same writtenAttributes list, which collects the attribute names
	 * written across the whole group.
	 */
	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			((GeneratorInterface) i.next()).fillToObject(object, writtenAttributes);
		}
	}

	public void fillToMap(Map map) {
		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			((GeneratorInterface) i.next()).fillToMap(map);
		}
	}

	public void setVersionTimestamp(int versionTimestamp) {
		for (Iterator i = getGenerators().iterator(); i.hasNext();) {
			((GeneratorInterface) i.next()).setVersionTimestamp(versionTimestamp);
		}
	}
}
