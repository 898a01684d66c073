package com.objectspace.xml.core;

/** a choice (|) of two nodes; longer groups nest to the left. */
public class Or extends DTDNode {
    /**
     * Takes the two nodes of one step, so a | b | c becomes Or(Or(a, b), c).
     */
    public Or(DTDNode[] nodes) {
        super(nodes);
    }
}
