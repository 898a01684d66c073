// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces.
package com.ibm.xml.parser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Stderr {
    public static URL file2URL(String fileName) throws MalformedURLException {
        return new File(fileName).getAbsoluteFile().toURI().toURL();
    }
}
