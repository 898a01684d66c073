// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. A node with an occurrence: type '?', '+' or '*'.
package com.ibm.xml.parser;

public class CM1op extends CMNode {
    private final int type;
    private final CMNode node;

    CM1op(int type, CMNode node) {
        this.type = type;
        this.node = node;
    }

    public int getType() {
        return type;
    }

    public CMNode getNode() {
        return node;
    }
}
