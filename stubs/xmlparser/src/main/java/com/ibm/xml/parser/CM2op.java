// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. Two nodes in a sequence (type ',') or a choice (type '|'); longer groups nest to
// the left: (a,b,c) is ((a,b),c).
package com.ibm.xml.parser;

public class CM2op extends CMNode {
    private final int type;
    private final CMNode left;
    private final CMNode right;

    CM2op(int type, CMNode left, CMNode right) {
        this.type = type;
        this.left = left;
        this.right = right;
    }

    public int getType() {
        return type;
    }

    public CMNode getLeft() {
        return left;
    }

    public CMNode getRight() {
        return right;
    }
}
