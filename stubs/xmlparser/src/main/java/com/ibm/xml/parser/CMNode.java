// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. A node of a content model tree: CMLeaf, CM1op or CM2op.
package com.ibm.xml.parser;

public abstract class CMNode {
}
