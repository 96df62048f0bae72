/*
 * Builds two HTML fragments, a short teaser and a maximized focus form, listing applications read
 * from the "ldapds" LDAP datasource. onChanged reads the module parameters and calls
 * loadPAPApplication, which turns the configured application ids into a rule-language filter and
 * stores the matching rows in loadedApps. printPAP then fills the "teaser" and "focus" template
 * sections per row, puts the user's selected applications first, and runs both fragments through
 * the "pxnl" XNL parser. doView writes one of the two fragments, and processAction replaces
 * selectedApps from the submitted form and renders again, so onChanged must have set template and
 * loadedApps first.
 */
package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.datasource.LDAPDatasourceRecordSet;
import com.elbedor.lib.datasource.LDAPDatasourceRow;
import com.elbedor.lib.etc.MiscUtils;
import com.elbedor.lib.parser.tag.xnl.XnlParser;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

public class ElbedorLdapModule extends AbstractElbedorPortlet {
    
	private Collection applicationsParameter;
	/**
	 * Rows keyed by cnapatappid, or by "name" when that is missing; the linked map keeps the order
	 * the datasource returned them, which is the order for unselected apps.
	 */
	private HashMap loadedApps = new LinkedHashMap();
	/**
	 * Both HTML fields start as the "teasernotavailable" and "focusnotavailable" sections and are
	 * replaced only when at least one application loads.
	 */
	private String papHTMLCodeTeaser;
	private String papHTMLCodeFocus;
	private String template;
	/**
	 * Selected application ids in user order; onChanged replaces a null parameter with an empty
	 * list, so printPAP can iterate it.
	 */
	private List selectedApps;
	
	public ElbedorLdapModule(String moduleId) throws PortletException {
        super(moduleId);
    }

	/**
     * 
     * Load Data from Elbedor LDAP Server into Object : this.loadedApps 
     * 
     * @param applications ids of the applications to load
     * @return true if at least one application was loaded
     */
    private boolean loadPAPApplication(Collection applications) {
		
		boolean papsLoaded = false;
		HashMap papFips = new HashMap();
		StringBuffer ldapQuery = new StringBuffer();
		this.loadedApps.clear();
		
		//query PAP - filter
		Iterator appsIterator = applications.iterator();
		while (appsIterator.hasNext()) {
			Object next = appsIterator.next();
			String APPID = (String)next;
			// Only the first three characters of each id go into the filter, e.g. "XYZ9" becomes
			// "XYZ", while shorter ids stay as they are.
			if(APPID.length()>3){
				APPID = APPID.substring(0, 3);
			}
			ldapQuery.append("(object.cnapatappid==\""+APPID+"\") || ");
		}
		// The always-false term closes the trailing "||" of the last clause, e.g. ids "AB1","XYZ9"
		// give (object.cnapatappid=="AB1") || (object.cnapatappid=="XYZ") ||  (1==2), and an empty
		// collection gives a query that matches nothing.
		ldapQuery.append(" (1==2)");

		ElbedorPortletContext context = getElbedorPortletContext();
		RuleTree ruletree = context.createPortalRuleTree();
		
		try {
			
			ruletree.parse(ldapQuery.toString());
			Datasource ds = context.getDatasource("ldapds");
			if (ds != null) {
				
				ds.setRuleTree(ruletree);
				String[] queryAttrs =
					new String[] {
						"cnapatappid",
						"cnafipappid",
						"cnapatappname",
						"cnafipappname",
						"cnapatappnameshort",
						"cnafipappnameshort",
						"cnapatappurl",
						"cnafipappurl",
                        "cnapatappowmethod"};
				ds.setAttributeNames(queryAttrs);
				LDAPDatasourceRecordSet dsRecordSet = null;
				
				try {
					dsRecordSet = (LDAPDatasourceRecordSet)ds.getResult(0,0,"cnapatappname",1);
					
					Iterator dsit = dsRecordSet.iterator();
					while (dsit.hasNext()) {
						LDAPDatasourceRow dsrow = (LDAPDatasourceRow) dsit.next();
                        String papName;
						// A later row with the same key overwrites the earlier one in loadedApps.
						if(dsrow.getString("cnapatappid")!=null){
                            papName = dsrow.getString("cnapatappid");
                        }else{
                            papName = dsrow.getString("name");
                        }
						this.loadedApps.put(papName,dsrow);
						papsLoaded = true;
					}
			
				} catch (DatasourceNotAvailableException e1) {
					// An unavailable datasource is only printed, so the method returns false and
					// onChanged keeps the "notavailable" output.
					e1.printStackTrace();
				}
			
			} else {
				//Could not find required datasource: ldapds
				logger.error("ElbedorLDAPModule could not load LDAP datasource[ldapds]");
				papsLoaded = false;
			}
			
		} catch (ParserException e) {
			logger.error("Could not parse LDAP-query: ["+ldapQuery.toString()+"].",e);
			papsLoaded = false;
		}

		return papsLoaded;
	}

