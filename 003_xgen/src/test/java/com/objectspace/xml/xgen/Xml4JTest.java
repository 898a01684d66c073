/*
 * Writes a book DTD to a temporary file before each test and refers to it by file URI, so DOCTYPEs
 * can load its declarations and the publisher entity. documents checks the XML declaration,
 * external ID, internal subset and printed output of parsed documents. The malformed-document test
 * captures System.err. dtd checks the content-model trees and attribute declarations Xml4J builds,
 * and backReference checks escaping.
 */
package com.objectspace.xml.xgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/** What Xml4J does: documents, DTDs and backReference. */
public class Xml4JTest {
    /**
     * book covers sequence, +, * over a choice and ?, and its ATTLIST has an ID, an enumeration
     * and a #FIXED value. The entity publisher is used by the document in documents.
     */
    private static final String DTD = String.join("\n",
            "<!ELEMENT book (title, chapter+, (appendix|index)*, note?)>",
            "<!ATTLIST book id ID #REQUIRED colour (red|green) 'red' lang CDATA #FIXED 'en'>",
            "<!ELEMENT title (#PCDATA)>",
            "<!ELEMENT chapter (#PCDATA|em)*>",
            "<!ELEMENT em (#PCDATA)>",
            "<!ELEMENT appendix ANY>",
            "<!ELEMENT index EMPTY>",
            "<!ELEMENT note (em)>",
            "<!ENTITY publisher 'ACME'>");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Xml4J xml = new Xml4J();
    private File dtd;
    private String url;

    @Before
    public void writeDtd() throws IOException {
        dtd = tmp.newFile("book.dtd");
        Files.writeString(dtd.toPath(), DTD);
        // A file URI so the DTD can be named as the system literal in a DOCTYPE.
        url = dtd.toURI().toString();
    }

    private Document parse(String text) throws IOException {
        return xml.getParserDocument(new StringReader(text));
    }

    @Test
    public void documents() throws IOException {
        // Single-quoted PUBLIC and system literals; &publisher; can only come from the external
        // DTD.
        Document doc = parse("<?xml version='1.0' encoding='UTF-8' standalone='no'?>\n"
                + "<!DOCTYPE book PUBLIC '-//Test//DTD Book//EN' '" + url + "' [\n"
                + "<!ENTITY edition 'second'>\n<!ATTLIST title lang CDATA #IMPLIED>]>\n"
                + "<book id='b1'><title>T</title><chapter>&edition; by &publisher;</chapter></book>");
        assertEquals("1.0 UTF-8 no", xml.getDocumentXmlVersion(doc) + " " + xml.getDocumentEncoding(doc)
                + " " + xml.getDocumentStandalone(doc));
        // The external ID is given back with double quotes, although the source used single ones.
        assertEquals("PUBLIC \"-//Test//DTD Book//EN\" \"" + url + "\"", xml.getDTDExternalID(doc));
        assertEquals("-//Test//DTD Book//EN", xml.getDTDExternalIDLiteral(doc));
        // The two internal declarations come back in source order: the entity, then the attribute
        // list.
        List<?> internal = Collections.list(xml.getDTDInternalElements(doc));
        assertEquals(2, internal.size());
        assertEquals("second", xml.getEntityDeclValue((Node) internal.get(0)));
        // getAttributeDecl takes an internal-subset ATTLIST entry as well.
        assertEquals("lang", xml.getAttributeDecl(internal.get(1)).getName());
        StringWriter out = new StringWriter();
        xml.print(doc, out);
        // Output drops standalone, writes attributes with double quotes and keeps entity
        // references unexpanded; the internal subset keeps its single quotes.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE book PUBLIC \"-//Test//DTD Book//EN\" \"" + url + "\" [<!ENTITY edition 'second'>\n"
                + "<!ATTLIST title lang CDATA #IMPLIED>\n]>\n"
                + "<book id=\"b1\"><title>T</title><chapter>&edition; by &publisher;</chapter></book>", out.toString());
        xml.print(doc, null);
        out = new StringWriter();
        // title is the first child of book.
        xml.print(doc.getDocumentElement().getFirstChild(), out);
        assertEquals("<title>T</title>", out.toString());
        out = new StringWriter();
        xml.print(doc.getDoctype(), out);
        assertEquals("<!DOCTYPE book PUBLIC \"-//Test//DTD Book//EN\" \"" + url + "\" [<!ENTITY edition 'second'>\n"
                + "<!ATTLIST title lang CDATA #IMPLIED>\n]>", out.toString());
        out = new StringWriter();
        xml.print((Node) internal.get(0), out);
        // A lone entity declaration prints with double quotes, unlike inside the DOCTYPE above.
        assertEquals("<!ENTITY edition \"second\">", out.toString());

        Document system = parse("<!DOCTYPE book SYSTEM '" + url + "'><book id='b'><title/><chapter/></book>");
        assertEquals("SYSTEM \"" + url + "\"", xml.getDTDExternalID(system));
        assertEquals(url, xml.getDTDExternalIDLiteral(system));

        // Without a DOCTYPE, all three DTD getters give null.
        Document none = parse("<book/>");
        assertNull(xml.getDTDExternalID(none));
        assertNull(xml.getDTDExternalIDLiteral(none));
        assertNull(xml.getDTDInternalElements(none));
    }

    @Test
    public void malformedDocumentPrintsTheErrorAndGivesNull() throws IOException {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // The parser reports to System.err, so it is captured here and restored in finally for the
        // tests that follow.
        System.setErr(new PrintStream(err, true));
        try {
            // title is never closed, so the document is not well-formed.
            assertNull(parse("<book><title></book>"));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString(), err.toString().contains("SAXParseException"));
    }

    @Test
    public void dtd() throws IOException {
        // Unlike the DOCTYPEs, which use a URI, this reads the DTD from a file path.
        DocumentType type = xml.getParserDocumentType(dtd.getPath());
        List<String> models = new ArrayList<>();
        for (Object name : Collections.list(xml.getDocumentTypeElementNames(type))) {
            models.add(name + ": " + xml.createDTDNode(type, (String) name, null));
        }
        // Names come in declaration order. The four-item group nests left as And(And(And(...))),
        // the mixed content becomes Many(Or(PCData, ElementRef(em))), and the one-item group (em)
        // is a bare ElementRef.
        assertEquals(List.of(
                "book: And(And(And(ElementRef(title), OneOrMore(ElementRef(chapter))), "
                        + "Many(Or(ElementRef(appendix), ElementRef(index)))), Optional(ElementRef(note)))",
                "title: PCData",
                "chapter: Many(Or(PCData, ElementRef(em)))",
                "em: PCData",
                "appendix: Any",
                "index: Empty",
                "note: ElementRef(em)"), models);
        List<String> atts = new ArrayList<>();
        for (Object def : Collections.list(xml.getAttributeDeclarations(type, "book"))) {
            AttributeDecl a = xml.getAttributeDecl(def);
            // The value is null for #REQUIRED, and tokens are present only for the enumeration.
            atts.add(a.getName() + " " + a.getDeclaredValueType() + "/" + a.getDefaultValueType() + " "
                    + a.getValue() + " " + a.getTokens());
        }
        // declared types: 1 CDATA, 2 ID, 10 enumeration; default types: -1 plain, 1 #FIXED, 2 #REQUIRED
        assertEquals(List.of("id 2/2 null null", "colour 10/-1 red [red, green]", "lang 1/1 en null"), atts);
    }

    @Test
    public void backReference() {
        // The characters <, >, & and " become entity references, and the non-ASCII é is left as it
        // is.
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; é", xml.backReference("a <b> & \"c\" é"));
    }
}
