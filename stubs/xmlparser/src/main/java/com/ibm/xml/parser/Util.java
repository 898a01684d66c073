// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces.
package com.ibm.xml.parser;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class Util {
    /**
     * The text made safe as XML: &lt; &gt; &amp; &quot; for the markup characters, and &#N; for the characters
     * the encoding cannot hold (a null encoding holds all).
     */
    public static String backReference(String s, String encoding) {
        CharsetEncoder enc = encoding == null ? null : Charset.forName(encoding).newEncoder();
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(enc == null || enc.canEncode(c) ? String.valueOf(c) : "&#" + (int) c + ";");
            }
        }
        return sb.toString();
    }
}
