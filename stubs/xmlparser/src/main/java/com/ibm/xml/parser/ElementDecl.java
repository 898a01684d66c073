// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces.
package com.ibm.xml.parser;

public class ElementDecl {
    private final String name;
    final ContentModel model;

    ElementDecl(String name, ContentModel model) {
        this.name = name;
        this.model = model;
    }

    public String getName() {
        return name;
    }
}
