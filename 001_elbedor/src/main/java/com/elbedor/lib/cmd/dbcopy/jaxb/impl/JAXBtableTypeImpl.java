/*
 * Holds one table entry's settings and converts them to and from XML. The scalar settings
 * (exportable, id, idcol, name, type) are read and written as attributes in no namespace. Restrict
 * text and the nested modificators, references and properties objects are read and written as
 * child elements. serializeAttributes and serializeBody are called by an XMLSerializer to emit the
 * object. createUnmarshaller returns an inner Unmarshaller that is fed SAX-style events and moves
 * through a numbered state machine. It first drains the pending attributes in a fixed order, then
 * accepts child elements, writing every parsed value straight into the enclosing instance's
 * fields. The getters, setters and isSet/unset methods work on those same fields, so an
 * unmarshalled object can be changed and serialized again.
 */
package com.elbedor.lib.cmd.dbcopy.jaxb.impl;

import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBPropertiesType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBmodificatorsType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBreferencesType;
import com.elbedor.lib.cmd.dbcopy.jaxb.JAXBtableType;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.AbstractUnmarshallingEventHandlerImpl;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.UnmarshallableObject;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.UnmarshallingContext;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.UnmarshallingEventHandler;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.Util;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.ValidatableObject;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.XMLSerializable;
import com.elbedor.lib.cmd.dbcopy.jaxb.impl.runtime.XMLSerializer;
import com.sun.msv.grammar.Grammar;
import com.sun.msv.verifier.DocumentDeclaration;
import com.sun.msv.verifier.regexp.REDocumentDeclaration;
import com.sun.xml.bind.DatatypeConverterImpl;
import com.sun.xml.bind.JAXBObject;
import com.sun.xml.bind.WhiteSpaceProcessor;
import com.sun.xml.bind.validator.SchemaDeserializer;

import javax.xml.bind.DatatypeConverter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The runtime interfaces link the object to the serializer (XMLSerializable), the event-driven
 * unmarshaller (UnmarshallableObject) and validation (ValidatableObject). The fields are protected
 * so the inner Unmarshaller can assign them directly while parsing.
 */
public class JAXBtableTypeImpl implements JAXBtableType, JAXBObject, UnmarshallableObject, XMLSerializable, ValidatableObject {

    /**
     * A null reference field means the value is absent. The getters return it unchanged, except
     * getType, and serialization skips null fields other than _Name.
     */
    protected String _Type;
    protected String _Idcol;
    protected String _Restrict;
    protected JAXBmodificatorsType _Modificators;
    /**
     * A primitive boolean cannot be null, so this flag records whether _Exportable holds a real
     * value. setExportable and a successful eatText4 set it, and unsetExportable clears it.
     */
    protected boolean has_Exportable;
    protected boolean _Exportable;
    protected String _Name;
    protected JAXBreferencesType _References;
    protected String _Id;
    protected JAXBPropertiesType _Properties;
    public final static Class version = JAXBVersion.class;

    /**
     * Gives the same class as getPrimaryInterface, but from a static context.
     */
    private static final Class PRIMARY_INTERFACE_CLASS() {
        return JAXBtableType.class;
    }

    /**
     * Never returns null: an unset type reads as "normal". isSetType still reports false in that
     * case, and serializeAttributes writes no type attribute, so the default is not written out.
     */
    public String getType() {
        if (_Type == null) {
            return "normal";
        }
        return _Type;
    }

    /**
     * Passing null here has the same effect as unsetType.
     */
    public void setType(String value) {
        _Type = value;
    }

    /**
     * Each isSetX method tests only whether the field is non-null. It cannot tell an explicitly
     * set value from one read by the unmarshaller.
     */
    public boolean isSetType() {
        return(_Type!= null);
    }

    public void unsetType() {
        _Type = null;
    }

    public String getIdcol() {
        return _Idcol;
    }

    public void setIdcol(String value) {
        _Idcol = value;
    }

    public boolean isSetIdcol() {
        return(_Idcol!= null);
    }

    public void unsetIdcol() {
        _Idcol = null;
    }

