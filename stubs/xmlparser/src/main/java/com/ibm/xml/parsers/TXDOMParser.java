// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. It validates documents that have a DTD; Xerces prints validity errors on stderr.
package com.ibm.xml.parsers;

public class TXDOMParser extends NonValidatingTXDOMParser {
    public TXDOMParser() {
        fConfiguration.setFeature("http://xml.org/sax/features/validation", true);
        fConfiguration.setFeature("http://apache.org/xml/features/validation/dynamic", true);
    }
}
