package com.elbedor.contentnode.export.importhandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link com.elbedor.contentnode.export.Reference} field of an import object, that is set
 * from the reference with the given name
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ImportReference {
	/**
	 * Name of the reference (the column)
	 * @return name
	 */
	String value();
}
