/*
 * Renders content navigation from the contentmap and contentattribute tables through DB.query,
 * choosing the output by module id: "PBN" gives a breadcrumb, "PCN" an expandable tree, and "PTN"
 * a flat link bar. The selected content id comes from the session attribute "selectedid", then the
 * request parameter, then a fixed fallback id. getPath follows motherid links upward to build the
 * path from the "startfolder" parameter down to the selection, and that path drives the breadcrumb
 * and the tree expansion. Every link is an action URL carrying selectedid, which processAction
 * stores in the session; handlePortalEvent stores a contentid received from other modules' events
 * in the same attribute.
 */
package com.elbedor.portalnode.genericmodules;

import com.elbedor.api.portalnode.event.EventRequest;
import com.elbedor.api.portalnode.event.EventResponse;
import com.elbedor.api.portalnode.portlet.AbstractElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.ResultProcessor;
import com.elbedor.lib.db.SimpleResultProcessor;
import com.elbedor.lib.db.SimpleResultRow;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class ElbedorNavigationModule extends AbstractElbedorPortlet {
    
	public ElbedorNavigationModule(String moduleId) throws PortletException {
        super(moduleId);
    }

	 
    
    
    
    
	/**
	 * Returns the element after the first match of MotherID, or null when it is absent or last,
	 * e.g. {A,B,C} with B gives C.
	 */
	private String getNextInPath(String MotherID,String[] Path){
    	String ret = null;
    	for(int i=0;i<Path.length-1&&ret==null;i++){
    		if(Path[i].equals(MotherID)){
    			ret = Path[i+1];
    		}
    	}
    	return ret;
    		
    }
    
	/**
	 * Linear search; ID must be non-null because equals is called on it.
	 */
	private boolean isInPath(String ID, String[] Path){
		boolean ret = false;
		for(int i=0;i<Path.length&&!ret;i++){
			if(ID.equals(Path[i])){
				ret = true;
			}
		}
		return ret;
	}
    
	/* escapes single quotes for use inside a quoted SQL string literal */
	private String escapeSqlString(String value){
		// Doubles each single quote so the value can sit between quotes, e.g. O'Neil becomes
		// O''Neil.
		if(value==null){
			return null;
		}
		return value.replace("'", "''");
	}
	
	/*PTN*/
    private void print_top_view(RenderResponse response, PrintWriter ResponseWriter,String CurrentMother){
    	
    	// Yields one row per child of CurrentMother that has a 'name' attribute, giving the
    	// child's id and its name text.
    	String SQL = "Select contentmap.contentid, contentattribute.value_text from contentattribute,"+
				" contentmap where contentmap.contentid = contentattribute.contentid and contentmap.motherid = "+CurrentMother+" "+
				"and contentattribute.name = 'name'";
    	
    	
    	try{
    		SimpleResultProcessor proc = new SimpleResultProcessor();
    		DB.query(SQL,proc);
    		Iterator it = proc.iterator();
    		
    		ResponseWriter.print("<map name=\"navi\" id=\"navi\" title=\"Hauptnavigation\">");
    		while(it.hasNext()){
    			SimpleResultRow row = (SimpleResultRow) it.next();
    			PortletURL CurUrl = response.createActionURL();
    			CurUrl.setParameter("selectedid",row.getString("contentid"));
    			// Each child becomes an action link that selects it, followed by a "|" separator.
    			ResponseWriter.print("<a href=\""+CurUrl.toString()+"\" class=\"navigationa\">"+row.getString("value_text")+"</a>|");
    		}
    		ResponseWriter.println("</map>");
    		
    	}catch(Exception ex){
    		logger.error(ex);
    	}
    }
    
    /**
     * Returns the first 'name' value found, or "" when there is none or the query fails; the
     * breadcrumb skips ids that give "".
     */
    private String getContentName(String ContentID){
    	String ret = "";
    	String SQL="Select value_text from contentattribute where contentattribute.name = 'name' and contentattribute.contentid = '"+escapeSqlString(ContentID)+"'";
    	
    	try{
    		SimpleResultProcessor proc = new SimpleResultProcessor();
    		DB.query(SQL,proc);
    		Iterator it = proc.iterator();
    		if(it.hasNext()){
    			SimpleResultRow row = (SimpleResultRow) it.next();
    			ret = row.getString("value_text");
    		}
    	}catch(Exception ex){
    		logger.error(ex);
    	}
    	return ret;
    }
    
    /*PBN*/
    private void print_breadcrumb_view(RenderResponse response, PrintWriter ResponseWriter,String[] Path,String EndID){
    	String BC = "";
    	boolean first = true;
    	boolean found = false;
    	
    	for(int i=0;i<Path.length;i++){
    		String name = getContentName(Path[i]);
    		if(name!=null && !name.equals("")){
    			PortletURL CurUrl = response.createActionURL();
    			CurUrl.setParameter("selectedid",Path[i]);
    			if(first){
    				BC = BC + "<a href=\""+CurUrl.toString()+"\">Home</a>";
    			}else{
    				BC = BC + " &gt; <a href=\""+CurUrl.toString()+"\">"+name+"</a>";	
    			}
    			first = false;
    		}
    	}
    	ResponseWriter.println(BC);
    }
    
    
    
    /* 
     * Returns the content ids of all children of the given mother
     */ 
    private Enumeration getContentIDLayer(String ContentMother){
    	
    	 // Only children that have a 'name' attribute are returned; after a query error, the ids
    	 // collected so far are returned.
    	 String SQL = "Select contentmap.contentid, contentattribute.value_text from contentattribute, "+
			" contentmap where contentmap.contentid = contentattribute.contentid and contentmap.motherid = "+ContentMother+" "+
			"and contentattribute.name = 'name'";
    	final Vector vecResults = new Vector();
    	try{
    		// The anonymous processor keeps only column 1, the contentid, in result order.
    		DB.query(SQL, new ResultProcessor(){
				public void process(ResultSet rs) throws SQLException {
					while(rs.next()){
						String contentid = rs.getString(1);
						vecResults.addElement(contentid);
					}
				}
				public void takeOver(ResultProcessor p) {
				}
				
    		});
    	}catch(Exception ex){
    		logger.error(ex);
    	}
    	
    	return vecResults.elements();
    	
    }
    
    //PAINT:
    private void paint_node(RenderResponse response, PrintWriter ResponseWriter, String contentid, int CurDepth){
    	PortletURL CurUrl = response.createActionURL();
		CurUrl.setParameter("selectedid",contentid);
		String CurHTML = "<div class=\"sub"+CurDepth+"\"><a href=\""+CurUrl.toString()+"\">";
		CurHTML+=getContentName(contentid);
		CurHTML+="</a></div>";
		ResponseWriter.println(CurHTML);
    }
    
    
    
    /**
     * The depth 0 node itself is not painted, only its children. Depth 1 nodes are always painted,
     * and deeper nodes are painted too. Children are fetched only for nodes on PathSelected, so
     * recursion stops off the path. For path {S,A,A2}, S lists A and B at depth 1. A is on the
     * path, so A1 and A2 appear at depth 2, and only A2 is expanded further.
     */
    private void print_new_recursive_view(
    		RenderResponse response, 
    		PrintWriter ResponseWriter, 
    		String CurrentID, 
    		String MotherID, 
    		String[] PathSelected, 
    		int CurDepth){

    	String CurName = getContentName(CurrentID);
    	String NextStage = null;

    	//Depth 0
    	if(CurDepth==0){
    		
    		Enumeration eContents = getContentIDLayer(CurrentID);
    		
    		while(eContents.hasMoreElements()){
    			NextStage = (String)eContents.nextElement();
    				print_new_recursive_view(response, ResponseWriter, NextStage, CurrentID, PathSelected, CurDepth+1);
    		}
    		
    	
    	//Depth 1
    	}else if(CurDepth==1){
    		
    		paint_node(response,ResponseWriter,CurrentID,CurDepth);
    		
    		if(isInPath(CurrentID,PathSelected)){
    			Enumeration eContents = getContentIDLayer(CurrentID);
    			while(eContents.hasMoreElements()){
    				NextStage = (String)eContents.nextElement();
    				print_new_recursive_view(response, ResponseWriter, NextStage, CurrentID, PathSelected, CurDepth+1);
    			}
    		}
    	
    	//Depth > 1
    	}else{
    		
    		
    		String LastInPath = PathSelected[PathSelected.length-1];
    		if(isInPath(CurrentID,PathSelected)){
        		Enumeration eContents = getContentIDLayer(CurrentID);
        		paint_node(response,ResponseWriter,CurrentID,CurDepth);
        		
        		while(eContents.hasMoreElements()){
        			NextStage = (String)eContents.nextElement();
        			print_new_recursive_view(response, ResponseWriter, NextStage, CurrentID, PathSelected, CurDepth+1);
        		}
    		
    		}else{
    			//not in Path - just write Link
    			paint_node(response,ResponseWriter,CurrentID,CurDepth);
    		}
    		
    		
    	}
    
    }
    	
    /**
     * Prepends the mother of TargetID to CurPath and recurses inside the result processor until
     * the mother equals StartID or has no mother. The innermost array is copied into retVec and
     * returned up each level. Example: X with mother M, whose mother is S=StartID: {X} becomes
     * {M,X} and then {S,M,X}.
     */
    private String[] getPath(String TargetID, String[] CurPath, final String StartID){
    	final String[] CurPathFinal = CurPath;
    	
    	final Vector retVec = new Vector();
    	
    	String[] ret = null;
    	String SQL ="Select contentmap.motherid from contentmap where contentmap.contentid='"+escapeSqlString(TargetID)+"'";
    	try{
    		DB.query(SQL, new ResultProcessor(){
    			public void process(ResultSet rs) throws SQLException{
    				String[] ret = null;
    				// With no contentmap row or an empty motherid, the path stays as passed, so a
    				// selection outside the start folder still yields a path.
    				if(rs.next()){
    					String CurMotherID = rs.getString(1);
    					if(CurMotherID!=null&&!CurMotherID.equals("")){
    						ret = new String[CurPathFinal.length+1];
    						ret[0]=CurMotherID;
    						for(int i=0;i<CurPathFinal.length;i++){
    							ret[i+1]=CurPathFinal[i];
    						}
    						if(!CurMotherID.equals(StartID)){
    							ret = getPath(CurMotherID,ret,StartID);
    						}
    					}else{
    						ret = CurPathFinal;
    					}
    				}else{
    					ret = CurPathFinal;
    				}
    				if(ret!=null){
    					for(int i=0;i<ret.length;i++){
    						retVec.add(ret[i]);
    					}	
    				}
    			}
    			public void takeOver(ResultProcessor p){
    			}
    		} );
    		ret = (String[]) retVec.toArray(new String[retVec.size()]);
    	}catch(Exception ex){
    		// On a query error, the incoming path is returned unchanged.
    		ret = CurPath;
    		logger.error(ex);
    	}
    	
    	
    	return ret;
    }
    
    
    protected void doView(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
    	
    	PortletSession session = renderRequest.getPortletSession();
        
    	ElbedorPortletContext context = this.getElbedorPortletContext();
    	String StartNavigationFrom = context.getStringModuleParameter("startfolder");
    	
    	int depth = 0;
    	String ID = ((ElbedorPortletContext) renderRequest.getPortletSession().getPortletContext()).getModuleId();
    	PrintWriter ResponseWriter = renderResponse.getWriter();
    	String selectedid = renderRequest.getParameter("selectedid");
    	//session
    	String sessionSelId = (String)session.getAttribute("selectedid");
    	
    	if(sessionSelId!=null){
    		selectedid = sessionSelId;
    	}
    	if(selectedid == null || selectedid.equals("")){
    		selectedid = "10008.20512";
    	}
    	
    	// The path is seeded with the selection itself, so it always ends with selectedid.
    	String[] PathSelected = new String[1];
    	PathSelected[0] = selectedid;
    	
    	PathSelected = getPath(selectedid,PathSelected,StartNavigationFrom);

    	// Module ids other than these three produce no output.
    	if(ID.equals("PBN")){
    		
    		print_breadcrumb_view(renderResponse,ResponseWriter,PathSelected,selectedid);
    		
    	}else if(ID.equals("PCN")){
    		
    		print_new_recursive_view(renderResponse,ResponseWriter,StartNavigationFrom,null,PathSelected,0);
    		
    	}else if(ID.equals("PTN")){

    		print_top_view(renderResponse, ResponseWriter, StartNavigationFrom);
    		
    	}
    	
    }
    
    public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
    	
    	// contentId may be null when the action URL has no selectedid, and it is then passed on as
    	// null.
    	String contentId = actionRequest.getParameter("selectedid");
    	DefaultActionEvent event = new DefaultActionEvent("onContentChange");
    	event.setParameter("contentid",contentId);
    	event.setParameter("processedAction",actionRequest.getParameter("action"));
    	//set render-parameter in order to remember the already selected content
    	actionResponse.setRenderParameter("selectedid",contentId);

		triggerEvent(actionRequest, event);
		
		actionRequest.getPortletSession().setAttribute("selectedid",contentId);
    }

    /**
     * A missing contentid is ignored, so the current selection stays in the session.
     */
    protected void handlePortalEvent(EventRequest request, EventResponse response) {
		String contentid = request.getParameter("contentid");
		
		if(contentid!=null){
			request.getPortletSession().setAttribute("selectedid",contentid);
		}
	}
    
    /**
     * Only writes a debug log message when debug logging is on.
     */
    protected void onLoad(){
    	if(logger.isDebugEnabled()){
    		logger.debug("SESSION-CREATE");
    	}
    }
    
    protected void onSessionCreate(){
    	if(logger.isDebugEnabled()){
    		logger.debug("SESSION-CREATE");
    	}
    }
    
    
}
