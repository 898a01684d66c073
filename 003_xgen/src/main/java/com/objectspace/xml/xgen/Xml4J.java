/*
 * Adapts the XML for Java parser library to the generator's parser interfaces. It parses documents
 * and DTDs, reads document and DTD properties, and turns DTD content models into trees of core
 * DTDNode objects. Most methods cast the DOM Document, DocumentType or Node they receive to the
 * library's own classes (TXDocument, DTD, EntityDecl, AttDef, Child), so their inputs must come
 * from this library, for example from getParserDocument or getParserDocumentType. No state is kept
 * between calls.
 */
package com.objectspace.xml.xgen;

import com.ibm.xml.parser.AttDef;
import com.ibm.xml.parser.CM1op;
import com.ibm.xml.parser.CM2op;
import com.ibm.xml.parser.CMLeaf;
import com.ibm.xml.parser.CMNode;
import com.ibm.xml.parser.Child;
import com.ibm.xml.parser.ContentModel;
import com.ibm.xml.parser.DTD;
import com.ibm.xml.parser.ElementDecl;
import com.ibm.xml.parser.EntityDecl;
import com.ibm.xml.parser.ExternalID;
import com.ibm.xml.parser.Parser;
import com.ibm.xml.parser.Stderr;
import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parser.Util;
import com.ibm.xml.parsers.TXDOMParser;
import com.objectspace.xml.IRuntimeXmlParser;
import com.objectspace.xml.core.And;
import com.objectspace.xml.core.Any;
import com.objectspace.xml.core.DTDNode;
import com.objectspace.xml.core.ElementRef;
import com.objectspace.xml.core.Empty;
import com.objectspace.xml.core.Many;
import com.objectspace.xml.core.OneOrMore;
import com.objectspace.xml.core.Optional;
import com.objectspace.xml.core.Or;
import com.objectspace.xml.core.PCData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Xml4J implements IRuntimeXmlParser, IXmlParser
{
	public String backReference(String historyString)
	{
		return(Util.backReference(historyString, null));
	}

	/**
	 * Recursively maps one content-model node to a DTDNode. The ds text is checked only on the
	 * outermost call, because recursive calls pass null, so ANY and EMPTY are recognized only for
	 * a whole declaration. Returns null for an unknown unary operator or for a node of no
	 * recognized kind.
	 */
	DTDNode createDTDNode(CMNode ref, String ds, Xgen app)
	{
		// To process the content model ref, check whether it is a leaf,
		// a CM1op or a CM2op, then switch to the appropriate case.
		DTDNode result = null;  // impossible default
		// Calling equals on the constant keeps a null ds from throwing, which the recursive calls
		// rely on.
		if("ANY".equals(ds))
		{
			result = new Any();
			return(result);
		}
		if("EMPTY".equals(ds))
		{
			result = new Empty();
			return(result);
		}
		if(ref instanceof CMLeaf) // it's a leaf
		{
			CMLeaf aCMContentLeaf = (CMLeaf)ref;
			String elementName = aCMContentLeaf.getName();
			// A #PCDATA leaf becomes PCData, and every other leaf name becomes a reference to the
			// element of that name.
			if(elementName.equals("#PCDATA"))
			{
				result = new PCData();
				return(result);
			}
			result = new ElementRef(elementName);
			return(result);
		}
		// Now we know we have an operator of some sort
		if(ref instanceof CM1op) // Optional, one or more, or many
		{
			CM1op unaryOp = (CM1op)ref;
			// Get the content of the unaryOp so it can be wrapped by the associated class
			DTDNode content = createDTDNode(unaryOp.getNode(), null, app);
			// The operator code is compared as a character. For example, the model (a)? gives '?',
			// which produces Optional wrapping ElementRef("a").
			switch((char)unaryOp.getType())
			{
				case '?':
					result = new Optional(content);
					break;
				case '+':
					result = new OneOrMore(content);
					break;
				case '*':
					result = new Many(content);
					break;
				default:
					result = null;
					break;
			}
			return(result);
		}
		if(ref instanceof CM2op) // a sequence or a choice of two nodes
		{
			Vector args = new Vector();
			CM2op binaryOp = (CM2op) ref;
			int type =binaryOp.getType();
			DTDNode[] conditions = new DTDNode[2];
			// Each CM2op has exactly a left and a right child, so every And or Or built here holds
			// two conditions, and a longer list becomes nested two-condition nodes.
			conditions[0] = createDTDNode(binaryOp.getLeft(), null, app);
			conditions[1] = createDTDNode(binaryOp.getRight(), null, app);
			// Now we have to build either an "and" or an "or".
			switch((char)type)
			{
				case ',': // an "and"
					result = new And(conditions);
					break;
				case '|': // an "or"
					result = new Or(conditions);
					break;
				default: // gotta be an "or"
					result = new Or(conditions);
					break;
			}
			return(result);
		}
		return(null);
	}

	public DTDNode createDTDNode(DocumentType dtd, String elementName, Xgen app)
	{
		// The content model's text is passed as ds so that ANY and EMPTY declarations are caught
		// before the node tree is walked.
		ContentModel cm = ((DTD)dtd).getContentModel(((DTD)dtd).getElementDeclaration(elementName).getName());
		return(createDTDNode(cm.getContentModelNode(), cm.toString(), app));
	}

	public AttributeDecl getAttributeDecl(Object obj)
	{
		AttributeDecl ad = new AttributeDecl();
		AttDef source = (AttDef) obj;
		ad.setName(source.getName());
		ad.setValue(source.getDefaultStringValue());
		ad.setDeclaredValueType(source.getDeclaredType());
		ad.setDefaultValueType(source.getDefaultType());
		// Tokens are set only when the definition lists them; otherwise the declaration's tokens
		// stay unset.
		if(source.elements() != null)  // Then there're also tokens (like 'red green yellow' or something).
		{
			Vector v = new Vector();
			ad.setTokens(v);
			for(Enumeration e = source.elements(); e.hasMoreElements(); )
				v.addElement(e.nextElement());
		}
	    return(ad);
	}

	public Enumeration getAttributeDeclarations(DocumentType dtd, String elementName)
	{
		return(((DTD)dtd).getAttributeDeclarations(elementName));
	}

	public String getDocumentEncoding(Document docDoc)
	{
		return(((TXDocument)docDoc).getEncoding());
	}

	public String getDocumentStandalone(Document docDoc)
	{
		return(((TXDocument)docDoc).getStandalone());
	}

	public Enumeration getDocumentTypeElementNames(DocumentType xgenDocTypeDeclaration)
	{
		Vector stuff = new Vector();
		Enumeration elements = ((DTD)xgenDocTypeDeclaration).getElementDeclarations();
		// Copies out just the names, so the caller gets an enumeration of strings rather than
		// ElementDecl objects.
		for(Enumeration e = elements; e.hasMoreElements();)
		{
			stuff.addElement(((ElementDecl)e.nextElement()).getName());
		}
		elements = null; // Clear the reference
		return(stuff.elements());
	}

	public String getDocumentXmlVersion(Document docDoc)
	{
		return(((TXDocument)docDoc).getVersion());
	}

	public String getDTDExternalID(Document docDoc)
	{
		// Returns null when the document has no doctype or the doctype has no external ID;
		// otherwise returns the ID's string form.
		DTD dtd = (DTD) ((TXDocument)docDoc).getDoctype();
		if(null == dtd)
		{
			return(null);
		}
		ExternalID eid = dtd.getExternalID();
		if(null == eid)
		{
			return(null);
		}
		String externalDTD = eid.toString();
		eid = null;
		return(externalDTD);
	}

	public String getDTDExternalIDLiteral(Document docDoc)
	{
		return(getDTDExternalIDLiteral(docDoc.getDoctype()));
	}
	
	
	public String getDTDExternalIDLiteral(DocumentType docDocType)
	{
	    // A missing doctype yields null instead of a failed cast.
	    if (null == docDocType)
	    {
	        return(null);
	    }
	    String externalLiteral = null;
		ExternalID eid = ((DTD)docDocType).getExternalID();
		if(null == eid)
		{
			return(null);
		}
		// For a PUBLIC identifier only the public literal is returned, even if a system literal is
		// also present.
		if(eid.isPublic() == true)
		{
			externalLiteral = eid.getPubidLiteral();
		}
		else // SYSTEM
		{
			externalLiteral = eid.getSystemLiteral();
		}
		return(externalLiteral);
	}
	
	public Enumeration getDTDInternalElements(Document docDoc)
	{
	    return(getDTDInternalElements(docDoc.getDoctype()));
	}

	public Enumeration getDTDInternalElements(DocumentType docDocType)
	{
	    if (null == docDocType)
	    {
	        return(null);
	    }
		return(((DTD)docDocType).internalElements());
	}
	
	
	public String getEntityDeclValue(Node entityDeclaration)
	{
		return(((EntityDecl) entityDeclaration).getValue());
	}
	public Document getParserDocument(Reader r)
		throws IOException
	{
		// SAX parse errors are printed and turned into a null result, while an IOException is
		// passed on to the caller.
		TXDOMParser parser = new TXDOMParser();
		try
		{
			parser.parse(new InputSource(r));
			return(parser.getDocument());
		}
		catch(SAXException se)
		{
			se.printStackTrace();
			return(null);
		}
	}
	public DocumentType getParserDocumentType(String fileName)
			throws IOException
	{
		Parser parser = new Parser(fileName);
		// The named file is opened with its URL form as the third argument and read as a DTD
		// stream rather than as a full document.
		InputStream is = parser.getInputStream(fileName, null, Stderr.file2URL(fileName).toString());
		return(parser.readDTDStream(is));
	}
	public void print(Node node, Writer w)
          throws IOException
	{
	    // A null writer makes printing a no-op; otherwise the node must be the library's Child
	    // type for the cast to succeed.
	    if (null == w)
	    {
	        return;
	    }
		else
		{
		    ((Child)node).print(w);
		}
	}
}
