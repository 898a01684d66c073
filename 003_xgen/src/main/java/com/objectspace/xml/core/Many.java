package com.objectspace.xml.core;

/** *, zero or more of a node. */
public class Many extends DTDNode {
    /**
     * Always exactly one child, as getChildren states.
     */
    public Many(DTDNode node) {
        super(node);
    }
}