    /**
     * Restrict is stored as the text of a child element, not as an attribute. Unlike the attribute
     * values it is kept without whitespace collapsing (see eatText6).
     */
    public String getRestrict() {
        return _Restrict;
    }

    public void setRestrict(String value) {
        _Restrict = value;
    }

    public boolean isSetRestrict()  {
        return (_Restrict!= null);
    }

    public void unsetRestrict() {
        _Restrict = null;
    }

    public JAXBmodificatorsType getModificators() {
        return _Modificators;
    }

    public void setModificators(JAXBmodificatorsType value) {
        _Modificators = value;
    }

    public boolean isSetModificators() {
        return _Modificators!= null;
    }

    public void unsetModificators() {
        _Modificators = null;
    }

    /**
     * When the flag is clear the default is true. installHook installs the JAXB converter that the
     * static DatatypeConverter needs and hands back the literal, and parseBoolean then turns
     * "true" into true.
     */
    public boolean isExportable()  {
        if (!has_Exportable) {
            return DatatypeConverter.parseBoolean(DatatypeConverterImpl.installHook("true"));
        }
        return _Exportable;
    }

    /**
     * Setting the value also sets the flag, so isSetExportable turns true and the attribute will
     * be serialized, even when the value equals the default.
     */
    public void setExportable(boolean value) {
        _Exportable = value;
        has_Exportable = true;
    }

    public boolean isSetExportable() {
        return has_Exportable;
    }

    /**
     * Only the flag is cleared. The old _Exportable value stays in the field but is ignored by
     * isExportable and serializeAttributes until setExportable is called again.
     */
    public void unsetExportable() {
        has_Exportable = false;
    }

    /**
     * Name is the one attribute serializeAttributes writes unconditionally. The unmarshaller does
     * not leave state 9 until a name attribute has been consumed.
     */
    public String getName() {
        return _Name;
    }

    public void setName(String value) {
        _Name = value;
    }

    public boolean isSetName() {
        return _Name != null;
    }

    public void unsetName() {
        _Name = null;
    }

    public JAXBreferencesType getReferences() {
        return _References;
    }

    public void setReferences(JAXBreferencesType value) {
        _References = value;
    }

    public boolean isSetReferences() {
        return _References != null;
    }

    public void unsetReferences() {
        _References = null;
    }

    /**
     * Id is read and written under an attribute whose local name is the empty string, in no
     * namespace.
     */
    public String getId() {
        return _Id;
    }

    public void setId(String value) {
        _Id = value;
    }

    public boolean isSetId() {
        return _Id != null;
    }

    public void unsetId() {
        _Id = null;
    }

    public JAXBPropertiesType getProperties() {
        return _Properties;
    }

    public void setProperties(JAXBPropertiesType value) {
        _Properties = value;
    }

    public boolean isSetProperties() {
        return _Properties != null;
    }

    public void unsetProperties() {
        _Properties = null;
    }

    /**
     * Each call gives a fresh handler bound to this instance, so the values it parses land in this
     * object's fields.
     */
    public UnmarshallingEventHandler createUnmarshaller(UnmarshallingContext context) {
        return new JAXBtableTypeImpl.Unmarshaller(context);
    }

