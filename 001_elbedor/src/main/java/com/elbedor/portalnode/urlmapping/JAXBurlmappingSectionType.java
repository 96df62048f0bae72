/*
 * Binds the urlmapping-section document through JAXB field access. It has optional section-wide
 * parameters and any number of mapping elements, and each mapping has a path transformation plus
 * its own parameters. A path transformation holds its segment and hidden elements in separate
 * lists, each kept in document order. Absent attributes and elements stay null, so the isSet
 * methods tell a missing value from a present one, while the lists start empty rather than null.
 */
package com.elbedor.portalnode.urlmapping;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The URL mapping section:
 * <pre>
 * &lt;urlmapping-section&gt;
 *   &lt;parameters&gt;..&lt;/parameters&gt;
 *   &lt;mapping&gt;
 *     &lt;pathtransformation&gt;
 *       &lt;segment value="static"/&gt; &lt;segment urlparameter="p.x" greedy="true"/&gt;
 *       &lt;hidden urlparameter="elbedor.rm" value="module"/&gt;
 *     &lt;/pathtransformation&gt;
 *     &lt;parameters&gt;..&lt;/parameters&gt;
 *   &lt;/mapping&gt;
 * &lt;/urlmapping-section&gt;
 * </pre>
 */
@XmlRootElement(name = "urlmapping-section")
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBurlmappingSectionType {

	/**
	 * One mapping
	 */
	@XmlRootElement(name = "mapping")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MappingType {

		/**
		 * The path transformation of a mapping
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class PathtransformationType {

			/**
			 * A parameter set by the mapping without appearing in the path
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			public static class HiddenType {
				/**
				 * Both attributes of a hidden element are null when left out, and there is no
				 * isSet check for them here.
				 */
				@XmlAttribute
				protected String urlparameter;

				@XmlAttribute
				protected String value;

				public String getUrlparameter() {
					return urlparameter;
				}

				public String getValue() {
					return value;
				}
			}

			/**
			 * One segment of the path: a static value or a parameter
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			public static class SegmentType {
				@XmlAttribute
				protected String urlparameter;

				@XmlAttribute
				protected String value;

				/**
				 * A Boolean object rather than a primitive, so a missing attribute (null) can be
				 * told apart from greedy="false".
				 */
				@XmlAttribute
				protected Boolean greedy;

				public boolean isSetUrlparameter() {
					return urlparameter != null;
				}

				public String getUrlparameter() {
					return urlparameter;
				}

				public boolean isSetValue() {
					return value != null;
				}

				public String getValue() {
					return value;
				}

				public boolean isSetGreedy() {
					return greedy != null;
				}

				/**
				 * Boolean.TRUE.equals treats a missing attribute as false instead of throwing
				 * NullPointerException on unboxing.
				 */
				public boolean isGreedy() {
					return Boolean.TRUE.equals(greedy);
				}
			}

			/**
			 * The list order follows the segment elements in the document, and that order is the
			 * order of the path segments.
			 */
			@XmlElement(name = "segment")
			protected List<SegmentType> segment = new Vector<SegmentType>();

			@XmlElement(name = "hidden")
			protected List<HiddenType> hidden = new Vector<HiddenType>();

			public int getSegmentLength() {
				return segment.size();
			}

			public SegmentType getSegment(int index) {
				return segment.get(index);
			}

			public int getHiddenLength() {
				return hidden.size();
			}

			public HiddenType getHidden(int index) {
				return hidden.get(index);
			}
		}

		/**
		 * Null when the mapping has no pathtransformation element; this getter then returns null.
		 */
		@XmlElement(name = "pathtransformation")
		protected PathtransformationType pathtransformation;

		@XmlElement(name = "parameters")
		protected JAXBparametersType parameters;

		public PathtransformationType getPathtransformation() {
			return pathtransformation;
		}

		public JAXBparametersType getParameters() {
			return parameters;
		}
	}

	/**
	 * Section-wide parameters; null when the element is absent, so check isSetParameters before
	 * use.
	 */
	@XmlElement(name = "parameters")
	protected JAXBparametersType parameters;

	@XmlElement(name = "mapping")
	protected List<MappingType> mapping = new Vector<MappingType>();

	public boolean isSetParameters() {
		return parameters != null;
	}

	public JAXBparametersType getParameters() {
		return parameters;
	}

	/**
	 * The list is created empty, so this is false for a section without mapping elements rather
	 * than failing on null.
	 */
	public boolean isSetMapping() {
		return !mapping.isEmpty();
	}

	/**
	 * A new array sized to the list; it is empty when there are no mappings.
	 */
	public MappingType[] getMapping() {
		return mapping.toArray(new MappingType[mapping.size()]);
	}
}
