package com.elbedor.contentnode.object.parttype;

import com.elbedor.contentnode.object.Value;

/**
 * Type of a part, giving the meaning of the values of the part. Types that are not named by a
 * subclass (texts, numbers, ...) keep their value in the value text.
 */
public class PartType {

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
	 * Create the part type of the given type id for the value
	 * @param typeId part type id
	 * @param value value
	 * @return part type
	 */
	public static PartType create(int typeId, Value value) {
		switch (typeId) {
		case 4:
			return new PageURLPartType(value);
		case 6:
			return new ImageURLPartType(value);
		case 8:
			return new FileURLPartType(value);
		case 11:
		case 20:
			return new TagPartType(value);
		case 13:
			return new OverviewPartType(value);
		case 25:
			return new FolderURLPartType(value);
		case 29:
		case 30:
		case 32:
			return new DatasourcePartType(value);
		case 39:
			return new NodePartType(value);
		default:
			return new PartType(value);
		}
	}
}
