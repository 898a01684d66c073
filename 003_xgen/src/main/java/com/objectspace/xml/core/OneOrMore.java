package com.objectspace.xml.core;

/** +, one or more of a node. */
public class OneOrMore extends DTDNode {
    /**
     * Always exactly one child, the repeated node.
     */
    public OneOrMore(DTDNode node) {
        super(node);
    }
}