        /**
         * Writes the optional child elements in the fixed order restrict, modificators,
         * references, properties, skipping any that are null. For a nested object the serializer
         * needs the sequence startElement, namespace URIs, endNamespaceDecls, attributes,
         * endAttributes, body, endElement. The child supplies each part through the childAs
         * methods.
         */
        public void serializeBody(XMLSerializer context)
            throws SAXException
        {
        // Restrict has no attributes or namespace declarations of its own, so both are closed at
        // once before its text is written.
        if (_Restrict!= null)  {
            context.startElement("", "restrict");
            context.endNamespaceDecls();
            context.endAttributes();
            try {
                // A failure converting the text is passed to Util.handlePrintConversionException
                // rather than propagating straight from here.
                context.text(_Restrict, "Restrict");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endElement();
        }
        if (_Modificators!= null)  {
            context.startElement("", "modificators");
            // The cast requires the nested object to be a JAXBObject implementation. A different
            // implementation of the interface would fail here with a ClassCastException.
            context.childAsURIs(((JAXBObject) _Modificators), "Modificators");
            context.endNamespaceDecls();
            context.childAsAttributes(((JAXBObject) _Modificators), "Modificators");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _Modificators), "Modificators");
            context.endElement();
        }
        if (_References!= null)  {
            context.startElement("", "references");
            context.childAsURIs(((JAXBObject) _References), "References");
            context.endNamespaceDecls();
            context.childAsAttributes(((JAXBObject) _References), "References");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _References), "References");
            context.endElement();
        }
        if (_Properties!= null)  {
            context.startElement("", "properties");
            context.childAsURIs(((JAXBObject) _Properties), "Properties");
            context.endNamespaceDecls();
            context.childAsAttributes(((JAXBObject) _Properties), "Properties");
            context.endAttributes();
            context.childAsBody(((JAXBObject) _Properties), "Properties");
            context.endElement();
        }
    }

        /**
         * Emits attributes in the order exportable, id, idcol, name, type. Each optional one is
         * skipped when absent, so a bare object with only a name produces just name="...".
         */
        public void serializeAttributes(XMLSerializer context)
            throws SAXException
        {
        // The flag, not the value, decides output. An unset exportable is left out, and readers
        // fall back to the default true.
        if (has_Exportable) {
            context.startAttribute("", "exportable");
            try {
                // printBoolean renders the value as the lexical form "true" or "false".
                context.text(DatatypeConverter.printBoolean(_Exportable), "Exportable");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        if (_Id!= null)  {
            context.startAttribute("", "");
            try {
                context.text(_Id, "");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        if (_Idcol!= null)  {
            context.startAttribute("", "idcol");
            try {
                context.text(_Idcol, "Idcol");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
        // No null check here, unlike the other attributes: _Name is passed to the serializer even
        // when it was never set.
        context.startAttribute("", "name");
        try {
            context.text(_Name, "Name");
        } catch (Exception e) {
            Util.handlePrintConversionException(this, e, context);
        }
        context.endAttribute();
        if (_Type!= null)  {
            context.startAttribute("", "type");
            try {
                context.text(_Type, "Type");
            } catch (Exception e) {
                Util.handlePrintConversionException(this, e, context);
            }
            context.endAttribute();
        }
    }

        /**
         * Declares no namespace URIs, because every element and attribute this class writes uses
         * the empty namespace.
         */
        public void serializeURIs(XMLSerializer context)
            throws SAXException
        {
    }

    public Class getPrimaryInterface() {
        return (JAXBtableType.class);
    }

    /**
     * The schema grammar is deserialized on the first call and cached in a static field shared by
     * all instances. Each call wraps it in a new REDocumentDeclaration, so validators do not share
     * verifier state.
     */
    public DocumentDeclaration createRawValidator() {
        if (schemaFragment == null) {
            schemaFragment = SchemaDeserializer.deserialize("");
        }
        return new REDocumentDeclaration(schemaFragment);
    }
    private static Grammar schemaFragment;
    /**
     * A non-static inner class, so it writes the enclosing object's fields. The states are: 0, 3,
     * 6, 9 and 12 stand for the exportable, id, idcol, name and type attribute slots. The values
     * in between (1-2, 4-5, 7-8, 10-11, 13-14) track an attribute delivered as separate enter,
     * text and leave events. 15 waits for child elements. The pairs 16/17, 18/19, 20/21 and 22/23
     * track references, modificators, properties and restrict.
     */
    public class Unmarshaller
        extends AbstractUnmarshallingEventHandlerImpl
    {


        public Unmarshaller(UnmarshallingContext context) {
            super(context, "------------------------");
        }

        /**
         * Lets a handler start in a chosen state instead of the one set by the base constructor.
         */
        protected Unmarshaller(UnmarshallingContext context, int startState) {
            this(context);
            state = startState;
        }

        /**
         * The enclosing instance is the object this handler fills.
         */
        public Object owner() {
            return JAXBtableTypeImpl.this;
        }

        /**
         * The loop with continue lets one call pass through several attribute states in a row
         * until a state consumes the event or returns. Example: a child "references" arrives while
         * state is 0 and only name="t" is pending. The call goes 0 to 3 to 6 (nothing found), 9
         * eats "t" into _Name, 12 finds no type and moves to 15. State 15 then pushes the
         * attributes and moves to 16.
         */
        public void enterElement(String __uri, String __local, String __qname, Attributes __atts)
            throws SAXException
        {
            int attIdx;
            // states 0-14 consume the attributes, 15 onwards the child elements
            while (true) {
                switch (state) {
                    case 0:
                        // Each handler method repeats this attribute scan. The first event this
                        // handler gets may be a child element, text or the closing tag, and
                        // whichever comes first must drain the pending attributes. eatAttribute
                        // takes the value out of the context so it is not read twice.
                        attIdx = context.getAttribute("", "exportable");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 3;
                        } else {
                            state = 3;
                        }
                        continue;
                    case 3:
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                        } else {
                            state = 6;
                        }
                        continue;
                    case 6:
                        attIdx = context.getAttribute("", "idcol");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 9;
                        } else {
                            state = 9;
                        }
                        continue;
                    case 9:
                        attIdx = context.getAttribute("", "name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 12;
                        } else {
                            // A missing name breaks out of the switch with state still 9. The
                            // event then goes to super.enterElement instead of moving on to the
                            // child-element states.
                            break;
                        }
                        continue;
                    case 12:
                        attIdx = context.getAttribute("", "type");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText5(v);
                            state = 15;
                        } else {
                            state = 15;
                        }
                        continue;
                    case 15:
                        // Names are compared by identity with ==. A match therefore needs the
                        // caller to pass the same String instances as these literals, for example
                        // interned ones.
                        if (("properties" == __local)&&("" == __uri)) {
                            context.pushAttributes(__atts, false);
                            // The four tests do not force a document order. After each child
                            // closes, leaveElement puts the state back to 15, so the children may
                            // appear in any order. A repeated child replaces the earlier field
                            // value.
                            state = 20;
                            return ;
                        }
                        if (("references" == __local)&&("" == __uri)) {
                            context.pushAttributes(__atts, false);
                            state = 16;
                            return ;
                        }
                        if (("modificators" == __local)&&("" == __uri)) {
                            context.pushAttributes(__atts, false);
                            state = 18;
                            return ;
                        }
                        if (("restrict" == __local)&&("" == __uri)) {
                            context.pushAttributes(__atts, true);
                            state = 22;
                            return ;
                        }
                        // An element that is not one of the four children ends this table's
                        // content, and the event is handed back through
                        // revertToParentFromEnterElement.
                        revertToParentFromEnterElement(__uri, __local, __qname, __atts);
                        return ;
                    case 16:
                        if (("ref" == __local)&&("" == __uri)) {
                            // spawnChildFromEnterElement creates a handler for the nested type and
                            // passes on the current event. The nested object is assigned here at
                            // once, and state 17 is where this handler resumes when the child
                            // finishes.
                            _References = ((JAXBreferencesTypeImpl) spawnChildFromEnterElement((JAXBreferencesTypeImpl.class), 17, __uri, __local, __qname, __atts));
                            return ;
                        }
                        _References = ((JAXBreferencesTypeImpl) spawnChildFromEnterElement((JAXBreferencesTypeImpl.class), 17, __uri, __local, __qname, __atts));
                        return ;
                    case 18:
                        if (("modificator" == __local)&&("" == __uri)) {
                            _Modificators = ((JAXBmodificatorsTypeImpl) spawnChildFromEnterElement((JAXBmodificatorsTypeImpl.class), 19, __uri, __local, __qname, __atts));
                            return ;
                        }
                        _Modificators = ((JAXBmodificatorsTypeImpl) spawnChildFromEnterElement((JAXBmodificatorsTypeImpl.class), 19, __uri, __local, __qname, __atts));
                        return ;
                    case 20:
                        if (("property" == __local)&&("" == __uri)) {
                            // Only "property" starts the properties child here. Any other element
                            // in state 20 falls into the default branch and goes to
                            // super.enterElement.
                            _Properties = ((JAXBPropertiesTypeImpl) spawnChildFromEnterElement((JAXBPropertiesTypeImpl.class), 21, __uri, __local, __qname, __atts));
                            return ;
                        }
                    default:
                        break;
                }
                super.enterElement(__uri, __local, __qname, __atts);
                return ;
            }
        }

        /**
         * collapse trims the value and turns each run of whitespace into one space, so "  a   b "
         * is stored as "a b". Any exception goes to handleParseConversionException instead of
         * escaping.
         */
        private void eatText1(String value)
            throws SAXException
        {
            try {
                _Id = WhiteSpaceProcessor.collapse(value);
                return ;
            } catch (Exception e) {
                handleParseConversionException(e);
                return ;
            }
        }

        private void eatText2(String value)
            throws SAXException
        {
            try {
                _Idcol = WhiteSpaceProcessor.collapse(value);
                return ;
            } catch (Exception e) {
                handleParseConversionException(e);
                return ;
            }
        }

        private void eatText3(String value)
            throws SAXException
        {
            try {
                _Name = WhiteSpaceProcessor.collapse(value);
                return ;
            } catch (Exception e) {
                handleParseConversionException(e);
                return ;
            }
        }

        /**
         * The flag is set only after parseBoolean returns. If parsing throws, neither _Exportable
         * nor has_Exportable changes, and the error goes to handleParseConversionException.
         */
        private void eatText4(String value)
            throws SAXException
        {
            try {
                _Exportable = DatatypeConverter.parseBoolean(WhiteSpaceProcessor.collapse(value));
                has_Exportable = true;
                return ;
            } catch (Exception e) {
                handleParseConversionException(e);
                return ;
            }
        }

        private void eatText5(String value)
            throws SAXException
        {
            try {
                _Type = WhiteSpaceProcessor.collapse(value);
                return ;
            } catch (Exception e) {
                handleParseConversionException(e);
                return ;
            }
        }

        /**
         * States 0-12 again drain the pending attributes, which covers an element with no content.
         * Example: for <table name="t"/> the first event is this closing tag. The scan eats the
         * name, reaches 15, and the end is handed back to the parent.
         */
        public void leaveElement(String __uri, String __local, String __qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 0:
                        attIdx = context.getAttribute("", "exportable");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 3;
                        } else {
                            state = 3;
                        }
                        continue;
                    case 3:
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                        } else {
                            state = 6;
                        }
                        continue;
                    case 6:
                        attIdx = context.getAttribute("", "idcol");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 9;
                        } else {
                            state = 9;
                        }
                        continue;
                    case 9:
                        attIdx = context.getAttribute("", "name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 12;
                        } else {
                            break;
                        }
                        continue;
                    case 12:
                        attIdx = context.getAttribute("", "type");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText5(v);
                            state = 15;
                        } else {
                            state = 15;
                        }
                        continue;
                    case 15:
                        revertToParentFromLeaveElement(__uri, __local, __qname);
                        return ;
                    // A matching close of "references" pops the attributes pushed in enterElement
                    // state 15, keeping the push/pop pairs balanced, and returns to 15 for further
                    // children.
                    case 17:
                        if (("references" == __local)&&("" == __uri)) {
                            context.popAttributes();
                            state = 15;
                            return ;
                        }
                        // A close tag with another name in state 17 leaves the switch and is
                        // passed to super.leaveElement.
                        break;
                    case 16:
                        // An empty <references/> closes while still in state 16. The child handler
                        // is spawned from this end event, so the field still receives a nested
                        // object.
                        _References = ((JAXBreferencesTypeImpl) spawnChildFromLeaveElement((JAXBreferencesTypeImpl.class), 17, __uri, __local, __qname));
                        return ;
                    case 19:
                        if (("modificators" == __local)&&("" == __uri)) {
                            context.popAttributes();
                            state = 15;
                            return ;
                        }
                        break;
                    case 18:
                        // Same as state 16: an empty <modificators/> still gets a nested object
                        // before returning through state 19.
                        _Modificators = ((JAXBmodificatorsTypeImpl) spawnChildFromLeaveElement((JAXBmodificatorsTypeImpl.class), 19, __uri, __local, __qname));
                        return ;
                    case 21:
                        if (("properties" == __local)&&("" == __uri)) {
                            context.popAttributes();
                            state = 15;
                            return ;
                        }
                        break;
                    case 23:
                        if (("restrict" == __local)&&("" == __uri)) {
                            context.popAttributes();
                            state = 15;
                            return ;
                        }
                        break;
                    default:
                        break;
                }
                super.leaveElement(__uri, __local, __qname);
                return ;
            }
        }

        /**
         * An attribute that matches the current slot moves to that slot's intermediate state (1,
         * 4, 7, 10 or 13), where handleText stores the value. A non-matching name skips an
         * optional slot and continues. Example: enterAttribute("idcol") in state 0 goes 0 to 3 to
         * 6, matches, and stops at 7. handleText then stores the value and leaveAttribute("idcol")
         * moves to 9.
         */
        public void enterAttribute(String __uri, String __local, String __qname)
            throws SAXException
        {
            while (true) {
                switch (state) {
                    case 12:
                        if (("type" == __local)&&("" == __uri)) {
                            state = 13;
                            return ;
                        }
                        state = 15;
                        continue;
                    case 9:
                        if (("name" == __local)&&("" == __uri)) {
                            state = 10;
                            return ;
                        }
                        // Name is required, so an unexpected attribute in state 9 does not skip
                        // ahead. It goes to super.enterAttribute.
                        break;
                    case 6:
                        if (("idcol" == __local)&&("" == __uri)) {
                            state = 7;
                            return ;
                        }
                        state = 9;
                        continue;
                    case 3:
                        if (("" == __local)&&("" == __uri)) {
                            state = 4;
                            return ;
                        }
                        state = 6;
                        continue;
                    case 15:
                        revertToParentFromEnterAttribute(__uri, __local, __qname);
                        return ;
                    case 16:
                        _References = ((JAXBreferencesTypeImpl) spawnChildFromEnterAttribute((JAXBreferencesTypeImpl.class), 17, __uri, __local, __qname));
                        return ;
                    case 18:
                        _Modificators = ((JAXBmodificatorsTypeImpl) spawnChildFromEnterAttribute((JAXBmodificatorsTypeImpl.class), 19, __uri, __local, __qname));
                        return ;
                    case 0:
                        if (("exportable" == __local)&&("" == __uri)) {
                            state = 1;
                            return ;
                        }
                        state = 3;
                        continue;
                    default:
                        break;
                }
                super.enterAttribute(__uri, __local, __qname);
                return ;
            }
        }

        /**
         * States 2, 5, 8, 11 and 14 accept only the close of the attribute just read and then
         * advance to the next slot. The slot states drain pending attributes in the same way as
         * the other handlers.
         */
        public void leaveAttribute(String __uri, String __local, String __qname)
            throws SAXException
        {
            int attIdx;
            while (true) {
                switch (state) {
                    case 12:
                        attIdx = context.getAttribute("", "type");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText5(v);
                            state = 15;
                        } else {
                            state = 15;
                        }
                        continue;
                    case 14:
                        if (("type" == __local)&&("" == __uri)) {
                            state = 15;
                            return ;
                        }
                        break;
                    case 9:
                        attIdx = context.getAttribute("", "name");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText3(v);
                            state = 12;
                        } else {
                            // With no name pending, the event goes to super.leaveAttribute and the
                            // state stays at 9.
                            break;
                        }
                        continue;
                    case 11:
                        if (("name" == __local)&&("" == __uri)) {
                            state = 12;
                            return ;
                        }
                        break;
                    case 6:
                        attIdx = context.getAttribute("", "idcol");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText2(v);
                            state = 9;
                        } else {
                            state = 9;
                        }
                        continue;
                    case 8:
                        if (("idcol" == __local)&&("" == __uri)) {
                            state = 9;
                            return ;
                        }
                        break;
                    case 18:
                        _Modificators = ((JAXBmodificatorsTypeImpl) spawnChildFromLeaveAttribute((JAXBmodificatorsTypeImpl.class), 19, __uri, __local, __qname));
                        return ;
                    case 3:
                        attIdx = context.getAttribute("", "");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText1(v);
                            state = 6;
                        } else {
                            state = 6;
                        }
                        continue;
                    case 15:
                        revertToParentFromLeaveAttribute(__uri, __local, __qname);
                        return ;
                    case 16:
                        _References = ((JAXBreferencesTypeImpl) spawnChildFromLeaveAttribute((JAXBreferencesTypeImpl.class), 17, __uri, __local, __qname));
                        return ;
                    case 5:
                        if (("" == __local)&&("" == __uri)) {
                            state = 6;
                            return ;
                        }
                        break;
                    case 2:
                        if (("exportable" == __local)&&("" == __uri)) {
                            state = 3;
                            return ;
                        }
                        break;
                    case 0:
                        attIdx = context.getAttribute("", "exportable");
                        if (attIdx >= 0) {
                            String v = context.eatAttribute(attIdx);
                            eatText4(v);
                            state = 3;
                        } else {
                            state = 3;
                        }
                        continue;
                    default:
                        break;
                }
                super.leaveAttribute(__uri, __local, __qname);
                return ;
            }
        }

        /**
         * In the intermediate states (1, 4, 7, 10, 13) text is an attribute value, and in state 22
         * it is the restrict body. In state 15 text is handed back to the parent. Text in any
         * state without a case, such as 17, 20 or 23, is dropped by the default branch.
         */
        public void handleText(String value)
            throws SAXException
        {
            try {
                int attIdx;
                while (true) {
                    switch (state) {
                        // The first text chunk inside restrict is stored and the state moves to
                        // 23, where only the matching closing tag is expected.
                        case 22:
                            eatText6(value);
                            state = 23;
                            return ;
                        case 12:
                            attIdx = context.getAttribute("", "type");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText5(v);
                                state = 15;
                            } else {
                                state = 15;
                            }
                            continue;
                        case 13:
                            eatText5(value);
                            state = 14;
                            return ;
                        case 9:
                            attIdx = context.getAttribute("", "name");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText3(v);
                                state = 12;
                            } else {
                                // Without a name attribute the text is dropped here, and the state
                                // stays at 9 for later events.
                                return ;
                            }
                            continue;
                        case 10:
                            eatText3(value);
                            state = 11;
                            return ;
                        case 6:
                            attIdx = context.getAttribute("", "idcol");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText2(v);
                                state = 9;
                            } else {
                                state = 9;
                            }
                            continue;
                        case 15:
                            revertToParentFromText(value);
                            return ;
                        case 16:
                            _References = ((JAXBreferencesTypeImpl) spawnChildFromText((JAXBreferencesTypeImpl.class), 17, value));
                            return ;
                        case 4:
                            eatText1(value);
                            state = 5;
                            return ;
                        case 7:
                            eatText2(value);
                            state = 8;
                            return ;
                        case 1:
                            eatText4(value);
                            state = 2;
                            return ;
                        case 3:
                            attIdx = context.getAttribute("", "");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText1(v);
                                state = 6;
                            } else {
                                state = 6;
                            }
                            continue;
                        case 0:
                            attIdx = context.getAttribute("", "exportable");
                            if (attIdx >= 0) {
                                String v = context.eatAttribute(attIdx);
                                eatText4(v);
                                state = 3;
                            } else {
                                state = 3;
                            }
                            continue;
                        case 18:
                            _Modificators = ((JAXBmodificatorsTypeImpl) spawnChildFromText((JAXBmodificatorsTypeImpl.class), 19, value));
                            return ;
                        default:
                            return ;
                    }
                }
            } catch (RuntimeException e) {
                handleUnexpectedTextException(value, e);
            }
        }

        /**
         * Unlike the attribute values, restrict text is stored as received, keeping its leading,
         * trailing and inner whitespace.
         */
        private void eatText6(String value)
            throws SAXException
        {
            try {
                _Restrict = value;
                return ;
            } catch (Exception e) {
                handleParseConversionException(e);
                return ;
            }
        }

    }

}
