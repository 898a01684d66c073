package com.objectspace.xml.core;

/** #PCDATA, text. */
public class PCData extends DTDNode {
}
