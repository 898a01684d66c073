package com.objectspace.xml.core;

/** ANY, any content. */
public class Any extends DTDNode {
}
