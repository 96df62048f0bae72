/*
 * Registers five object kinds with the inherited factory: content tags, template tags, object
 * tags, object tag definitions and definition categories, each paired with its type constant, a
 * name string and a constructor reference that creates instances.
 */
package com.elbedor.contentnode.factory.object;

import com.elbedor.contentnode.object.ContentTag;
import com.elbedor.contentnode.object.ObjectTag;
import com.elbedor.contentnode.object.ObjectTagDefinition;
import com.elbedor.contentnode.object.ObjectTagDefinitionCategory;
import com.elbedor.contentnode.object.TemplateTag;

/**
 * Factory of content tags, template tags and object tags.
 */
public class TagFactory extends AbstractFactory {

	/**
	 * Create the factory
	 * @param configKey configuration key
	 */
	public TagFactory(String configKey) {
		super(configKey);
		provide(ContentTag.class, ContentTag.TYPE, "contenttag", ContentTag::new);
		provide(TemplateTag.class, TemplateTag.TYPE, "templatetag", TemplateTag::new);
		provide(ObjectTag.class, ObjectTag.TYPE, "objtag", ObjectTag::new);
		// Uses the same name string "objtag" as the object tag registration above, so these two
		// differ only by class and type constant.
		provide(ObjectTagDefinition.class, ObjectTagDefinition.TYPE, "objtag", ObjectTagDefinition::new);
		provide(ObjectTagDefinitionCategory.class, ObjectTagDefinitionCategory.TYPE, "objprop_category", ObjectTagDefinitionCategory::new);
	}
}
