// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. The document type node (Xerces makes it through Parser.Doc.createDocumentType);
// Parser fills in the declarations as Xerces reports them.
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentTypeImpl;

public class DTD extends DocumentTypeImpl implements Child {
    final Map<String, ElementDecl> elements = new LinkedHashMap<>();
    final Map<String, Vector<AttDef>> attributes = new HashMap<>();
    /** The declarations of the internal subset, in order: EntityDecl, ElementDecl and AttDef. */
    final Vector<Object> internal = new Vector<>();

    DTD(CoreDocumentImpl doc, String name, String pubid, String sysid) {
        super(doc, name, pubid, sysid);
    }

    public ElementDecl getElementDeclaration(String name) {
        return elements.get(name);
    }

    public ContentModel getContentModel(String name) {
        ElementDecl decl = elements.get(name);
        return decl == null ? null : decl.model;
    }

    public Enumeration getElementDeclarations() {
        return Collections.enumeration(elements.values());
    }

    public Enumeration getAttributeDeclarations(String element) {
        return Collections.enumeration(attributes.getOrDefault(element, new Vector<>()));
    }

    /** null when the DOCTYPE has no external ID. */
    public ExternalID getExternalID() {
        return getSystemId() == null ? null : new ExternalID(getPublicId(), getSystemId());
    }

    public Enumeration internalElements() {
        return internal.elements();
    }

    /** Writes the DOCTYPE declaration with its external ID and internal subset. */
    @Override
    public void print(Writer w) throws IOException {
        ExternalID eid = getExternalID();
        String subset = getInternalSubset();
        w.write("<!DOCTYPE " + getName() + (eid == null ? "" : " " + eid) + (subset == null ? "" : " [" + subset + "]") + ">");
        w.flush();
    }
}
