package com.objectspace.xml.core;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A node of an element's content model tree. toString gives the tree, e.g. And(ElementRef(a), Many(PCData)). */
public abstract class DTDNode {
    private final DTDNode[] children;

    /**
     * The array is kept as passed. getChildren hands out copies, so callers cannot change the
     * tree.
     */
    protected DTDNode(DTDNode... children) {
        this.children = children;
    }

    /** The children: none for a leaf, one for Optional, OneOrMore, Many, two for And, Or. A child may be null. */
    public DTDNode[] getChildren() {
        return children.clone();
    }

    @Override
    public String toString() {
        // A null child prints as "null" through String.valueOf.
        String name = getClass().getSimpleName();
        return children.length == 0 ? name
                : Arrays.stream(children).map(String::valueOf).collect(Collectors.joining(", ", name + "(", ")"));
    }
}
