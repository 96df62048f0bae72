/*
 * Holds one reference entry and converts it to and from XML through the JAXB runtime. The entry
 * has five optional string attributes (class, col, deepcopy, foreigndeepcopy, target) and a
 * repeatable list of parameter child elements. A null field means the attribute is unset, and the
 * deepcopy and foreigndeepcopy getters report "true" in that case. The nested Unmarshaller
 * consumes SAX-style events through a numbered state machine: it reads the attributes in a fixed
 * order, then creates a ParameterTypeImpl for each parameter element and appends it to a lazily
 * created list. Serialization runs the other way: the attribute writer emits the set attributes,
 * and the body writer emits one parameter element per list entry by delegating to each child.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb.impl;

import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.UnmarshallableObject;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.UnmarshallingContext;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.UnmarshallingEventHandler;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.Util;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.ValidatableObject;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.XMLSerializable;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.XMLSerializer;
import com.sun.xml.bind.JAXBObject;

/**
 * Bean for a reference entry that also acts as its own JAXB marshalling and validation object; all
 * state lives in the protected fields below, which the inner Unmarshaller writes directly.
 */
public class JAXBreferenceTypeImpl
	implements com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType, com.sun.xml.bind.JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
{

	/**
	 * Raw value of the col attribute; null means absent, and serializeAttributes omits it.
	 */
	protected java.lang.String _Col;
	/**
	 * Raw foreigndeepcopy value; it stays null when absent even though the getter reports "true",
	 * so isSetForeigndeepcopy and serialization see the real state.
	 */
	protected java.lang.String _Foreigndeepcopy;
	/**
	 * Raw deepcopy value, with the same null-versus-default split as _Foreigndeepcopy.
	 */
	protected java.lang.String _Deepcopy;
	/**
	 * Value of the XML attribute named class; the Java name differs from the attribute name.
	 */
	protected java.lang.String _ImplementationClass;
	/**
	 * Parameter children, created only on first write through _getParameter; null and empty both
	 * read as zero entries.
	 */
	protected com.sun.xml.bind.util.ListImpl _Parameter;
	protected java.lang.String _Target;
	public static final java.lang.Class version = com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBVersion.class;
	/**
	 * Grammar shared by every instance, built on the first createRawValidator call and reused
	 * afterwards.
	 */
	private static com.sun.msv.grammar.Grammar schemaFragment;

	/**
	 * Returns the same interface class as getPrimaryInterface, as a static helper.
	 */
	private final static java.lang.Class PRIMARY_INTERFACE_CLASS() {
		return com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.class;
	}

	public java.lang.String getCol() {
		return _Col;
	}

	public void setCol(java.lang.String value) {
		_Col = value;
	}

	public boolean isSetCol() {
		return (_Col!= null);
	}

	public void unsetCol() {
		_Col = null;
	}

	/**
	 * An unset value reads as "true", but isSetForeigndeepcopy still returns false, and
	 * serializeAttributes writes nothing for it.
	 */
	public java.lang.String getForeigndeepcopy() {
		if (_Foreigndeepcopy == null) {
			return "true";
		} else {
			return _Foreigndeepcopy;
		}
	}

	public void setForeigndeepcopy(java.lang.String value) {
		_Foreigndeepcopy = value;
	}

	public boolean isSetForeigndeepcopy() {
		return (_Foreigndeepcopy!= null);
	}

	public void unsetForeigndeepcopy() {
		_Foreigndeepcopy = null;
	}

	/**
	 * Same defaulting as getForeigndeepcopy: a null field reads as "true" without being stored.
	 */
	public java.lang.String getDeepcopy() {
		if (_Deepcopy == null) {
			return "true";
		} else {
			return _Deepcopy;
		}
	}

	public void setDeepcopy(java.lang.String value) {
		_Deepcopy = value;
	}

	public boolean isSetDeepcopy() {
		return (_Deepcopy!= null);
	}

	public void unsetDeepcopy() {
		_Deepcopy = null;
	}

	public java.lang.String getImplementationClass() {
		return _ImplementationClass;
	}

	public void setImplementationClass(java.lang.String value) {
		_ImplementationClass = value;
	}

	public boolean isSetImplementationClass() {
		return (_ImplementationClass!= null);
	}

	public void unsetImplementationClass() {
		_ImplementationClass = null;
	}

	/**
	 * Creates the backing list on first use, so later writes can call _Parameter directly;
	 * read-only getters avoid calling this to keep an untouched list null.
	 */
	protected com.sun.xml.bind.util.ListImpl _getParameter() {
		if (_Parameter == null) {
			_Parameter = new com.sun.xml.bind.util.ListImpl(new java.util.ArrayList());
		}
		return _Parameter;
	}

	/**
	 * Returns a new array on each call, so changing the array does not change the list; before any
	 * write it returns an empty array.
	 */
	public com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType[] getParameter() {
		if (_Parameter == null) {
			return new com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType[ 0 ] ;
		} else {
			return (com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType[]) _Parameter.toArray(new com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType[_Parameter.size()] );
		}
	}

	/**
	 * Before any parameter has been added, every index fails here, even index 0.
	 */
	public com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType getParameter(int idx) {
		if (_Parameter == null) {
			throw new IndexOutOfBoundsException();
		} else {
			return ((com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType) _Parameter.get(idx));
		}
	}

	public int getParameterLength() {
		if (_Parameter == null) {
			return  0 ;
		} else {
			return _Parameter.size();
		}
	}

	/**
	 * Clears first and then copies in order, so the list ends up equal to the array. A null array
	 * throws at values.length after the old entries are already gone.
	 */
	public void setParameter(com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType[] values) {
		_getParameter().clear();
		int len = values.length;
		for (int i = 0; (i<len); i++) {
			_Parameter.add(values[i]);
		}
	}

	/**
	 * Works on _Parameter directly, so it needs the list to exist already, for example from
	 * setParameter(array) or unmarshalling; it returns the value previously at idx.
	 */
	public com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType setParameter(int idx, com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType value) {
		return ((com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType) _Parameter.set(idx, value));
	}

	public boolean isSetParameter() {
		// Uses the list's modified flag rather than its size, so the answer depends on whether the
		// list was changed, not on whether it holds entries.
		return ((_Parameter == null)?(false):_Parameter.isModified());
	}

	/**
	 * Resets the modified flag after clearing so isSetParameter returns false again; the list
	 * object itself is kept.
	 */
	public void unsetParameter() {
		if (_Parameter!= null) {
			_Parameter.clear();
			_Parameter.setModified( false);
		}
	}

	public java.lang.String getTarget() {
		return _Target;
	}

	public void setTarget(java.lang.String value) {
		_Target = value;
	}

	public boolean isSetTarget() {
		return (_Target!= null);
	}

	public void unsetTarget() {
		_Target = null;
	}

	/**
	 * The returned handler is bound to this instance and writes the parsed attributes and
	 * parameters straight into its fields.
	 */
	public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
		return new Unmarshaller(context);
	}

	/**
	 * Writes one parameter element per list entry, in list order, with nothing written when the
	 * list is null or empty.
	 */
	public void serializeBody(XMLSerializer context)
		throws org.xml.sax.SAXException
	{
		int idx_Parameter = 0;
		int len_Parameter;
		len_Parameter = ((_Parameter == null)?(0):_Parameter.size());
		while (idx_Parameter!= len_Parameter) {
			// The serializer expects this order for each child: start tag, namespace declarations,
			// attributes, then body, then end tag.
			context.startElement("", "parameter");
			// idx_2 and idx_3 are copies, so the URI and attribute passes read the same entry, and
			// only the body call advances idx_Parameter to the next one.
			int idx_2 = idx_Parameter;
			context.childAsURIs(((JAXBObject) _Parameter.get(idx_2++) ), "Parameter");
			context.endNamespaceDecls();
			int idx_3 = idx_Parameter;
			context.childAsAttributes(((JAXBObject) _Parameter.get(idx_3++) ), "Parameter");
			context.endAttributes();
			context.childAsBody(((JAXBObject) _Parameter.get(idx_Parameter++) ), "Parameter");
			context.endElement();
		}
	}

	/**
	 * Writes only the attributes whose raw field is non-null, in the order class, col, deepcopy,
	 * foreigndeepcopy, target; defaulted "true" values are never emitted.
	 */
	public void serializeAttributes(XMLSerializer context)
		throws org.xml.sax.SAXException
	{
		int idx_Parameter = 0;
		int len_Parameter;
		len_Parameter = ((_Parameter == null)?(0):_Parameter.size());
		if (_ImplementationClass!= null) {
			context.startAttribute("", "class");
			try {
				context.text(((java.lang.String) _ImplementationClass ), "ImplementationClass");
			} catch (java.lang.Exception e) {
				// A failed text conversion is passed to the runtime's handler instead of aborting
				// the remaining attributes.
				Util.handlePrintConversionException(this, e, context);
			}
			context.endAttribute();
		}
		if (_Col!= null) {
			context.startAttribute("", "col");
			try {
				context.text(((java.lang.String) _Col ), "Col");
			} catch (java.lang.Exception e) {
				Util.handlePrintConversionException(this, e, context);
			}
			context.endAttribute();
		}
		if (_Deepcopy!= null) {
			context.startAttribute("", "deepcopy");
			try {
				context.text(((java.lang.String) _Deepcopy ), "Deepcopy");
			} catch (java.lang.Exception e) {
				Util.handlePrintConversionException(this, e, context);
			}
			context.endAttribute();
		}
		if (_Foreigndeepcopy!= null) {
			context.startAttribute("", "foreigndeepcopy");
			try {
				context.text(((java.lang.String) _Foreigndeepcopy ), "Foreigndeepcopy");
			} catch (java.lang.Exception e) {
				Util.handlePrintConversionException(this, e, context);
			}
			context.endAttribute();
		}
		if (_Target!= null) {
			context.startAttribute("", "target");
			try {
				context.text(((java.lang.String) _Target ), "Target");
			} catch (java.lang.Exception e) {
				Util.handlePrintConversionException(this, e, context);
			}
			context.endAttribute();
		}
		while (idx_Parameter!= len_Parameter) {
			idx_Parameter += 1;
		}
	}

	/**
	 * This element declares no namespace URIs of its own; each parameter child declares its own
	 * from serializeBody through childAsURIs.
	 */
	public void serializeURIs(XMLSerializer context)
		throws org.xml.sax.SAXException
	{
		int idx_Parameter = 0;
		int len_Parameter;
		len_Parameter = ((_Parameter == null)?(0):_Parameter.size());
		while (idx_Parameter!= len_Parameter) {
			idx_Parameter += 1;
		}
	}

	public java.lang.Class getPrimaryInterface() {
		return (com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.class);
	}

	/**
	 * Deserializes the grammar only while the static field is null; each call wraps the cached
	 * grammar in a new document declaration for the validator.
	 */
	public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
		if (schemaFragment == null) {
			schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
		}
		return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
	}

	/**
	 * One parameter element: an attribute stored in _Id plus the element's text content stored in
	 * _Value.
	 */
	public static class ParameterTypeImpl
		implements com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType, com.sun.xml.bind.JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject
	{

		/**
		 * Element text, kept exactly as read without whitespace collapsing.
		 */
		protected java.lang.String _Value;
		/**
		 * Attribute value, whitespace-collapsed when it is unmarshalled.
		 */
		protected java.lang.String _Id;
		public static final java.lang.Class version = com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBVersion.class;
		private static com.sun.msv.grammar.Grammar schemaFragment;

		private final static java.lang.Class PRIMARY_INTERFACE_CLASS() {
			return com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType.class;
		}

		public java.lang.String getValue() {
			return _Value;
		}

		public void setValue(java.lang.String value) {
			_Value = value;
		}

		public boolean isSetValue() {
			return (_Value!= null);
		}

		public void unsetValue() {
			_Value = null;
		}

		public java.lang.String getId() {
			return _Id;
		}

		public void setId(java.lang.String value) {
			_Id = value;
		}

		public boolean isSetId() {
			return (_Id!= null);
		}

		public void unsetId() {
			_Id = null;
		}

		/**
		 * Gives the handler bound to this parameter; the outer Unmarshaller obtains it through
		 * spawnChildFromEnterAttribute.
		 */
		public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
			return new Unmarshaller(context);
		}

		/**
		 * Emits _Value as the element's text; conversion failures go to
		 * Util.handlePrintConversionException.
		 */
		public void serializeBody(XMLSerializer context)
			throws org.xml.sax.SAXException
		{
			try {
				context.text(((java.lang.String) _Value ), "Value");
			} catch (java.lang.Exception e) {
				Util.handlePrintConversionException(this, e, context);
			}
		}

		/**
		 * Writes the id attribute without checking _Id for null, unlike the outer class, which
		 * skips null attributes.
		 */
		public void serializeAttributes(XMLSerializer context)
			throws org.xml.sax.SAXException
		{
			context.startAttribute("", "");
			try {
				context.text(((java.lang.String) _Id ), "");
			} catch (java.lang.Exception e) {
				Util.handlePrintConversionException(this, e, context);
			}
			context.endAttribute();
		}

		public void serializeURIs(XMLSerializer context)
			throws org.xml.sax.SAXException
		{
		}

		public java.lang.Class getPrimaryInterface() {
			return (com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferenceType.ParameterType.class);
		}

		public com.sun.msv.verifier.DocumentDeclaration createRawValidator() {
			if (schemaFragment == null) {
				schemaFragment = com.sun.xml.bind.validator.SchemaDeserializer.deserialize("");
			}
			return new com.sun.msv.verifier.regexp.REDocumentDeclaration(schemaFragment);
		}

		/**
		 * States: 0 waits for the id attribute, 1 is inside it, 2 has read its text, 3 waits for
		 * the element text, and 4 is finished and hands events back to the parent.
		 */
		public class Unmarshaller
			extends AbstractUnmarshallingEventHandlerImpl
		{


			public Unmarshaller(UnmarshallingContext context) {
				super(context, "-----");
			}

			/**
			 * Lets a handler begin at a state other than 0 while keeping the normal construction
			 * path.
			 */
			protected Unmarshaller(UnmarshallingContext context, int startState) {
				this(context);
				state = startState;
			}

			/**
			 * Names the object this handler fills, the enclosing ParameterTypeImpl.
			 */
			public java.lang.Object owner() {
				return (ParameterTypeImpl.this);
			}

			/**
			 * In state 0, the id may already sit in the context's pushed attribute set; it is
			 * taken from there and the state jumps to 3. The loop then re-dispatches, and because
			 * an element is not expected in state 3, the event falls through to the base class.
			 */
			public void enterElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname, org.xml.sax.Attributes __atts)
				throws org.xml.sax.SAXException
			{
				int attIdx;
				while (true) {
					switch (state) {
					case  0 :
						attIdx = context.getAttribute("", "");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText1(v);
							state = ( 3 );
							continue;
						}
						break;
					case  4 :
						// Once complete, the event belongs to the parent handler, which processes
						// it itself.
						revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
						return ;
					}
					super.enterElement(___uri, ___local, ___qname, __atts);
					return ;
				}
			}

			/**
			 * Collapses whitespace before storing, so an id of "  a \n b " becomes "a b"; parse
			 * failures are reported through handleParseConversionException.
			 */
			private void eatText1(java.lang.String value)
				throws org.xml.sax.SAXException
			{
				try {
					_Id = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
				} catch (java.lang.Exception e) {
					handleParseConversionException(e);
				}
			}

			/**
			 * Same pending-attribute check as enterElement, so the id is picked up whichever event
			 * arrives first; in state 4 the closing tag is returned to the parent.
			 */
			public void leaveElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
				throws org.xml.sax.SAXException
			{
				int attIdx;
				while (true) {
					switch (state) {
					case  0 :
						attIdx = context.getAttribute("", "");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText1(v);
							state = ( 3 );
							continue;
						}
						break;
					case  4 :
						revertToParentFromLeaveElement(___uri, ___local, ___qname);
						return ;
					}
					super.leaveElement(___uri, ___local, ___qname);
					return ;
				}
			}

			/**
			 * Moves to state 1 when the id attribute itself is delivered as an event, so the next
			 * text event is read as the id.
			 */
			public void enterAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
				throws org.xml.sax.SAXException
			{
				switch (state) {
				case  0 :
					if (("" == ___local)&&("" == ___uri)) {
						state = 1;
						return ;
					}
					break;
				case  4 :
					revertToParentFromEnterAttribute(___uri, ___local, ___qname);
					return ;
				}
				super.enterAttribute(___uri, ___local, ___qname);
			}

			/**
			 * State 2 becomes 3 when the id attribute closes, so the following text is treated as
			 * the element body.
			 */
			public void leaveAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
				throws org.xml.sax.SAXException
			{
				int attIdx;
				while (true) {
					switch (state) {
					case  0 :
						attIdx = context.getAttribute("", "");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText1(v);
							state = ( 3 );
							continue;
						}
						break;
					case  2 :
						if (("" == ___local)&&("" == ___uri)) {
							state = 3;
							return ;
						}
						break;
					case  4 :
						revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
						return ;
					}
					super.leaveAttribute(___uri, ___local, ___qname);
					return ;
				}
			}

			/**
			 * Text in state 1 is the id and text in state 3 is the body. In state 0 with no
			 * pending id, and in states with no case, the text is ignored. A RuntimeException is
			 * routed to handleUnexpectedTextException.
			 */
			public void handleText(java.lang.String value)
				throws org.xml.sax.SAXException
			{
				try {
					while (true) {
						switch (state) {
						case  0 :
							int attIdx = context.getAttribute("", "");
							if (attIdx >= 0) {
								java.lang.String v = context.eatAttribute(attIdx);
								eatText1(v);
								state = ( 3 );
								continue;
							}
							return ;
						case  1 :
							eatText1(value);
							state = ( 2 );
							return ;
						case  3 :
							eatText2(value);
							state = ( 4 );
							return ;
						case  4 :
							revertToParentFromText(value);
							return ;
						default:
							return ;
						}
					}
				} catch (java.lang.RuntimeException e) {
					handleUnexpectedTextException(value, e);
				}
			}

			/**
			 * Stores the body text unchanged, so leading and trailing whitespace survive, unlike
			 * the id.
			 */
			private void eatText2(java.lang.String value)
				throws org.xml.sax.SAXException
			{
				try {
					_Value = value;
				} catch (java.lang.Exception e) {
					handleParseConversionException(e);
				}
			}

		}

	}

	/**
	 * States come in groups of three per attribute, starting at 0, 3, 6, 9 and 12: wait for the
	 * attribute, inside it, its text read. After that, 15 waits for the first parameter, 16 is
	 * inside a parameter element, 17 means the child is done, and 18 means further parameters or
	 * the end.
	 */
	public class Unmarshaller
		extends AbstractUnmarshallingEventHandlerImpl
	{


		public Unmarshaller(UnmarshallingContext context) {
			super(context, "-------------------");
		}

		/**
		 * Lets a handler begin at a given state instead of 0.
		 */
		protected Unmarshaller(UnmarshallingContext context, int startState) {
			this(context);
			state = startState;
		}

		public java.lang.Object owner() {
			return (JAXBreferenceTypeImpl.this);
		}

		/**
		 * States 0 to 12 each look for their attribute in the context's attribute set, store it if
		 * present, and otherwise skip it because each is optional. For example, with only col="x"
		 * one call moves 0→3, sets _Col, then goes 6→9→12→15 and checks for a parameter.
		 */
		public void enterElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname, org.xml.sax.Attributes __atts)
			throws org.xml.sax.SAXException
		{
			while (true) {
				int attIdx;
				switch (state) {
				case  0 :
					attIdx = context.getAttribute("", "class");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText5(v);
						state = ( 3 );
						continue;
					}
					state = ( 3 );
					continue;
				case  3 :
					attIdx = context.getAttribute("", "col");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText3(v);
						state = ( 6 );
						continue;
					}
					state = ( 6 );
					continue;
				case  6 :
					attIdx = context.getAttribute("", "deepcopy");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText2(v);
						state = ( 9 );
						continue;
					}
					state = ( 9 );
					continue;
				case  9 :
					attIdx = context.getAttribute("", "foreigndeepcopy");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText1(v);
						state = ( 12 );
						continue;
					}
					state = ( 12 );
					continue;
				case  12 :
					attIdx = context.getAttribute("", "target");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText4(v);
						state = ( 15 );
						continue;
					}
					state = ( 15 );
					continue;
				case  15 :
					// The parameter element's attributes are pushed so that the child handler can
					// find its id among them.
					if (("parameter" == ___local)&&("" == ___uri)) {
						context.pushAttributes(__atts, true);
						state = 16;
						return ;
					}
					// No parameter element is needed; going to 18 allows zero parameters and lets
					// the element be closed.
					state = ( 18 );
					continue;
				case  16 :
					// Consuming the id drives enterAttribute in state 16, which creates the child;
					// the element event is then forwarded to whichever handler is now current.
					attIdx = context.getAttribute("", "");
					if (attIdx >= 0) {
						context.consumeAttribute(attIdx);
						context.getCurrentHandler().enterElement(___uri, ___local, ___qname, __atts);
						return ;
					}
					break;
				case  18 :
					if (("parameter" == ___local)&&("" == ___uri)) {
						context.pushAttributes(__atts, true);
						state = 16;
						return ;
					}
					// Any other element ends this reference, so the parent handler gets that
					// event.
					revertToParentFromEnterElement(___uri, ___local, ___qname, __atts);
					return ;
				}
				super.enterElement(___uri, ___local, ___qname, __atts);
				return ;
			}
		}

		/**
		 * Each eatTextN collapses whitespace and stores one field: 1 foreigndeepcopy, 2 deepcopy,
		 * 3 col, 4 target, 5 class. Conversion failures go to handleParseConversionException
		 * instead of being thrown.
		 */
		private void eatText1(java.lang.String value)
			throws org.xml.sax.SAXException
		{
			try {
				_Foreigndeepcopy = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
			} catch (java.lang.Exception e) {
				handleParseConversionException(e);
			}
		}

		private void eatText2(java.lang.String value)
			throws org.xml.sax.SAXException
		{
			try {
				_Deepcopy = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
			} catch (java.lang.Exception e) {
				handleParseConversionException(e);
			}
		}

		private void eatText3(java.lang.String value)
			throws org.xml.sax.SAXException
		{
			try {
				_Col = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
			} catch (java.lang.Exception e) {
				handleParseConversionException(e);
			}
		}

		private void eatText4(java.lang.String value)
			throws org.xml.sax.SAXException
		{
			try {
				_Target = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
			} catch (java.lang.Exception e) {
				handleParseConversionException(e);
			}
		}

		private void eatText5(java.lang.String value)
			throws org.xml.sax.SAXException
		{
			try {
				_ImplementationClass = com.sun.xml.bind.WhiteSpaceProcessor.collapse(value);
			} catch (java.lang.Exception e) {
				handleParseConversionException(e);
			}
		}

		/**
		 * Walks the same optional attributes first, so an end tag with no parameters passes 0
		 * through 15 to 18 and is then handed to the parent as the end of this reference.
		 */
		public void leaveElement(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
			throws org.xml.sax.SAXException
		{
			while (true) {
				int attIdx;
				switch (state) {
				case  0 :
					attIdx = context.getAttribute("", "class");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText5(v);
						state = ( 3 );
						continue;
					}
					state = ( 3 );
					continue;
				case  3 :
					attIdx = context.getAttribute("", "col");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText3(v);
						state = ( 6 );
						continue;
					}
					state = ( 6 );
					continue;
				case  6 :
					attIdx = context.getAttribute("", "deepcopy");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText2(v);
						state = ( 9 );
						continue;
					}
					state = ( 9 );
					continue;
				case  9 :
					attIdx = context.getAttribute("", "foreigndeepcopy");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText1(v);
						state = ( 12 );
						continue;
					}
					state = ( 12 );
					continue;
				case  12 :
					attIdx = context.getAttribute("", "target");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText4(v);
						state = ( 15 );
						continue;
					}
					state = ( 15 );
					continue;
				case  15 :
					state = ( 18 );
					continue;
				case  16 :
					attIdx = context.getAttribute("", "");
					if (attIdx >= 0) {
						context.consumeAttribute(attIdx);
						// Forwards the end tag to the child handler that was created by consuming
						// the id.
						context.getCurrentHandler().leaveElement(___uri, ___local, ___qname);
						return ;
					}
					break;
				case  17 :
					// When the child finishes, the parameter's end tag pops the attributes pushed
					// on entry; state 18 then accepts another parameter or the closing tag.
					if (("parameter" == ___local)&&("" == ___uri)) {
						context.popAttributes();
						state = 18;
						return ;
					}
					break;
				case  18 :
					revertToParentFromLeaveElement(___uri, ___local, ___qname);
					return ;
				}
				super.leaveElement(___uri, ___local, ___qname);
				return ;
			}
		}

		/**
		 * Handles attributes that arrive as events rather than from the attribute set. A name that
		 * does not match the current state skips to the next optional attribute, so the checks
		 * always run in the order class, col, deepcopy, foreigndeepcopy, target.
		 */
		public void enterAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
			throws org.xml.sax.SAXException
		{
			while (true) {
				switch (state) {
				case  0 :
					if (("class" == ___local)&&("" == ___uri)) {
						state = 1;
						return ;
					}
					state = ( 3 );
					continue;
				case  3 :
					if (("col" == ___local)&&("" == ___uri)) {
						state = 4;
						return ;
					}
					state = ( 6 );
					continue;
				case  6 :
					if (("deepcopy" == ___local)&&("" == ___uri)) {
						state = 7;
						return ;
					}
					state = ( 9 );
					continue;
				case  9 :
					if (("foreigndeepcopy" == ___local)&&("" == ___uri)) {
						state = 10;
						return ;
					}
					state = ( 12 );
					continue;
				case  12 :
					if (("target" == ___local)&&("" == ___uri)) {
						state = 13;
						return ;
					}
					state = ( 15 );
					continue;
				case  15 :
					state = ( 18 );
					continue;
				case  16 :
					if (("" == ___local)&&("" == ___uri)) {
						// Creates the child with return state 17 and appends it before it is
						// filled; the child fills its own fields as later events reach it.
						_getParameter().add(((com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBreferenceTypeImpl.ParameterTypeImpl) spawnChildFromEnterAttribute((com.elbedor.lib.cmd.dbcopy.jaxb.impl.JAXBreferenceTypeImpl.ParameterTypeImpl.class), 17, ___uri, ___local, ___qname)));
						return ;
					}
					break;
				case  18 :
					revertToParentFromEnterAttribute(___uri, ___local, ___qname);
					return ;
				}
				super.enterAttribute(___uri, ___local, ___qname);
				return ;
			}
		}

		/**
		 * States 2, 5, 8, 11 and 14 close their attribute and move on to the next attribute's
		 * waiting state; the waiting states still check the attribute set first.
		 */
		public void leaveAttribute(java.lang.String ___uri, java.lang.String ___local, java.lang.String ___qname)
			throws org.xml.sax.SAXException
		{
			while (true) {
				int attIdx;
				switch (state) {
				case  0 :
					attIdx = context.getAttribute("", "class");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText5(v);
						state = ( 3 );
						continue;
					}
					state = ( 3 );
					continue;
				case  2 :
					if (("class" == ___local)&&("" == ___uri)) {
						state = 3;
						return ;
					}
					break;
				case  3 :
					attIdx = context.getAttribute("", "col");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText3(v);
						state = ( 6 );
						continue;
					}
					state = ( 6 );
					continue;
				case  5 :
					if (("col" == ___local)&&("" == ___uri)) {
						state = 6;
						return ;
					}
					break;
				case  6 :
					attIdx = context.getAttribute("", "deepcopy");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText2(v);
						state = ( 9 );
						continue;
					}
					state = ( 9 );
					continue;
				case  8 :
					if (("deepcopy" == ___local)&&("" == ___uri)) {
						state = 9;
						return ;
					}
					break;
				case  9 :
					attIdx = context.getAttribute("", "foreigndeepcopy");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText1(v);
						state = ( 12 );
						continue;
					}
					state = ( 12 );
					continue;
				case  11 :
					if (("foreigndeepcopy" == ___local)&&("" == ___uri)) {
						state = 12;
						return ;
					}
					break;
				case  12 :
					attIdx = context.getAttribute("", "target");
					if (attIdx >= 0) {
						java.lang.String v = context.eatAttribute(attIdx);
						eatText4(v);
						state = ( 15 );
						continue;
					}
					state = ( 15 );
					continue;
				case  14 :
					if (("target" == ___local)&&("" == ___uri)) {
						state = 15;
						return ;
					}
					break;
				case  15 :
					state = ( 18 );
					continue;
				case  16 :
					attIdx = context.getAttribute("", "");
					if (attIdx >= 0) {
						context.consumeAttribute(attIdx);
						context.getCurrentHandler().leaveAttribute(___uri, ___local, ___qname);
						return ;
					}
					break;
				case  18 :
					revertToParentFromLeaveAttribute(___uri, ___local, ___qname);
					return ;
				}
				super.leaveAttribute(___uri, ___local, ___qname);
				return ;
			}
		}

		/**
		 * Attribute text arrives in states 1, 4, 7, 10 and 13, is stored through the matching
		 * eatText method, and moves to the closing state one higher. A RuntimeException is routed
		 * to handleUnexpectedTextException.
		 */
		public void handleText(java.lang.String value)
			throws org.xml.sax.SAXException
		{
			try {
				while (true) {
					int attIdx;
					switch (state) {
					case  0 :
						attIdx = context.getAttribute("", "class");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText5(v);
							state = ( 3 );
							continue;
						}
						state = ( 3 );
						continue;
					case  1 :
						eatText5(value);
						state = ( 2 );
						return ;
					case  3 :
						attIdx = context.getAttribute("", "col");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText3(v);
							state = ( 6 );
							continue;
						}
						state = ( 6 );
						continue;
					case  4 :
						eatText3(value);
						state = ( 5 );
						return ;
					case  6 :
						attIdx = context.getAttribute("", "deepcopy");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText2(v);
							state = ( 9 );
							continue;
						}
						state = ( 9 );
						continue;
					case  7 :
						eatText2(value);
						state = ( 8 );
						return ;
					case  9 :
						attIdx = context.getAttribute("", "foreigndeepcopy");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText1(v);
							state = ( 12 );
							continue;
						}
						state = ( 12 );
						continue;
					case  10 :
						eatText1(value);
						state = ( 11 );
						return ;
					case  12 :
						attIdx = context.getAttribute("", "target");
						if (attIdx >= 0) {
							java.lang.String v = context.eatAttribute(attIdx);
							eatText4(v);
							state = ( 15 );
							continue;
						}
						state = ( 15 );
						continue;
					case  13 :
						eatText4(value);
						state = ( 14 );
						return ;
					case  15 :
						state = ( 18 );
						continue;
					case  16 :
						attIdx = context.getAttribute("", "");
						// Inside a parameter, text is passed to the child only after consuming its
						// id; without an id attribute the text is dropped.
						if (attIdx >= 0) {
							context.consumeAttribute(attIdx);
							context.getCurrentHandler().text(value);
							return ;
						}
						return ;
					case  18 :
						// Text after the parameters belongs to the parent handler.
						revertToParentFromText(value);
						return ;
					default:
						return ;
					}
				}
			} catch (java.lang.RuntimeException e) {
				handleUnexpectedTextException(value, e);
			}
		}

	}

}
