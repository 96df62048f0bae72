package com.elbedor.portalnode.cnintegration;

/**
 * A module that replaces the plinks (links to content objects) in the portal's output.
 */
public interface PLinkProcessor {

	/**
	 * Replace the plinks in the text
	 * @param text text
	 * @return text with resolved links
	 */
	String processPLinks(String text);

	/**
	 * Resolve one plink used in a template ($portal.link(..))
	 * @param linkId link
	 * @return resolved link
	 */
	String processVelocityPLinks(String linkId);
}
