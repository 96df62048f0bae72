package com.elbedor.portalnode.portal;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.expressionparser.EvaluableExpression;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.api.lib.expressionparser.ExpressionQueryRequest;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.actions.context.JavaxContextResolvable;
import com.elbedor.portalnode.portalpages.PortalPage;
import com.elbedor.portalnode.portlet.PortletRequestContext;
import com.elbedor.portalnode.urlmapping.URLMapping;
import com.elbedor.portalnode.urlmapping.URLMappingConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletSecurityException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;

/**
 * See description of class Portal
 */
public class ElbedorPortletURL implements PortletURL, PortalURL, ResourceURL {

    /**
     * Property are special parameters that can be used to modify the URLs. Currently available properties are:
     * ###com.elbedor.portalnode.hostabsolute###=true or false The default is false.<br>
     * Example:
     * <pre>
     * 	$portal.renderURL$portal.setProperty('com.elbedor.portalnode.hostabsolute','true')<br>
     *	$portal.toString()
     * </pre>
     */

    /**
     * Boolean property that should be set to true if absolute URLs with full host and protocol specification should be rendered. Valid values are 'true' and 'false'
     * (default, if property not set).
     */
    public static final String PROPERTY_RENDER_HOSTABSOLUTE = "com.elbedor.portalnode.hostabsolute";

    /**
     * url type: render url
     */
    public static final int RENDER = 1;

    /**
     * url type: action url
     */
    public static final int ACTION = 2;

    /**
     * url type: portal action
     */
    public static final int PORTALACTION = 3;

    /**
     * url type: resource URL
     */
    public static final int RESOURCE = 4;

    protected WindowState windowState = null;

    protected PortletMode portletMode = null;

    /**
     * Must be RENDER, ACTION, PORTALACTION or RESOURCE; any other value makes toString throw
     * IllegalStateException.
     */
    protected int urlType;

    protected String absoluteServerUrl;

    protected String portalPage;

    protected String actionId;

    protected Map<String, String[]> parameters;

    protected List<String> removedPublicRenderParameters;

    protected String pboxId;

    protected String resourceID;

    private static NodeLogger logger = NodeLogger.getNodeLogger(ElbedorPortletURL.class);

    protected final static String PORTALPARAMETERSPREFIX = "elbedor.";

    /**
     * parameter for action-module id
     */
    protected final static String ACTIONMODULEPARAMETER = "elbedor.am";

    /**
     * failover parameters for the ACTIONMODULEPARAMETER
     */
    protected final static String[] ACTIONMODULEPARAMS = { ACTIONMODULEPARAMETER, "am" };

    /**
     * parameter for render-module id
     */
    protected final static String RENDERMODULEPARAMETER = "elbedor.rm";

    /**
     * parameter for resource module id
     */
    protected final static String RESOURCEMODULEPARAMETER = "elbedor.rs";

    /**
     * parameter for the resource id
     */
    protected final static String RESOURCEIDPARAMETER = "elbedor.rsid";

    /**
     * parameter for the portal-page of portlets. This is not used by the portlets but by the URLMappings
     */
    protected final static String PORTALPAGEPARAMETER = "elbedor.pp";

    /**
     * failover parameters for portalpage param
     */
    protected final static String[] PORTALPAGEPARAMS = { PORTALPAGEPARAMETER, "pp" };

    /**
     * failover parameters for render module id
     */
    protected final static String[] RENDERMODULEPARAMS = { RENDERMODULEPARAMETER, "rm" };

    /**
     * failover parameters for resource module id
     */
    protected final static String[] RESOURCEMODULEPARAMS = { RESOURCEMODULEPARAMETER, "rs" };

    /**
     * failover parameters for resource id
     */
    protected final static String[] RESOURCEIDPARAMS = { RESOURCEIDPARAMETER, "rsid" };

    /**
     * parameter for portalaction id
     */
    protected final static String PORTALACTIONPARAMETER = "elbedor.pa";

    /**
     * failover parameters for the PORTALACTIONPARAMETER
     */
    protected final static String[] PORTALACTIONPARAMS = { PORTALACTIONPARAMETER, "pa" };

    /**
     * parameter for the portlet mode of the current portlet
     */
    protected final static String PORTLETMODEPARAMETER = "elbedor.pm";

    /**
     * failover parameters for the PORTLETMODEPARAMETER
     */
    protected final static String[] PORTLETMODEPARAMS = { PORTLETMODEPARAMETER, "pm" };

    /**
     * parameter for the window state of the current portlet
     */
    protected final static String WINDOWSTATEPARAMETER = "elbedor.ws";

