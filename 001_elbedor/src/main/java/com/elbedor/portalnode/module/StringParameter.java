package com.elbedor.portalnode.module;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.expressionparser.ExpressionParserException;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.templateparser.PConditionParameter;
import com.elbedor.portalnode.templateparser.PObjectParameter;
import com.elbedor.portalnode.templateparser.PRuleParamter;
import com.elbedor.portalnode.templateparser.PSearchParameter;
import com.elbedor.portalnode.templateparser.PStringParameter;

/**
 * This class provides a working StringParameter for the Elbedor Modules.
 *
 */
public class StringParameter implements ModuleParameter {
	
	/**
	 * Represents Strings
	 */
	private final static int TYPE_STR = 1;
	/**
	 * Represents PObjectParameters
	 */
	private final static int TYPE_POBJ = 2;
	/**
	 * Represents PStringParameters
	 */
	private final static int TYPE_PSTR = 3;
	/**
	 * Represents PSearchParamters
	 */
	private final static int TYPE_PSEARCH = 4;
	
	/**
	 * Represents expressions
	 */
	private final static int TYPE_EXPRESSION = 5;
	
	/**
	 * The Portal object, required for resolving properties
	 */
	private Portal portal;
	
	/**
	 * Type of the Parameter values
	 */
	private int type;



	/* constraining values */
	private PStringParameter pString;
	private PObjectParameter pObject;
	private PSearchParameter pSearch;
	
	private String string;
	private Expression expression;
	private ExpressionEvaluator expressionEvaluator;


	/**
	 * Compares this object to another one.
	 * @param obj with which object to make the comparison
	 * @return true if <code>obj</code> is a StringParameter with the same value
	 */
	public boolean equals(Object obj) {
		
		/* FALSE: if obj is not a StringParameter */
		if (!(obj instanceof StringParameter))
			return false;
		
		StringParameter o = (StringParameter)obj;
		
		/* FALSE: if parameter type differs */
		if (o.type != type)
			return false;
			
		switch (type) {
			case TYPE_STR:
				/* FALSE: if string values differ */
				if (o.string == null)
					return (string == null);
				
				return o.string.equals(string);
				
			case TYPE_PSTR:
				/* FALSE: if PString values differ */
				
				if (o.pString == null)
					return (pString == null);
				
				return o.pString.equals(pString);
				
			case TYPE_POBJ:
				/* FALSE: if PObject values differ */
				
				if (o.pObject == null)
					return (pObject == null);
					
				return o.pObject.equals(pObject);
				
			case TYPE_PSEARCH:
				if (o.pSearch == null)
					return (pSearch == null);
				
				return o.pSearch.equals(pSearch);

			case TYPE_EXPRESSION:
				if (o.expression == null)
					return (expression == null);
				else
					return o.expression.equals(expression);
		}
		
		return true;
	}
	
	/**
	 * Create an empty String Parameter
	 */
	public StringParameter () {
	}
	
	/**
	 * Create a String parameter from a PObjectParameter tag
	 * @param  pobject which tag
	 * @param  portal portal object
	 */
	public StringParameter (PObjectParameter pobject, Portal portal) {
		type = TYPE_POBJ;
		this.portal = portal;
		pObject = pobject;
	}
	
	/**
	 * Create a String parameter from a PStringParameter tag
	 * @param pstring which tag
	 * @param  portal portal object
	 */
	public StringParameter (PStringParameter pstring, Portal portal) {
		type = TYPE_PSTR;
		this.portal = portal;
		pString = pstring;
	}
	
	/**
	 * Create a String parameter with a String value
	 * @param string value
	 * @param  portal portal object
	 */
	public StringParameter (String string, Portal portal) {
		type = TYPE_STR;
		this.portal = portal;
		this.string = string;
	}
	
	/**
	 * Create a String Parameter from a PSearchParameter tag
	 * @param psearch which tag
	 * @param  portal portal object
	 */
	public StringParameter (PSearchParameter psearch, Portal portal) {
		type = TYPE_PSEARCH;
		this.portal = portal;
		pSearch = psearch;
	}
	
	/**
	 * Create a String Parameter from a PRuleParameter tag
	 * @param pRule which tag
	 * @param  portal portal object
	 */
	public StringParameter (PRuleParamter pRule, Portal portal) {
		type = TYPE_EXPRESSION;
		this.portal = portal;
		try {
			expression = ExpressionParser.getInstance().parse(pRule.getStringValue());
			expressionEvaluator = new ExpressionEvaluator();
			expressionEvaluator.setProperty("portal", portal);
		} catch(Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("Error while initializing the parameter", e);
		}
	}
	
	/**
	 * Create a String Parameter from a PCondition Parameter
	 * @param pCondition which tag
	 * @param  portal portal object
	 */
	public StringParameter (PConditionParameter pCondition, Portal portal) {
		type = TYPE_EXPRESSION;
		this.portal = portal;
		try {
			expression = ExpressionParser.getInstance().parse(pCondition.getStringValue());
			expressionEvaluator = new ExpressionEvaluator();
			expressionEvaluator.setProperty("portal", portal);
		} catch(Exception e) {
			NodeLogger.getNodeLogger(getClass()).error("Error while initializing the parameter", e);
		}
	}

	
	/**
	 * get the type of this Parameter
	 * @return "StringParameter"
	 */
	public String getType () {
		return ("StringParameter");
	}
	
	
	/**
	 * get the value of this parameter
	 * @return string representation of the parameter value
	 */
	public Object getValue () {
		return (getString());		
	}
	
	
	/**
	 * get string representation of the parameters value
	 * @return string represenation
	 */
	public String getString () {
		switch (type) {
			case TYPE_STR: // Type is String
				return (string);
			case TYPE_PSTR: // Type is PStringParameter
				return (pString.getStringValue ());
			case TYPE_PSEARCH: // Type is PSearchParameter
				return (pSearch.getStringValue ());
			case TYPE_POBJ: // Type is PObjectParameter
				
				try { 
					if (pObject == null)
						return (null);
					
					return (ObjectTransformer.getString(portal.resolveProperty (pObject.getStringValue()),null));
				} catch (UnknownPropertyException e) {
					return (null);
				}
			case TYPE_EXPRESSION:
				try {
					if (expression == null || expressionEvaluator == null)
						return (null);
					
					return ObjectTransformer.getString(expressionEvaluator.match(expression), null);
				} catch(ExpressionParserException e) {
					return null;
				}
			default: throw new IllegalStateException ("Invalid initialization of StringParameter!");
		}
	}
	
	/**
	 * can be used to release Resources, Database-Connections or so.
	 */
	public void destroyParameterEvent () {
		
	}
	

	/**
	 * Get the string Representation of this parameter.
	 * This is equal to the getString() method.
	 * @see StringParameter#getString() for more information
	 * @return a string representation of this parameter
	 */
	public String toString() {
		return getString();
	}
}
