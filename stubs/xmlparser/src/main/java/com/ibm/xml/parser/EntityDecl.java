// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. The entity nodes of a DTD (Xerces makes them through Parser.Doc.createEntity).
package com.ibm.xml.parser;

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
}
