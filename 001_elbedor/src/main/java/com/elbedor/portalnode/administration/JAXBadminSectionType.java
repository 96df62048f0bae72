/*
 * JAXB binding for the admin-section configuration, which names one optional deployer class and
 * its id/value parameters. Unmarshalling fills the nested types through field access. Callers go
 * from getDeployer to getParametersContainer to getParameters, calling the isSet methods first,
 * because the deployer and the parameters container stay null when their elements are absent.
 */
package com.elbedor.portalnode.administration;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The administration section:
 * <code>&lt;admin-section&gt;&lt;deployer class=".."&gt;&lt;parameters&gt;&lt;parameter id=".."&gt;v&lt;/parameter&gt;&lt;/parameters&gt;&lt;/deployer&gt;&lt;/admin-section&gt;</code>.
 */
@XmlRootElement(name = "admin-section")
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBadminSectionType {

	/**
	 * The deployer of portlet applications
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DeployerType {

		/**
		 * Parameters of the deployer
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class ParametersType {

			/**
			 * One parameter
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			public static class ParameterType {
				@XmlAttribute
				protected String id;

				@XmlValue
				protected String value;

				public String getId() {
					return id;
				}

				public String getValue() {
					return value != null ? value.trim() : null;
				}
			}

			/**
			 * Each repeated parameter element is appended here. The list starts empty, so a
			 * parameters element with no children gives an empty array rather than null.
			 */
			@XmlElement(name = "parameter")
			protected List<ParameterType> parameters = new Vector<ParameterType>();

			public ParameterType[] getParameters() {
				return parameters.toArray(new ParameterType[parameters.size()]);
			}
		}

		@XmlAttribute(name = "class")
		protected String className;

		@XmlElement(name = "parameters")
		protected ParametersType parametersContainer;

		public String getClassName() {
			return className;
		}

		public boolean isSetParametersContainer() {
			return parametersContainer != null;
		}

		public ParametersType getParametersContainer() {
			return parametersContainer;
		}
	}

	@XmlElement(name = "deployer")
	protected DeployerType deployer;

	public boolean isSetDeployer() {
		return deployer != null;
	}

	public DeployerType getDeployer() {
		return deployer;
	}
}
