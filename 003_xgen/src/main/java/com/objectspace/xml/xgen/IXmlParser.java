package com.objectspace.xml.xgen;

import com.objectspace.xml.core.DTDNode;
import java.io.IOException;
import java.util.Enumeration;
import org.w3c.dom.DocumentType;

/** The XML parser as the generator uses it: reading a DTD. */
public interface IXmlParser {
    /**
     * Reads the DTD in the named file.
     */
    DocumentType getParserDocumentType(String fileName) throws IOException;

    /** The names (Strings) of the declared elements. */
    Enumeration getDocumentTypeElementNames(DocumentType dtd);

    /** The content model of an element as a DTDNode tree. */
    DTDNode createDTDNode(DocumentType dtd, String elementName, Xgen app);

    /** The parser's attribute definitions of an element, each for getAttributeDecl. */
    Enumeration getAttributeDeclarations(DocumentType dtd, String elementName);

    /**
     * Takes one element of the getAttributeDeclarations enumeration for the same element.
     */
    AttributeDecl getAttributeDecl(Object attributeDefinition);
}
