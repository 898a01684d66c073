// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. An element's content model: its declaration text and, unless it is ANY or EMPTY,
// its tree.
package com.ibm.xml.parser;

public class ContentModel {
    private final String text;
    private final CMNode node;

    ContentModel(String text, CMNode node) {
        this.text = text;
        this.node = node;
    }

    public CMNode getContentModelNode() {
        return node;
    }

    /** The declaration text, e.g. "(a,b)*", "ANY" or "EMPTY". */
    @Override
    public String toString() {
        return text;
    }
}
