package com.objectspace.xml.core;

/** A reference to an element by name. */
public class ElementRef extends DTDNode {
    private final String name;

    /**
     * A leaf with no children, so toString is overridden to show the name.
     */
    public ElementRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ElementRef(" + name + ")";
    }
}
