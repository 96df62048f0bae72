/*
 * Bound interface of one table of the db copy configuration, reached through the array of the root
 * tables type. Scalar settings and the nested modificators, references and properties each have a
 * get, set, isSet and unset group.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb;

/**
 * Bound interface of a &lt;table&gt; of the db copy configuration.
 */
public interface JAXBtableType {
	String getType();
	void setType(String value);
	boolean isSetType();
	void unsetType();
	String getIdcol();
	void setIdcol(String value);
	boolean isSetIdcol();
	void unsetIdcol();
	String getRestrict();
	void setRestrict(String value);
	boolean isSetRestrict();
	void unsetRestrict();
	JAXBmodificatorsType getModificators();
	void setModificators(JAXBmodificatorsType value);
	boolean isSetModificators();
	void unsetModificators();
	/**
	 * exportable is a primitive boolean and cannot be null, so only isSetExportable tells an unset
	 * value from false.
	 */
	boolean isExportable();
	void setExportable(boolean value);
	boolean isSetExportable();
	void unsetExportable();
	String getName();
	void setName(String value);
	boolean isSetName();
	void unsetName();
	JAXBreferencesType getReferences();
	void setReferences(JAXBreferencesType value);
	boolean isSetReferences();
	void unsetReferences();
	String getId();
	void setId(String value);
	boolean isSetId();
	void unsetId();
	JAXBPropertiesType getProperties();
	void setProperties(JAXBPropertiesType value);
	boolean isSetProperties();
	void unsetProperties();
}
