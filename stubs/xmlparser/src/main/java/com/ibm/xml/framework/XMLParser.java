// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. parse(InputSource), which declares SAXException, comes from the Xerces DOMParser
// under com.ibm.xml.parser.Parser, which also collects the DTD.
package com.ibm.xml.framework;

import com.ibm.xml.parser.Parser;

public abstract class XMLParser extends Parser {
    protected XMLParser() {
        super(null);
    }
}
