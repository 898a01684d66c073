package com.objectspace.xml.core;

/** ?, zero or one of a node. */
public class Optional extends DTDNode {
    /**
     * Always exactly one child, the node that may be left out.
     */
    public Optional(DTDNode node) {
        super(node);
    }
}
