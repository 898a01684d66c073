// Replacement for the XML parser library's class of this name, written from the calls in Xml4J (003_xgen);
// it works on Xerces. The integer codes are this replacement's own:
//   getDeclaredType: 1 CDATA, 2 ID, 3 IDREF, 4 IDREFS, 5 ENTITY, 6 ENTITIES, 7 NMTOKEN, 8 NMTOKENS,
//                    9 NOTATION, 10 enumeration (a name-token group);
//   getDefaultType:  -1 a plain default value, 1 #FIXED, 2 #REQUIRED, 3 #IMPLIED (0, none, is not given).
package com.ibm.xml.parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class AttDef {
    private static final List<String> DECLARED = List.of("CDATA", "ID", "IDREF", "IDREFS", "ENTITY",
            "ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION", "ENUMERATION");
    private static final List<String> DEFAULTS = List.of("#FIXED", "#REQUIRED", "#IMPLIED");
    private final String name;
    private final String type;
    private final String[] tokens;
    private final String defaultType;
    private final String value;

    /** The arguments are those of Xerces's attributeDecl: type "CDATA" ... "ENUMERATION", defaultType null or "#FIXED" ... */
    AttDef(String name, String type, String[] tokens, String defaultType, String value) {
        this.name = name;
        this.type = type;
        this.tokens = tokens;
        this.defaultType = defaultType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The default value: null for #REQUIRED and #IMPLIED. */
    public String getDefaultStringValue() {
        return getDefaultType() > 1 ? null : value;
    }

    public int getDeclaredType() {
        return DECLARED.indexOf(type) + 1;
    }

    public int getDefaultType() {
        return defaultType == null ? -1 : DEFAULTS.indexOf(defaultType) + 1;
    }

    /** The tokens of an enumeration or NOTATION type; null when there are none. */
    public Enumeration elements() {
        return tokens == null ? null : Collections.enumeration(Arrays.asList(tokens));
    }
}
