package com.objectspace.xml.xgen.example;

import com.objectspace.xml.xgen.AttributeDecl;
import com.objectspace.xml.xgen.Xml4J;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Reads a DTD file and a document file through Xml4J and prints the DTD's elements with their content
 * models and attribute declarations, then the document's XML declaration and DOCTYPE.
 * Usage: Xml4JExample DTD-FILE DOCUMENT-FILE (a relative DOCTYPE system ID is read from the working directory).
 * A document that does not parse ends the run with exit status 1 after the parser's error.
 */
public class Xml4JExample {
    public static void main(String[] args) throws IOException {
        Xml4J xml = new Xml4J();
        // A missing argument ends the run with ArrayIndexOutOfBoundsException before anything is
        // printed. The DTD is read by path and the document through a Reader, so each file is
        // opened its own way.
        DocumentType dtd = xml.getParserDocumentType(args[0]);
        for (Enumeration names = xml.getDocumentTypeElementNames(dtd); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            System.out.println(name + ": " + xml.createDTDNode(dtd, name, null));
            for (Enumeration atts = xml.getAttributeDeclarations(dtd, name); atts.hasMoreElements();) {
                // Each enumerated declaration comes back as a plain Object and is only readable
                // through getAttributeDecl.
                AttributeDecl a = xml.getAttributeDecl(atts.nextElement());
                System.out.println("  @" + a.getName() + " declared type " + a.getDeclaredValueType()
                        + ", default type " + a.getDefaultValueType() + ", value " + a.getValue() + ", tokens " + a.getTokens());
            }
        }
        try (Reader r = Files.newBufferedReader(Paths.get(args[1]))) {
            Document doc = xml.getParserDocument(r);
            if (doc == null)
                System.exit(1); // not well-formed: the parser's error is printed
            // A document without a DOCTYPE prints "DOCTYPE null", since getDTDExternalID gives
            // null for it.
            System.out.println(args[1] + ": version " + xml.getDocumentXmlVersion(doc) + ", encoding "
                    + xml.getDocumentEncoding(doc) + ", DOCTYPE " + xml.getDTDExternalID(doc));
        }
    }
}
