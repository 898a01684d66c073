package com.objectspace.xml.core;

/** EMPTY, no content. */
public class Empty extends DTDNode {
}
