package com.objectspace.xml.core;

/** a sequence (,) of two nodes; longer groups nest to the left. */
public class And extends DTDNode {
    /**
     * Takes the two nodes of one step, so a, b, c becomes And(And(a, b), c).
     */
    public And(DTDNode[] nodes) {
        super(nodes);
    }
}
