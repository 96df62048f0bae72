package com.elbedor.lib.xnl.jaxb;

/**
 * The parameters of an XNL function.
 */
public class JAXBparametersType {

	protected JAXBparamType[] param;

	/**
	 * Create the parameters
	 * @param param parameters
	 */
	public JAXBparametersType(JAXBparamType... param) {
		this.param = param;
	}

	public JAXBparamType[] getParam() {
		return param;
	}

	public boolean isSetParam() {
		return param != null && param.length > 0;
	}
}
