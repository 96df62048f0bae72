package com.elbedor.portalnode.genericmodules.admin;

/**
 * Deploys portlet applications into the portal. The portal creates the deployer class named in
 * its configuration (public no-argument constructor, parameters set through setters).
 */
public interface PortletApplicationDeployer {
}
