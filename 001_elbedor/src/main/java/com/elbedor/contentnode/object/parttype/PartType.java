package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;
import com.elbedor.contentnode.rest.model.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Type of a part, giving the meaning of the values of the part. Types that are not named by a
 * subclass (numbers, checkboxes, ...) keep their value in the value text.
 */
public class PartType {

	/**
	 * Part type ids by class (the id a new part of the type gets)
	 */
	private final static Map<Class<? extends PartType>, Integer> TYPE_IDS = new LinkedHashMap<>();

	/**
	 * Creators of the part types by part type id
	 */
	private final static Map<Integer, Function<Value, PartType>> CREATORS = new LinkedHashMap<>();

	static {
		register(1, NormalTextPartType.class, NormalTextPartType::new);
		register(3, HTMLPartType.class, HTMLPartType::new);
		register(2, null, HTMLPartType::new);
		register(4, PageURLPartType.class, PageURLPartType::new);
		register(6, ImageURLPartType.class, ImageURLPartType::new);
		register(8, FileURLPartType.class, FileURLPartType::new);
		register(9, ShortTextPartType.class, ShortTextPartType::new);
		register(21, LongHTMLPartType.class, LongHTMLPartType::new);
		register(10, null, LongHTMLPartType::new);
		register(11, PageTagPartType.class, PageTagPartType::new);
		register(13, OverviewPartType.class, OverviewPartType::new);
		register(20, TemplateTagPartType.class, TemplateTagPartType::new);
		register(25, FolderURLPartType.class, FolderURLPartType::new);
		register(29, SingleSelectPartType.class, SingleSelectPartType::new);
		register(30, null, DatasourcePartType::new);
		register(32, DatasourcePartType.class, DatasourcePartType::new);
		register(33, VelocityPartType.class, VelocityPartType::new);
		register(39, NodePartType.class, NodePartType::new);
		register(42, CmsFormPartType.class, CmsFormPartType::new);
	}

	/**
	 * Register a part type
	 * @param typeId part type id
	 * @param clazz class, that new parts with the type id get (null if the id is an alternative id of the class)
	 * @param creator creator of the part type for a value
	 */
	protected static void register(int typeId, Class<? extends PartType> clazz, Function<Value, PartType> creator) {
		if (clazz != null) {
			TYPE_IDS.put(clazz, typeId);
		}
		CREATORS.put(typeId, creator);
	}

	/**
	 * Get the part type id of the class
	 * @param clazz part type class
	 * @return part type id
	 * @throws IllegalArgumentException if the class has no id
	 */
	public static int getTypeId(Class<? extends PartType> clazz) {
		Integer typeId = TYPE_IDS.get(clazz);

		if (typeId == null) {
			throw new IllegalArgumentException("No part type id is known for " + clazz.getName());
		}
		return typeId;
	}

	/**
	 * Types of the REST model properties by part type class (other classes have string properties)
	 */
	private final static Map<Class<? extends PartType>, Property.Type> PROPERTY_TYPES = new LinkedHashMap<>();

	static {
		PROPERTY_TYPES.put(HTMLPartType.class, Property.Type.RICHTEXT);
		PROPERTY_TYPES.put(LongHTMLPartType.class, Property.Type.RICHTEXT);
		PROPERTY_TYPES.put(PageURLPartType.class, Property.Type.PAGE);
		PROPERTY_TYPES.put(ImageURLPartType.class, Property.Type.IMAGE);
		PROPERTY_TYPES.put(FileURLPartType.class, Property.Type.FILE);
		PROPERTY_TYPES.put(FolderURLPartType.class, Property.Type.FOLDER);
		PROPERTY_TYPES.put(PageTagPartType.class, Property.Type.PAGETAG);
		PROPERTY_TYPES.put(TemplateTagPartType.class, Property.Type.TEMPLATETAG);
		PROPERTY_TYPES.put(OverviewPartType.class, Property.Type.OVERVIEW);
		PROPERTY_TYPES.put(SingleSelectPartType.class, Property.Type.SELECT);
		PROPERTY_TYPES.put(DatasourcePartType.class, Property.Type.DATASOURCE);
		PROPERTY_TYPES.put(VelocityPartType.class, Property.Type.VELOCITY);
		PROPERTY_TYPES.put(CmsFormPartType.class, Property.Type.CMSFORM);
		PROPERTY_TYPES.put(NodePartType.class, Property.Type.UNKNOWN);
	}

	/**
	 * Get the type of the REST model property for values of this part type
	 * @return property type
	 */
	public Property.Type getPropertyType() {
		return PROPERTY_TYPES.getOrDefault(getClass(), Property.Type.STRING);
	}

	/**
	 * Value of the part
	 */
	protected Value value;

	/**
	 * Create the type for the value
	 * @param value value
	 */
	public PartType(Value value) {
		this.value = value;
	}

	/**
	 * Get the value, the part type is for
	 * @return value
	 */
	public Value getValueObject() {
		return value;
	}

	/**
	 * Create the part type of the given type id for the value
	 * @param typeId part type id
	 * @param value value
	 * @return part type
	 */
	public static PartType create(int typeId, Value value) {
		Function<Value, PartType> creator = CREATORS.get(typeId);

		return creator != null ? creator.apply(value) : new PartType(value);
	}
}
