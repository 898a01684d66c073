// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. It cannot extend the Xerces document (whose getStandalone() is a boolean), so it
// hands the DOM calls on to it; those delegates below were generated from org.w3c.dom.Document by
// reflection. getOwnerDocument() of its nodes is the Xerces document, not this one.
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;
import org.w3c.dom.*;

public class TXDocument implements Document, Child {
    private final Parser.Doc d;

    TXDocument(Parser.Doc d) {
        this.d = d;
    }

    /** The XML declaration's version, encoding and standalone ("yes" or "no"); null when not given. */
    public String getVersion() { return d.version; }
    public String getEncoding() { return d.encoding; }
    public String getStandalone() { return d.standalone; }

    @Override
    public void print(Writer w) throws IOException {
        d.print(w);
    }

    // generated delegates
    public Node adoptNode(Node a) { return d.adoptNode(a); }
    public Node appendChild(Node a) { return d.appendChild(a); }
    public Node cloneNode(boolean a) { return d.cloneNode(a); }
    public short compareDocumentPosition(Node a) { return d.compareDocumentPosition(a); }
    public Attr createAttribute(String a) { return d.createAttribute(a); }
    public Attr createAttributeNS(String a, String b) { return d.createAttributeNS(a, b); }
    public CDATASection createCDATASection(String a) { return d.createCDATASection(a); }
    public Comment createComment(String a) { return d.createComment(a); }
    public DocumentFragment createDocumentFragment() { return d.createDocumentFragment(); }
    public Element createElement(String a) { return d.createElement(a); }
    public Element createElementNS(String a, String b) { return d.createElementNS(a, b); }
    public EntityReference createEntityReference(String a) { return d.createEntityReference(a); }
    public ProcessingInstruction createProcessingInstruction(String a, String b) { return d.createProcessingInstruction(a, b); }
    public Text createTextNode(String a) { return d.createTextNode(a); }
    public NamedNodeMap getAttributes() { return d.getAttributes(); }
    public String getBaseURI() { return d.getBaseURI(); }
    public NodeList getChildNodes() { return d.getChildNodes(); }
    public DocumentType getDoctype() { return d.getDoctype(); }
    public Element getDocumentElement() { return d.getDocumentElement(); }
    public String getDocumentURI() { return d.getDocumentURI(); }
    public DOMConfiguration getDomConfig() { return d.getDomConfig(); }
    public Element getElementById(String a) { return d.getElementById(a); }
    public NodeList getElementsByTagName(String a) { return d.getElementsByTagName(a); }
    public NodeList getElementsByTagNameNS(String a, String b) { return d.getElementsByTagNameNS(a, b); }
    public Object getFeature(String a, String b) { return d.getFeature(a, b); }
    public Node getFirstChild() { return d.getFirstChild(); }
    public DOMImplementation getImplementation() { return d.getImplementation(); }
    public String getInputEncoding() { return d.getInputEncoding(); }
    public Node getLastChild() { return d.getLastChild(); }
    public String getLocalName() { return d.getLocalName(); }
    public String getNamespaceURI() { return d.getNamespaceURI(); }
    public Node getNextSibling() { return d.getNextSibling(); }
    public String getNodeName() { return d.getNodeName(); }
    public short getNodeType() { return d.getNodeType(); }
    public String getNodeValue() { return d.getNodeValue(); }
    public Document getOwnerDocument() { return d.getOwnerDocument(); }
    public Node getParentNode() { return d.getParentNode(); }
    public String getPrefix() { return d.getPrefix(); }
    public Node getPreviousSibling() { return d.getPreviousSibling(); }
    public boolean getStrictErrorChecking() { return d.getStrictErrorChecking(); }
    public String getTextContent() { return d.getTextContent(); }
    public Object getUserData(String a) { return d.getUserData(a); }
    public String getXmlEncoding() { return d.getXmlEncoding(); }
    public boolean getXmlStandalone() { return d.getXmlStandalone(); }
    public String getXmlVersion() { return d.getXmlVersion(); }
    public boolean hasAttributes() { return d.hasAttributes(); }
    public boolean hasChildNodes() { return d.hasChildNodes(); }
    public Node importNode(Node a, boolean b) { return d.importNode(a, b); }
    public Node insertBefore(Node a, Node b) { return d.insertBefore(a, b); }
    public boolean isDefaultNamespace(String a) { return d.isDefaultNamespace(a); }
    public boolean isEqualNode(Node a) { return d.isEqualNode(a); }
    public boolean isSameNode(Node a) { return d.isSameNode(a); }
    public boolean isSupported(String a, String b) { return d.isSupported(a, b); }
    public String lookupNamespaceURI(String a) { return d.lookupNamespaceURI(a); }
    public String lookupPrefix(String a) { return d.lookupPrefix(a); }
    public void normalize() { d.normalize(); }
    public void normalizeDocument() { d.normalizeDocument(); }
    public Node removeChild(Node a) { return d.removeChild(a); }
    public Node renameNode(Node a, String b, String c) { return d.renameNode(a, b, c); }
    public Node replaceChild(Node a, Node b) { return d.replaceChild(a, b); }
    public void setDocumentURI(String a) { d.setDocumentURI(a); }
    public void setNodeValue(String a) { d.setNodeValue(a); }
    public void setPrefix(String a) { d.setPrefix(a); }
    public void setStrictErrorChecking(boolean a) { d.setStrictErrorChecking(a); }
    public void setTextContent(String a) { d.setTextContent(a); }
    public Object setUserData(String a, Object b, UserDataHandler c) { return d.setUserData(a, b, c); }
    public void setXmlStandalone(boolean a) { d.setXmlStandalone(a); }
    public void setXmlVersion(String a) { d.setXmlVersion(a); }
}
