/*
 * JAXB root binding for an XNL call's result. Field access maps returnvalue to a child element,
 * and the two nested wrappers to the infos and dependencies containers, each holding an array of
 * repeated entries.
 */
package com.elbedor.lib.xnl.result.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of an XNL function call: &lt;result&gt; with &lt;returnvalue&gt; (URL-encoded),
 * &lt;infos&gt;&lt;info&gt;... and &lt;dependencies&gt;&lt;dependency&gt;...
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBresultType {

	protected String returnvalue;

	/**
	 * Preset to an empty wrapper, so getInfos returns a usable object when the XML has no infos
	 * element.
	 */
	protected Infos infos = new Infos();

	protected Dependencies dependencies = new Dependencies();

	public String getReturnvalue() {
		return returnvalue;
	}

	public Infos getInfos() {
		return infos;
	}

	public Dependencies getDependencies() {
		return dependencies;
	}

	/**
	 * The infos of a result
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Infos {

		/**
		 * Starts as a zero-length array, so a result without info entries can be looped over
		 * without a null check.
		 */
		protected JAXBinfoType[] info = new JAXBinfoType[0];

		public JAXBinfoType[] getInfo() {
			return info;
		}
	}

	/**
	 * The dependencies of a result
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Dependencies {

		protected JAXBdependencyType[] dependency = new JAXBdependencyType[0];

		public JAXBdependencyType[] getDependency() {
			return dependency;
		}
	}
}
