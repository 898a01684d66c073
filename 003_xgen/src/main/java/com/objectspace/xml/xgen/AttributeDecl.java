package com.objectspace.xml.xgen;

import java.util.Vector;

/** An attribute declaration of a DTD. The type codes are those of the parser (see its AttDef). */
public class AttributeDecl {
    private String name;
    private String value;
    /**
     * The parser's AttDef codes are stored as given, without any check here.
     */
    private int declaredValueType;
    private int defaultValueType;
    /**
     * This is the caller's own vector, not a copy, so later changes by the caller show here.
     */
    private Vector tokens;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The default value; null for #REQUIRED and #IMPLIED. */
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public int getDeclaredValueType() { return declaredValueType; }
    public void setDeclaredValueType(int type) { declaredValueType = type; }

    public int getDefaultValueType() { return defaultValueType; }
    public void setDefaultValueType(int type) { defaultValueType = type; }

    /** The tokens of an enumeration or NOTATION type; null when there are none. */
    public Vector getTokens() { return tokens; }
    /** Keeps the caller's vector itself, which the caller may fill afterwards. */
    public void setTokens(Vector tokens) { this.tokens = tokens; }
}
