// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. getDocument() (inherited from com.ibm.xml.parser.Parser) gives a TXDocument.
package com.ibm.xml.parsers;

import com.ibm.xml.framework.XMLParser;

public class NonValidatingTXDOMParser extends XMLParser {
}
