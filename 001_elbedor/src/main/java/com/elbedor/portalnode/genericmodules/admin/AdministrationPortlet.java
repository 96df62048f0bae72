package com.elbedor.portalnode.genericmodules.admin;

/**
 * Module class name of the portal administration: the portal gives modules of this class an
 * {@link AdminElbedorPortletContext}.
 */
public class AdministrationPortlet {
}