	private String printPAPRow(){
		return "";
	}
	
	/**
	 * Prints the PAP HTML code for teaser and focus
	 */
	private void printPAP(ElbedorPortletContext context) {

		//replace escaped end of CDATA
		template = MiscUtils.replaceAll(template, "]]!>", "]]>");
		TemplateHelper templateHelper = new TemplateHelper(template,"insert");
		TemplateHelper formhelp = new TemplateHelper("insertform");
		TemplateHelper portalhelp = new TemplateHelper("insertportal");
		
		StringBuffer sbufferTeaser = new StringBuffer();
		StringBuffer sbufferFocus = new StringBuffer();
		
		ArrayList mySortedApps = new ArrayList();
		
		Iterator it = this.selectedApps.iterator();
		String selapp = "";
		
		HashMap myapps = new LinkedHashMap();
		HashMap allapps = new LinkedHashMap();
		allapps.putAll(this.loadedApps);
		
		int x=1; 
		
		// Selected ids that were loaded move to the front in selection order; every selected id
		// goes into myapps even when no row exists, and such ids add no row.
		while (it.hasNext()) {
			selapp = (String)it.next();
			myapps.put(selapp,null);
			LDAPDatasourceRow dsrow = (LDAPDatasourceRow) allapps.get(selapp);
			if(dsrow==null){
				continue;
			}
			mySortedApps.add(dsrow);
			allapps.remove(selapp);
		}
		int selectedCount = mySortedApps.size();
		// selectedCount counts only selected ids that were actually loaded, so the first
		// selectedCount entries of the sorted list are exactly those.
		mySortedApps.addAll(allapps.values());
		
		it = mySortedApps.iterator();
		HashMap props = new HashMap();
		
		while (it.hasNext()) {
			LDAPDatasourceRow dsrow = (LDAPDatasourceRow) it.next();
			if(dsrow==null){
				continue;
			}
			String teaserRowString = templateHelper.fillTemplate(0,"teaser",dsrow.getMap());
			String focusRowString  = templateHelper.fillTemplate(0,"focus",dsrow.getMap());
			
			// The checked flag for the focus form depends on whether this row's cnapatappid was
			// selected.
			if(myapps.containsKey(dsrow.getObject("cnapatappid"))){
				props.put("checked","checked");
			}else{
				props.put("checked","");
			}
			
			// Focus rows get the form placeholders and then the portal placeholders, while teaser
			// rows only get the portal ones.
			focusRowString  = formhelp.fillTemplate(focusRowString,props);			
			focusRowString  = portalhelp.fillTemplate(focusRowString,context);			
			teaserRowString  = portalhelp.fillTemplate(teaserRowString,context);			
			
			sbufferFocus.append(focusRowString);
			// The teaser takes at most 10 rows: the first 10 apps when nothing is selected,
			// otherwise only the selected ones. With 3 selected ids of which 2 are loaded, only
			// x=1 and x=2 are added. If ids are selected but none loaded, the teaser is empty.
			if(x<=10 && (this.selectedApps.size()==0 || selectedCount>=x)){
				sbufferTeaser.append(teaserRowString);
			}
			x++;
		}
		
		this.papHTMLCodeTeaser = sbufferTeaser.toString();
		this.papHTMLCodeFocus = sbufferFocus.toString();
		
		XnlParser xnlParser = XnlParser.getInstance("pxnl");
		xnlParser.setShowErrors(true);
		xnlParser.setWriteDependencies(false);
		xnlParser.setEvaluate(true);
		
		this.papHTMLCodeFocus = xnlParser.parse(this.papHTMLCodeFocus);
		this.papHTMLCodeTeaser = xnlParser.parse(this.papHTMLCodeTeaser);
		
		props.clear();
		
		// The "template_focus" parameter wraps the parsed rows, which go into its "list"
		// placeholder, inside a form.
		String focustemplate  = context.getStringModuleParameter("template_focus");
		
		//form actionlink: action=doPersonalize
    	PortletURL actionUrl = this.getElbedorPortletContext().createActionURL();
    	// The "doPersonalize" value is what processAction checks to handle the form submit.
    	actionUrl.setParameter("action","doPersonalize");
		props.put("formaction",actionUrl.toString());
		props.put("list",this.papHTMLCodeFocus);
		
		this.papHTMLCodeFocus  = xnlParser.parse(formhelp.fillTemplate(focustemplate,props) );
		
	}
    
