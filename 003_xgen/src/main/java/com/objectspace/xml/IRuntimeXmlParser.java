package com.objectspace.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/** The XML parser as the generated code uses it at run time: reading and writing documents. */
public interface IRuntimeXmlParser {
    /** Parses a document; prints the parse error and gives null if it is malformed. */
    Document getParserDocument(Reader r) throws IOException;

    /**
     * The version from the document's XML declaration.
     */
    String getDocumentXmlVersion(Document doc);

    /**
     * The encoding named in the XML declaration.
     */
    String getDocumentEncoding(Document doc);

    /**
     * The standalone value of the XML declaration.
     */
    String getDocumentStandalone(Document doc);

    /** The DOCTYPE's external ID, SYSTEM "s" or PUBLIC "p" "s"; null if there is none. */
    String getDTDExternalID(Document doc);

    /** The system literal, or for PUBLIC the public literal; null if there is none. */
    String getDTDExternalIDLiteral(Document doc);

    /**
     * As the Document form, but read from the DOCTYPE node itself.
     */
    String getDTDExternalIDLiteral(DocumentType docType);

    /** The declarations of the internal subset; null without a DOCTYPE. */
    Enumeration getDTDInternalElements(Document doc);

    /**
     * As the Document form, but read from the DOCTYPE node itself.
     */
    Enumeration getDTDInternalElements(DocumentType docType);

    /**
     * The value given in an entity declaration node.
     */
    String getEntityDeclValue(Node entityDeclaration);

    /** Writes node as XML; a null writer prints nothing. */
    void print(Node node, Writer w) throws IOException;

    /** s made safe as XML text. */
    String backReference(String s);
}
