// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. The parser's nodes that can write themselves as XML (TXDocument, DTD, EntityDecl, the elements).
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public interface Child extends Node {
    default void print(Writer w) throws IOException {
        DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationImpl.getDOMImplementation();
        LSOutput out = ls.createLSOutput();
        out.setCharacterStream(w);
        LSSerializer serializer = ls.createLSSerializer();
        // only a document is written with an XML declaration
        serializer.getDomConfig().setParameter("xml-declaration", getNodeType() == DOCUMENT_NODE);
        serializer.write(this, out);
        w.flush();
    }
}
