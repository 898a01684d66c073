// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. An element name in a content model, or "#PCDATA".
package com.ibm.xml.parser;

public class CMLeaf extends CMNode {
    private final String name;

    CMLeaf(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
