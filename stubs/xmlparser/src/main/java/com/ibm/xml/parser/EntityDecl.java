// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. The entity nodes of a DTD (Xerces makes them through Parser.Doc.createEntity).
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.EntityImpl;

public class EntityDecl extends EntityImpl implements Child {
    String value;

    EntityDecl(CoreDocumentImpl doc, String name) {
        super(doc, name);
    }

    /** The replacement text of an internal entity; null for an external one. */
    public String getValue() {
        return value;
    }

    /** Writes the entity declaration: its value in quotes (single ones if it holds '"'), or its external ID. */
    @Override
    public void print(Writer w) throws IOException {
        String q = value != null && value.indexOf('"') >= 0 ? "'" : "\"";
        w.write("<!ENTITY " + getNodeName() + " " + (value != null ? q + value + q
                : new ExternalID(getPublicId(), getSystemId()) + (getNotationName() == null ? "" : " NDATA " + getNotationName())) + ">");
        w.flush();
    }
}