    /**
     * failover parameters for WINDOWSTATEPARAMETER
     */
    protected final static String[] WINDOWSTATEPARAMS = { WINDOWSTATEPARAMETER, "ws" };

    /**
     * parameter for the timestamp that prevents caching
     */
    protected final static String TIMESTAMPPARAMETER = "elbedor.ts";

    /**
     * parameter for the current portlet box
     */
    protected final static String PBOXPARAMETER = "elbedor.pb";

    /**
     * set to true for render requests that are ajax requests and only must reload the current content of portlets. Invalid cached portlets must be reloaded, all
     * other portlets must not be forced to reload
     */
    protected final static String AJAXRELOADPARAMETER = "elbedor.rl";

    /**
     * Name of a render parameter that was removed by the processAction-methods
     */
    protected final static String REMOVEDPUBLICRENDERPARAM = "elbedor.rprp";

    /**
     * Array with all parameters that shall not be handed to the portlets.
     */
    protected static String[] portalParameters = new String[] { ACTIONMODULEPARAMETER, RENDERMODULEPARAMETER, PORTALACTIONPARAMETER, PORTLETMODEPARAMETER,
            WINDOWSTATEPARAMETER, TIMESTAMPPARAMETER, PBOXPARAMETER, PORTALPAGEPARAMETER, REMOVEDPUBLICRENDERPARAM };

    protected Map<String, String> properties;

    /**
     * With the default page level, resource URLs carry the current render parameters unless
     * setCacheability changes it.
     */
    protected String cacheLevel = "cacheLevelPage";

    /**
     * Flag for action urls to add or not a timestamp to the parameter string
     */
    private boolean appendActionUrlTimestamp;

    private BeautifulURLProvider overwriteBeautifulURLProvider;

    private PortalContextProvider overwritePortalContextProvider;

    /**
     * render url
     * 
     * @param portalPage
     */
    public ElbedorPortletURL(String portalPage) {
        // This constructor leaves actionId, pboxId and absoluteServerUrl null and the action
        // timestamp off.
        urlType = RENDER;
        this.portalPage = portalPage;
        parameters = new HashMap<String, String[]>();
    }

    /**
     * url of the given type
     * 
     * @param type
     * @param actionId
     * @param absoluteServerUrl
     * @param pboxId
     */
    public ElbedorPortletURL(int type, String actionId, String absoluteServerUrl, String pboxId) {
        this.pboxId = pboxId;
        this.actionId = actionId;
        urlType = type;
        parameters = new HashMap<String, String[]>();
        this.absoluteServerUrl = absoluteServerUrl;
        // Only this constructor turns the action timestamp on. The type is not checked here; an
        // unknown type shows up as IllegalStateException when the URL is rendered.
        this.appendActionUrlTimestamp = true;
    }

    /**
     * Copy constructor
     * 
     * @param portletURL url to copy
     */
    public ElbedorPortletURL(ElbedorPortletURL portletURL) {
        actionId = portletURL.actionId;
        pboxId = portletURL.pboxId;
        // The map is new, but the String[] values are shared with the source. Properties, portal
        // page, resource id, removed public render parameters and cache level are not copied and
        // keep their defaults. The action timestamp flag starts false.
        parameters = new HashMap<String, String[]>(portletURL.getParameterMap());
        urlType = portletURL.urlType;
        windowState = portletURL.windowState;
        portletMode = portletURL.portletMode;
        absoluteServerUrl = portletURL.absoluteServerUrl;
    }

    /**
     * Set the action url appending flag. if set to true, the action url will get a "elbedor.ts" parameter, set to the current timestamp divided by 1000 (so only a
     * seconds granularity) to avoid the action url gets cached by the browser.
     * 
     * @param appendTimestamp
     */
    public void setActionUrlAppendTimestamp(boolean appendTimestamp) {
        appendActionUrlTimestamp = appendTimestamp;
    }

    /**
     * Set the window state of the target portlet
     * 
     * @param windowState new window state
     */
    public void setWindowState(WindowState windowState) throws WindowStateException {
        this.windowState = windowState;
    }

    /**
     * Set the portlet mode of the target portlet
     * 
     * @param portletMode new portlet mode
     */
    public void setPortletMode(PortletMode portletMode) throws PortletModeException {
        this.portletMode = portletMode;
    }

