// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. Parser is the Xerces DOM builder: besides the DOM it records the XML declaration,
// the content models, attribute lists and entity values that Xerces reports, in its own document, DTD and
// EntityDecl nodes. The document parsers (com.ibm.xml.parsers) are built on it.
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Vector;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLString;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Parser extends DOMParser {
    /** The Xerces document this parser builds; Xerces makes it by its class name. */
    public static class Doc extends DocumentImpl implements Child {
        String version, encoding, standalone;

        @Override
        public DocumentType createDocumentType(String name, String pubid, String sysid) {
            return new DTD(this, name, pubid, sysid);
        }

        @Override
        public Entity createEntity(String name) {
            return new EntityDecl(this, name);
        }

        @Override
        public Element createElementNS(String uri, String qname, String localName) {
            return new TXElement(this, uri, qname, localName);
        }
    }

    /** An element of a parsed document, which prints itself too. */
    static class TXElement extends ElementNSImpl implements Child {
        TXElement(CoreDocumentImpl doc, String uri, String qname, String localName) {
            super(doc, uri, qname, localName);
        }
    }

    /** A group of a content model being read: the items so far joined by sep, and the last item. */
    private static class Group {
        CMNode left, last;
        int sep;

        CMNode node() {
            return left == null ? last : new CM2op(sep, left, last);
        }
    }

    private final Deque<Group> groups = new ArrayDeque<>();
    private CMNode model;
    private String sysid;

    /** name, the source's name, is not used. */
    public Parser(String name) {
        fConfiguration.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        fConfiguration.setProperty("http://apache.org/xml/properties/dom/document-class-name", Doc.class.getName());
    }

    /** Opens sysid (a URL) and keeps it as the system ID for readDTDStream. */
    public InputStream getInputStream(String name, String pubid, String sysid) throws IOException {
        this.sysid = sysid;
        return new URL(sysid).openStream();
    }

    /** Reads a DTD alone, as the external subset of a one-line document. */
    public DTD readDTDStream(InputStream in) throws IOException {
        InputSource[] dtd = {new InputSource(in)};
        dtd[0].setSystemId(sysid);
        setEntityResolver((p, s) -> { InputSource r = dtd[0]; dtd[0] = null; return r; });
        try {
            parse(new InputSource(new StringReader("<!DOCTYPE _ SYSTEM \"" + sysid + "\"><_/>")));
        } catch (SAXException e) {
            throw new IOException(e);
        }
        return (DTD) getDocument().getDoctype();
    }

    /** The document parsed last, as a TXDocument. */
    @Override
    public Document getDocument() {
        Document d = super.getDocument();
        return d instanceof Doc ? new TXDocument((Doc) d) : d;
    }

    private DTD dtd() {
        return fDocumentType instanceof DTD ? (DTD) fDocumentType : null;
    }

    private void declare(Object decl) {
        if (!fInDTDExternalSubset) dtd().internal.add(decl);
    }

    private void add(CMNode n) {
        Group g = groups.peek();
        if (g.last != null) g.left = g.node();
        g.last = n;
    }

    @Override
    public void xmlDecl(String version, String encoding, String standalone, Augmentations a) {
        super.xmlDecl(version, encoding, standalone, a);
        Doc d = (Doc) fDocumentImpl;
        d.version = version;
        d.encoding = encoding;
        d.standalone = standalone;
    }

    @Override
    public void internalEntityDecl(String name, XMLString text, XMLString raw, Augmentations a) {
        super.internalEntityDecl(name, text, raw, a);
        EntityDecl e = dtd() == null ? null : (EntityDecl) fDocumentType.getEntities().getNamedItem(name);
        if (e != null && e.value == null) { // not a parameter entity, nor declared before
            e.value = text.toString();
            declare(e);
        }
    }

    @Override
    public void elementDecl(String name, String contentModel, Augmentations a) {
        super.elementDecl(name, contentModel, a);
        if (dtd() == null) return;
        ElementDecl decl = new ElementDecl(name, new ContentModel(contentModel, model));
        dtd().elements.put(name, decl);
        declare(decl);
    }

    @Override
    public void attributeDecl(String element, String name, String type, String[] tokens, String defaultType,
            XMLString value, XMLString raw, Augmentations a) {
        super.attributeDecl(element, name, type, tokens, defaultType, value, raw, a);
        if (dtd() == null) return;
        AttDef def = new AttDef(name, type, tokens, defaultType, value == null ? null : value.toString());
        dtd().attributes.computeIfAbsent(element, k -> new Vector<>()).add(def);
        declare(def);
    }

    @Override
    public void startContentModel(String name, Augmentations a) {
        super.startContentModel(name, a);
        groups.clear();
        groups.push(new Group());
    }

    @Override
    public void startGroup(Augmentations a) {
        super.startGroup(a);
        groups.push(new Group());
    }

    @Override
    public void pcdata(Augmentations a) {
        super.pcdata(a);
        add(new CMLeaf("#PCDATA"));
    }

    @Override
    public void element(String name, Augmentations a) {
        super.element(name, a);
        add(new CMLeaf(name));
    }

    @Override
    public void separator(short sep, Augmentations a) {
        super.separator(sep, a);
        groups.peek().sep = sep == SEPARATOR_CHOICE ? '|' : ',';
    }

    @Override
    public void occurrence(short occ, Augmentations a) {
        super.occurrence(occ, a);
        Group g = groups.peek();
        g.last = new CM1op(occ == OCCURS_ZERO_OR_ONE ? '?' : occ == OCCURS_ONE_OR_MORE ? '+' : '*', g.last);
    }

    @Override
    public void endGroup(Augmentations a) {
        super.endGroup(a);
        add(groups.pop().node());
    }

    @Override
    public void endContentModel(Augmentations a) {
        super.endContentModel(a);
        model = groups.pop().node();
    }
}
