package com.objectspace.xml.xgen;

/** The generator; the parser adapter only passes it along. */
public class Xgen {
}