    /**
     * set a parameter (render-parameter), name and value
     * 
     * @param name name of the parameter
     * @param value value of the parameter
     */
    public void setParameter(String name, String value) {
        // A null value removes the name, so it no longer appears in the rendered URL.
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, new String[] { value });
        }
    }

    /**
     * set a parameter (render-parameter), name and values
     * 
     * @param name name of the parameter
     * @param values values of the parameter
     */
    public void setParameter(String name, String[] values) {
        parameters.put(name, values);
    }

    /**
     * Set a map of parameters. Keys are Strings and mapped values arrays of Strings.
     * 
     * @param map map of parameters
     */
    public void setParameters(Map<String, String[]> map) {
        // Existing names are overwritten and others kept; the arrays are stored as given, not
        // copied.
        parameters.putAll(map);
    }

    /**
     * Set if the target-link should be secure. This setting is currently ignored.
     * 
     * @param secure new secure
     */
    public void setSecure(boolean secure) throws PortletSecurityException {
    }

    /**
     * Static method to extract all render-parameters from a servletRequest-object, parameters from the request-object with the prefix "p." get the prefix removed,
     * other parameters starting with "elbedor." are omitted.
     * 
     * Parameters are a map, that has to be passed to the method, as serverscripts can't access request-objects directly. If the parameter parameters is present,
     * the request-parameters are kept, if the parameter is present in both given parameters, the elbedor (overwritten) parameters will be used
     * 
     * @param servletRequest request-object
     * @param parameters map of parameters
     * @return map of parameters, where keys are Strings and values are String[]
     */
    public static Map<String, String[]> getParameters(HttpServletRequest servletRequest, Map<String, String[]> parameters) {
        Map<String, String[]> params = new HashMap<String, String[]>(15);

        // first add the parameters from the request
        Enumeration<String> names = servletRequest.getParameterNames();

        while (names.hasMoreElements()) {
            String name = names.nextElement();

            // The "p." check runs before the "elbedor." check, so "p.elbedor.x" is kept as
            // "elbedor.x". Example: request "p.id=3&elbedor.rm=news&q=a" yields {id=[3], q=[a]}.
            if (name.startsWith("p.")) {
                params.put(name.substring(2), servletRequest.getParameterValues(name));
            } else if (!name.startsWith(PORTALPARAMETERSPREFIX)) {
                // render params get removed from the url, still need to hand
                // over other parameters
                params.put(name, servletRequest.getParameterValues(name));
            }
        }

        // if there are parameters specified, they are added and if already
        // existing, overwritten by the new ones
        if (parameters != null) {
            // Map entries are applied after the request ones, so they win on a name clash. Within
            // one source, if both "p.x" and "x" are present, the one enumerated later wins.
            for (Entry<String, String[]> entry : parameters.entrySet()) {
                String name = entry.getKey();

                if (name.startsWith("p.")) {
                    params.put(name.substring(2), entry.getValue());
                } else if (!name.startsWith(PORTALPARAMETERSPREFIX)) {
                    // render params get removed from the url, still need to
                    // hand
                    // over other parameters
                    params.put(name, entry.getValue());
                }
            }
        }

        return params;
    }

    /**
     * Get the id of the actionmodule
     * 
     * @param request request-object
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return id of the action-module
     */
    public static String getActionModuleId(HttpServletRequest request, Map<String, String[]> parameters) {
        return getParameterWithFailover(request, ACTIONMODULEPARAMS, parameters);
    }

    /**
     * Get the id of the render-module
     * 
     * @param request request-object
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return id of the render-module
     */
    public static String getRenderModuleId(HttpServletRequest request, Map<String, String[]> parameters) {
        return getParameterWithFailover(request, RENDERMODULEPARAMS, parameters);
    }

    /**
     * Get the id of the portal-action-module
     * 
     * @param request request-object
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return id of the portal-action-module
     */
    public static String getPortalActionHandlerId(HttpServletRequest request, Map<String, String[]> parameters) {
        return getParameterWithFailover(request, PORTALACTIONPARAMS, parameters);
    }

    /**
     * Get the requested windowstate of the portlet
     * 
     * @param request request-object
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return windowstate
     */
    public static WindowState getWindowState(HttpServletRequest request, Map<String, String[]> parameters) {
        String state = getParameterWithFailover(request, WINDOWSTATEPARAMS, parameters);

        if (state == null) {
            return null;
        } else {
            // The raw string is wrapped as is, without checking it against supported window
            // states.
            return new WindowState(state);
        }
    }

    /**
     * Get the requested portletmode of the portlet
     * 
     * @param request request-object
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return portletmode
     */
    public static PortletMode getPortletMode(HttpServletRequest request, Map<String, String[]> parameters) {
        String mode = getParameterWithFailover(request, PORTLETMODEPARAMS, parameters);

        if (mode == null) {
            return null;
        } else {
            // The raw string is wrapped as is, without checking it against supported portlet
            // modes.
            return new PortletMode(mode);
        }
    }

    /**
     * method to search for a parameter in the request as well as in the map of parameters
     * 
     * @param request request-object
     * @param paramNames names of the parameter. the first one found in the request or parameterlist is returned, the order goes from the first entry to the last
     *        entry
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return value (stringvalue) of the parameter
     */
    protected static String getParameterWithFailover(HttpServletRequest request, String[] paramNames, Map<String, String[]> parameters) {
        // With a null request the result is null, even if the map holds the value.
        if ((request != null) && (paramNames != null)) {
            String value = null;

            // also the parameter can be set as a property, the first found is used
            if (parameters != null) {
                // The map is searched under all names before the request is consulted, so a short
                // alias in the map ("pp") beats the full name in the request ("elbedor.pp"). From
                // the map, only the first value of an entry that ObjectTransformer.isEmpty accepts
                // is taken.
                for (int i = 0; (i < paramNames.length) && (value == null); i++) {
                    if (!ObjectTransformer.isEmpty(parameters.get(paramNames[i]))) {
                        value = parameters.get(paramNames[i])[0];
                    }
                }
            }
            // if not found so far, check the request
            for (int i = 0; (i < paramNames.length) && (value == null); i++) {
                // An empty string from the request counts as found and ends the search.
                value = request.getParameter(paramNames[i]);
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * Get the current pboxid from a request
     * 
     * @param request request-object
     * @return current pboxid or null
     */
    public static String getPBoxId(HttpServletRequest request) {
        // Unlike the two-argument form, no alias and no parameter map are consulted.
        return request.getParameter(PBOXPARAMETER);
    }

    /**
     * Get the current pboxid from a request or parameter map
     * 
     * @param request request-object
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return current pboxid or null
     */
    public static String getPBoxId(HttpServletRequest request, Map<String, String[]> parameters) {
        return getParameterWithFailover(request, new String[] { PBOXPARAMETER }, parameters);
    }

    /**
     * Check whether this is an ajax reload request (true means that the request is an ajax reload request, which is true, if the parameter is set to "true").
     * Ajax reload requests are requests, that are sent from portals in order to reload invalid portlets. Normal ajax render requests must not have this parameter
     * set to true.
     * 
     * @param request request
     * @return true for ajax-reload requests, false for other requests (normal page requests, normal partial renders)
     */
    public static boolean isAjaxReloadRequest(HttpServletRequest request) {
        // Only the request is consulted, and only the exact, case-sensitive "true" counts.
        return "true".equals(request.getParameter(AJAXRELOADPARAMETER));
    }

    /**
     * Extracts the (requested) portal page from the request and the parameters.
     * 
     * @param request request-object
     * @param parameters map of parameters. keys are Strings, values are String[] (from getParameter)
     * @return portal page id or null
     */
    public static String getPortalPage(HttpServletRequest request, Map<String, String[]> parameters) {
        return getParameterWithFailover(request, PORTALPAGEPARAMS, parameters);
    }

    /**
     * Extract the names of the removed public render parameters from the parameters or the request
     * 
     * @param request request
     * @param parameters parameters
     * @return list of render parameters
     */
    public static List<String> getRemovedPublicRenderParams(HttpServletRequest request, Map<String, String[]> parameters) {
        String[] names = null;

        if (parameters != null) {
            // A non-empty entry in the map replaces the request values completely; the two sources
            // are never merged.
            names = parameters.get(REMOVEDPUBLICRENDERPARAM);
        }

        if (ObjectTransformer.isEmpty(names) && request != null) {
            names = request.getParameterValues(REMOVEDPUBLICRENDERPARAM);
        }

        if (ObjectTransformer.isEmpty(names)) {
            return Collections.emptyList();
        } else {
            // The result is either fixed-size, backed by the array, or the immutable empty list,
            // so callers cannot add to it.
            return Arrays.asList(names);
        }
    }

    @Override
    public String toString() {
        if (properties != null) {
            // Only the exact string "true" enables host-absolute rendering; any other value, or no
            // property, returns toString(true) unchanged.
            if ("true".equals(properties.get(PROPERTY_RENDER_HOSTABSOLUTE))) {
                String url = toString(true);
                HttpServletRequest request = Portal.getCurrentPortal().getRequest();
                String host = request.getServerName();
                String protocol = request.getScheme();
                int port = request.getServerPort();
                // The extra 10 characters cover "://" (3), ":" (1) and a port of up to 5 digits.
                StringBuffer absUrl = new StringBuffer(url.length() + host.length() + protocol.length() + 10);

                absUrl.append(protocol).append("://").append(host);

                // only append port if protocol is not http (default Port 80) or https (default port 443)
                if (("http".equals(protocol) == false || port != 80) && ("https".equals(protocol) == false || port != 443)) {
                    absUrl.append(':').append(port);
                }
                absUrl.append(url);
                return absUrl.toString();
            }
        }
        return toString(true);
    }

    /**
     * Get the string representation of the URL
     * 
     * @param useAbsoluteURL indicates, if the host should be added or not. This is needed when rendering for ajax portal
     *        pages, that send relative URLs which are included into javascript to fetch data from within portlets. In those cases the host part is normally guessed
     *        incorrectly by the javascript.
     * @return string representation of the URL
     */
    public String toString(boolean useAbsoluteURL) {
        return toString(useAbsoluteURL, true);
    }

    /**
     * Set the {@link BeautifulURLProvider} to use instead of the default one.
     */
    public void setBeautifulURLProvider(BeautifulURLProvider provider) {
        this.overwriteBeautifulURLProvider = provider;
    }

    /**
     * Get the {@link BeautifulURLProvider} object to use.
     * 
     * @return beautiful url provider
     */
    protected BeautifulURLProvider getBeautifulURLProvider() {
        if (overwriteBeautifulURLProvider != null) {
            return overwriteBeautifulURLProvider;
        }
        // Without an override, the shared PortalWrapper instance decides whether mappings are
        // active.
        return PortalWrapper.getInstance();
    }

    /**
     * Set the {@link PortalContextProvider} to use instead of the current portal.
     */
    public void setPortalContextProvider(PortalContextProvider provider) {
        this.overwritePortalContextProvider = provider;
    }

    /**
     * Get the portal context provider specifically set on this object. If none was set, the Portal.getCurrentPortal()
     * object is returned.
     * 
     * @return portal context provider
     */
    public PortalContextProvider getPortalContextProvider() {
        if (overwritePortalContextProvider != null) {
            return overwritePortalContextProvider;
        }
        // Without an override, the portal of the current request supplies the request and the
        // rendered page.
        return Portal.getCurrentPortal();
    }

    /**
     * Get the string representation of the URL
     * 
     * @param useAbsoluteURL indicates, if the host should be added or not. This is needed when rendering for ajax portal
     *        pages, that send relative URLs which are included into javascript to fetch data from within portlets. In those cases the host part is normally guessed
     *        incorrectly by the javascript.
     * @param useUrlMappings if true, URL mappings are used. URL mappings are activated in the {@link #getBeautifulURLProvider()} object.
     * @return string representation of the URL
     */
    public String toString(boolean useAbsoluteURL, boolean useUrlMappings) {
        StringBuffer url = new StringBuffer(150);

        // When mappings apply, useAbsoluteURL and absoluteServerUrl play no part. The result is
        // the render prefix plus what the mapping produced.
        if (getBeautifulURLProvider().isUrlMappings() && useUrlMappings) {
            boolean debug = logger.isDebugEnabled();

            if (debug) {
                logger.debug("Trying to generate a beautiful URL...");
            }

            Map<String, String[]> extendedParameters = new HashMap<String, String[]>();

            for (Entry<String, String[]> entry : parameters.entrySet()) {
                String key = entry.getKey();
                String[] value = entry.getValue();

                // Resource parameters keep their names; all others get "p.", the prefix
                // getParameters strips when the request comes back.
                if (urlType != RESOURCE) {
                    key = "p." + key;
                }

                extendedParameters.put(key, value);
            }

            if (urlType == ACTION) {
                extendedParameters.put(ACTIONMODULEPARAMETER, new String[] { actionId });
            } else if (urlType == RENDER) {
                extendedParameters.put(RENDERMODULEPARAMETER, new String[] { actionId });
            } else if (urlType == PORTALACTION) {
                extendedParameters.put(PORTALACTIONPARAMETER, new String[] { actionId });
            } else if (urlType == RESOURCE) {
                extendedParameters.put(RESOURCEMODULEPARAMETER, new String[] { actionId });
            } else {
                throw new IllegalStateException("Illegal url-type");
            }

            if (urlType == RESOURCE && resourceID != null) {
                extendedParameters.put(RESOURCEIDPARAMETER, new String[] { resourceID });
            }

            if (portletMode != null) {
                extendedParameters.put(PORTLETMODEPARAMETER, new String[] { portletMode.toString() });
            }
            if (windowState != null) {
                extendedParameters.put(WINDOWSTATEPARAMETER, new String[] { windowState.toString() });
            }
            if (pboxId != null) {
                extendedParameters.put(PBOXPARAMETER, new String[] { pboxId });
            }

            if (portalPage != null) {
                extendedParameters.put(PORTALPAGEPARAMETER, new String[] { portalPage });
            } else {
                PortalPage renderedPortalPage = getPortalContextProvider().getRenderedPortalPage();

                if (renderedPortalPage != null) {
                    extendedParameters.put(PORTALPAGEPARAMETER, new String[] { renderedPortalPage.getId() });
                }
            }

            if (!ObjectTransformer.isEmpty(removedPublicRenderParameters)) {
                // The removed names keep their insertion order in the array.
                extendedParameters.put(REMOVEDPUBLICRENDERPARAM, removedPublicRenderParameters.toArray(new String[removedPublicRenderParameters.size()]));
            }

            if (debug) {
                logger.debug("Searching for a matching of parameters: {" + extendedParameters.toString() + "}");
            }

            URLMapping urlMapping = null;
            URLMappingConfiguration urlMappingConfiguration = getBeautifulURLProvider().getUrlMappingConfiguration();

            if (urlMappingConfiguration != null) {
                urlMapping = urlMappingConfiguration.generateURL(extendedParameters, url, this);
            }

            // The fallback passes useUrlMappings false, so it cannot recurse again. It builds a
            // new buffer, so anything generateURL put into this one is discarded.
            if (urlMapping == null) {
                // URL-mappings did not work, so use the render/servlet-path approach instead
                return toString(useAbsoluteURL, false);
            } else {
                // find attached prefix to render URL.. or use default, which is the context path and servlet path
                Object renderPrefix = null;

                // A render.prefix on the matched mapping takes precedence over the
                // configuration-wide one.
                if (urlMapping.getParameters().get("render.prefix") != null) {
                    renderPrefix = urlMapping.getParameters().get("render.prefix");
                } else if (urlMappingConfiguration.getParameters().get("render.prefix") != null) {
                    renderPrefix = urlMappingConfiguration.getParameters().get("render.prefix");
                }

                if (renderPrefix instanceof EvaluableExpression) {
                    Map<String, Object> ctx = new HashMap<String, Object>();

                    // Expressions in render.prefix can resolve "javax" and "portal"; "portal" is
                    // this URL's context provider, not necessarily the current portal.
                    ctx.put("javax", new JavaxContextResolvable(null));
                    ctx.put("portal", getPortalContextProvider());

                    ExpressionQueryRequest request = new ExpressionQueryRequest(new PropertyResolver(new MapResolver(ctx)), null);

                    try {
                        renderPrefix = ((EvaluableExpression) renderPrefix).evaluate(request, 0);
                    } catch (ExpressionParserException e) {
                        logger.error("Error while evaluating expression for render prefix.", e);
                        renderPrefix = null;
                    }
                }

                if (renderPrefix == null) {
                    // use the render/servlet-path
                    HttpServletRequest req = getPortalContextProvider().getRequest();

                    // Without any prefix, the mapped path is placed under context path plus
                    // servlet path, e.g. "/portal" + "/servlet".
                    renderPrefix = req.getContextPath() + req.getServletPath();
                }

                // The mapping produced only the path part, so the prefix is inserted in front of
                // it.
                url.insert(0, renderPrefix.toString());

                return url.toString();
            }
        } else {
            // Reached by the mapping fallback. While mappings are enabled, the URL is always
            // rooted at context and servlet path, and absoluteServerUrl is not used.
            if (getBeautifulURLProvider().isUrlMappings()) {
                HttpServletRequest req = getPortalContextProvider().getRequest();

                url.append(req.getContextPath());
                url.append(req.getServletPath());
            } else if (absoluteServerUrl != null && useAbsoluteURL && !"".equals(absoluteServerUrl)) {
                url.append(absoluteServerUrl);
            }
        }

        // The module parameter always comes first, so every unmapped URL reads
        // "[prefix]?elbedor.xx=<actionId>", followed by resource id, mode, window state, box,
        // page, removed names and parameters, in that order. Example: a render URL with actionId
        // "news", mode "view", box "b1", page "home" and parameter id=3 gives
        // "?elbedor.rm=news&elbedor.pm=view&elbedor.pb=b1&elbedor.pp=home&p.id=3".
        if (urlType == ACTION) {
            url.append("?").append(ACTIONMODULEPARAMETER).append("=");
        } else if (urlType == RENDER) {
            url.append("?").append(RENDERMODULEPARAMETER).append("=");
        } else if (urlType == PORTALACTION) {
            url.append("?").append(PORTALACTIONPARAMETER).append("=");
        } else if (urlType == RESOURCE) {
            url.append("?").append(RESOURCEMODULEPARAMETER).append("=");
        } else {
            throw new IllegalStateException("Illegal url-type");
        }

        // actionId, resourceID, pboxId and the page id are appended without URL encoding, so they
        // must already be URL-safe. Only removed parameter names and parameter values are encoded.
        url.append(actionId);

        if (urlType == RESOURCE && resourceID != null) {
            url.append("&").append(RESOURCEIDPARAMETER).append("=").append(resourceID);
        }

        if (portletMode != null) {
            url.append("&").append(PORTLETMODEPARAMETER).append("=");
            url.append(portletMode.toString());
        }

        if (windowState != null) {
            url.append("&").append(WINDOWSTATEPARAMETER).append("=");
            url.append(windowState.toString());
        }

        if (pboxId != null) {
            url.append("&").append(PBOXPARAMETER).append("=").append(pboxId);
        }

        if (portalPage != null) {
            url.append("&").append(PORTALPAGEPARAMETER).append("=").append(portalPage);
        } else {
            // Without an explicit page, the currently rendered page is used; if there is none, the
            // page parameter is left out.
            PortalPage renderedPortalPage = getPortalContextProvider().getRenderedPortalPage();

            if (renderedPortalPage != null) {
                url.append("&").append(PORTALPAGEPARAMETER).append("=").append(renderedPortalPage.getId());
            }
        }

        if (!ObjectTransformer.isEmpty(removedPublicRenderParameters)) {
            try {
                for (String paramName : removedPublicRenderParameters) {
                    url.append("&").append(REMOVEDPUBLICRENDERPARAM).append("=").append(StringUtils.encodeURL(paramName, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                logger.error("Error while constructing URL", e);
            }
        }

        // If encoding fails, the link falls back to "#", which points at the current page.
        try {
            url.append(generateParametersString(parameters));
            return url.toString();
        } catch (UnsupportedEncodingException e) {
            NodeLogger.getLogger(this.getClass()).error("error while rendering portletURL", e);
            return "#";
        }
    }

    /**
     * generate a string of parameters (already UTF-8 encoded, beginning with "&")
     * 
     * @param parameters map of parameters to generate
     * @return string containing the parameters, already UTF-8 encoded
     * @throws UnsupportedEncodingException
     */
    private StringBuffer generateParametersString(Map<String, String[]> parameters) throws UnsupportedEncodingException {
        return generateParametersString(parameters, true);
    }

    /**
     * generate a string of parameters (already UTF-8 encoded, beginning with "&")
     * 
     * @param parameters map of parameters to generate
     * @return string containing the parameters, already UTF-8 encoded
     * @throws UnsupportedEncodingException
     */
    public StringBuffer generateParametersString(Map<String, String[]> parameters, boolean prefixParameters) throws UnsupportedEncodingException {
        Iterator<String> it = parameters.keySet().iterator();
        StringBuffer url = new StringBuffer(100);

        while (it.hasNext()) {
            String name = it.next();
            String[] values = parameters.get(name);

            // Each array element repeats the name: "x" with {"a", null} gives "&p.x=a&p.x=". Names
            // are written unencoded and values UTF-8 URL-encoded. The order of names follows the
            // HashMap and is not defined.
            for (int i = 0; i < values.length; i++) {
                url.append("&");

                // prefixParameters false suppresses "p." for every type; resource URLs never get
                // it here.
                if (prefixParameters && urlType != RESOURCE) {
                    url.append("p.");
                }

                url.append(name);
                url.append("=");

                if (values[i] != null) {
                    url.append(StringUtils.encodeURL(values[i], "UTF-8"));
                }
            }
        }

        // Resource URLs at cache level page or portlet (page is the default) also carry every
        // parameter of the current render request. These are always prefixed with "p.", even
        // though the URL's own resource parameters are not. They follow the URL's own parameters,
        // so a name can appear twice. At cache level full, or outside a render request, nothing is
        // added.
        if (urlType == RESOURCE && ("cacheLevelPage".equals(getCacheability()) || "cacheLevelPortlet".equals(getCacheability()))) {
            // in case of "page" or "portlet" cache level, we must add all privat render parameters from the current render request
            RenderRequest currentRenderRequest = PortletRequestContext.getRenderRequest();

            if (currentRenderRequest != null) {
                Map<String, String[]> renderParameters = currentRenderRequest.getParameterMap();

                for (Entry<String, String[]> entry : renderParameters.entrySet()) {
                    String name = ObjectTransformer.getString(entry.getKey(), null);
                    String[] values = entry.getValue();

                    for (int i = 0; i < values.length; i++) {
                        url.append("&p.");
                        url.append(name);
                        url.append("=");

                        if (values[i] != null) {
                            url.append(StringUtils.encodeURL(values[i], "UTF-8"));
                        }
                    }
                }
            }
        }
        // append the timestamp parameter to action URLs to avoid that an action URL gets cached
        if (urlType == ACTION && appendActionUrlTimestamp) {
            try {
                // unix timestamp in seconds
                Long unixTimestamp = new Long(System.currentTimeMillis() / 1000);
                url.append("&").append(TIMESTAMPPARAMETER).append("=");
                url.append(unixTimestamp.toString());
            } catch (RuntimeException e) {
                NodeLogger.getLogger(this.getClass()).error("error while rendering portletURL", e);
            }
        }

        return url;
    }

    /**
     * @see javax.portlet.PortletURL#setPortletMode(String)
     */
    public void setPortletMode(String portletMode) throws PortletModeException {
        setPortletMode(new PortletMode(portletMode));
    }

    /**
     * @see javax.portlet.PortletURL#setWindowState(String)
     */
    public void setWindowState(String windowState) throws WindowStateException {
        setWindowState(new WindowState(windowState));
    }

    /**
     * @see javax.portlet.PortletURL#getPortletMode()
     */
    public PortletMode getPortletMode() {
        return portletMode;
    }

    /**
     * @see javax.portlet.PortletURL#getWindowState()
     */
    public WindowState getWindowState() {
        return windowState;
    }

    /**
     * @see javax.portlet.PortletURL#removePublicRenderParameter(String)
     */
    public void removePublicRenderParameter(String name) {
        // The list is created on first use. A name already present is ignored, and insertion order
        // is kept in the rendered URL.
        if (removedPublicRenderParameters == null) {
            removedPublicRenderParameters = new Vector<String>();
        }

        if (!removedPublicRenderParameters.contains(name)) {
            removedPublicRenderParameters.add(name);
        }

    }

    /**
     * Set a property
     * 
     * @param key key
     * @param value value
     */
    public void addProperty(String key, String value) {
        if (properties == null) {
            properties = new HashMap<String, String>();
        }
        properties.put(key, value);
    }

    /**
     * Return a map containing the parameters
     * 
     * @return map
     */
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    /**
     * @see javax.portlet.ResourceURL#setProperty(String, String)
     */
    public void setProperty(String key, String value) {
        if (properties == null) {
            properties = new HashMap<String, String>();
        }
        // Same map as addProperty, so the last value set for a key wins. Properties are read only
        // by toString().
        properties.put(key, value);
    }

    /**
     * @see javax.portlet.ResourceURL#write(java.io.Writer)
     */
    public void write(Writer out) throws IOException {
        write(out, true);
    }

    /**
     * @see javax.portlet.ResourceURL#write(java.io.Writer, boolean)
     */
    public void write(Writer out, boolean escapeXML) throws IOException {
        // Calls toString() rather than toString(true), so the host-absolute property is honoured.
        // write(Writer) escapes by default.
        String url = toString();

        if (escapeXML) {
            out.write(StringUtils.escapeXML(url));
        } else {
            out.write(url);
        }
    }

    /**
     * @see javax.portlet.ResourceURL#getCacheability()
     */
    public String getCacheability() {
        return cacheLevel;
    }

    /**
     * @see javax.portlet.ResourceURL#setCacheability(String)
     */
    public void setCacheability(String cacheLevel) {
        // The comparison is case-sensitive, and null is rejected too. On rejection the previous
        // level stays in place.
        if ("cacheLevelFull".equals(cacheLevel) || "cacheLevelPortlet".equals(cacheLevel) || "cacheLevelPage".equals(cacheLevel)) {
            this.cacheLevel = cacheLevel;
        } else {
            throw new IllegalArgumentException(
                    "Unknown cacheLevel '" + cacheLevel + "'. Allowed cacheLevels are '" + "cacheLevelFull" + "', '" + "cacheLevelPortlet" + "' and '" + "cacheLevelPage" + "'.");
        }
    }

    /**
     * @see javax.portlet.ResourceURL#setResourceID(String)
     */
    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    /**
     * Extract the ID of the resource module to handle the resource.
     * 
     * @param request request
     * @param parameters render parameters
     * @return resource module ID
     */
    public static String getResourceModuleId(HttpServletRequest request, Map<String, String[]> parameters) {
        return getParameterWithFailover(request, RESOURCEMODULEPARAMS, parameters);
    }

    /**
     * Extract the resource ID from the resource URL.
     * 
     * @param request request
     * @param parameters render parameters
     * @return resource ID
     */
    public static String getResourceId(HttpServletRequest request, Map<String, String[]> parameters) {
        return getParameterWithFailover(request, RESOURCEIDPARAMS, parameters);
    }
}
