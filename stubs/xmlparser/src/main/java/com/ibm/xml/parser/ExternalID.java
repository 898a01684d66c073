// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces.
package com.ibm.xml.parser;

public class ExternalID {
    private final String pubid;
    private final String sysid;

    ExternalID(String pubid, String sysid) {
        this.pubid = pubid;
        this.sysid = sysid;
    }

    public boolean isPublic() {
        return pubid != null;
    }

    public String getPubidLiteral() {
        return pubid;
    }

    public String getSystemLiteral() {
        return sysid;
    }

    /** The DOCTYPE form: SYSTEM "s" or PUBLIC "p" "s". */
    @Override
    public String toString() {
        return (isPublic() ? "PUBLIC \"" + pubid + "\" " : "SYSTEM ") + "\"" + sysid + "\"";
    }
}