	/**
	 * Defaults are set before loading, so a missing parameter or a failed query still leaves
	 * renderable "notavailable" HTML.
	 */
	protected void onChanged(){
        
        ElbedorPortletContext context = this.getElbedorPortletContext();
        
		//Read Module Parameters
        this.applicationsParameter	= (Collection) context.getListOfObjectsModuleParameter("applications");
		this.template        		= context.getStringModuleParameter("templates");
		this.selectedApps			= context.getListOfObjectsModuleParameter("selectedApps");
		if(this.selectedApps==null){
			this.selectedApps = new ArrayList();
		}
		
		//replace escaped end of CDATA
		this.template = MiscUtils.replaceAll(this.template, "]]!>", "]]>");
		TemplateHelper templateHelper = new TemplateHelper(this.template,"insert");

		this.papHTMLCodeTeaser	= templateHelper.fillTemplate(0,"teasernotavailable",(Map)null);
		this.papHTMLCodeFocus	= templateHelper.fillTemplate(0,"focusnotavailable",(Map)null);
		
		if(this.applicationsParameter!=null){
			if(this.loadPAPApplication(this.applicationsParameter)){
				this.printPAP(context);
			}
		}else{
			logger.error("ElbedorLDAPModule onChange():  getListOfObjectsModuleParameter(\"applications\") is empty!");
		}
    }

    public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
    	
    	ElbedorPortletContext context = getElbedorPortletContext();
    	
    	String action = actionRequest.getParameter("action");
    	
    	//Action personalize
    	if("doPersonalize".equals(action)){

    		// No checked boxes gives an empty selection, and the teaser then falls back to the
    		// first 10 applications.
    		String[] apps = actionRequest.getParameterValues("app");

    		if(apps==null){
    			apps = new String[0];
    		}

    		// Arrays.asList gives a fixed-size list backed by the request's array, which printPAP
    		// only reads.
    		this.selectedApps=Arrays.asList(apps);
    		
    		DefaultActionEvent event = new DefaultActionEvent("onPersonalize");
			// The "onPersonalize" event fires before the HTML is rebuilt from the new selection.
			triggerEvent(actionRequest, event);

    		//call template-printing method again in order to refresh the personalize-teaser
    		printPAP(context);
    	}

    }

    public String getTitle(RenderRequest renderRequest) {
        return this.getElbedorPortletContext().getStringModuleParameter("title");
    }

    protected void doView(RenderRequest renderRequest, RenderResponse renderResponse)
            throws PortletException, IOException {

        ElbedorPortletContext ctx = (ElbedorPortletContext) renderRequest.getPortletSession().getPortletContext();
        ctx.getUser();
        String ID = ((ElbedorPortletContext) renderRequest.getPortletSession().getPortletContext()).getModuleId();

        // Maximized windows show the focus form; every other window state shows the teaser.
        if(renderRequest.getWindowState().equals(WindowState.MAXIMIZED)){
        	renderResponse.getWriter().println(this.papHTMLCodeFocus);
        }else{
        	renderResponse.getWriter().println(this.papHTMLCodeTeaser);
        }
    }
    
    /**
     * Values from the superclass take precedence; "selectedApps" is answered from this module only
     * when the superclass has no value.
     */
    public Object getProperty(String key) {
    	Object o = super.getProperty(key);
    	
    	if (o != null) {
    		return o;
    	}
    	
		if (key.equals("selectedApps")) {
			return selectedApps;
		}
    	
		return null;
	}

}
