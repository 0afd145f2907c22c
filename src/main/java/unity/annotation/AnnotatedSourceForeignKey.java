package unity.annotation;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * <p>Title: AnnotatedSourceForeignKey</p>
 * <p>Extension for the SourceForeignKey class.</p>
 */

public class AnnotatedSourceForeignKey extends SourceForeignKey {

    //how we view this foreign key
    private int scope;
    private String scopeName = "";

    public AnnotatedSourceForeignKey() {
        // No owning table; key fields can still be added through importXML.
        super(null);
    }

    public AnnotatedSourceForeignKey(SourceTable table) {
        super(table);
    }

    public AnnotatedSourceForeignKey(SourceTable table, ArrayList keyFields,
    ArrayList newKeyNames, String keyName, String toTableName) {

        super(table,keyFields,newKeyNames,keyName,toTableName);
    }

    /** gets the scope of the foreign key */
    public int getScope() {
        return scope;
    }

    /** gets the scope name of the foreign key */
    public String getScopeName() {
        return scopeName;
    }

    /** returns a short string about this foreign key */
    public String toString() {
        return super.toString();
    }


    /** Prints the contents of this object as a XML string */
    public String toXML() {
        StringBuffer buf = new StringBuffer(500);
        // The key type goes first, then scope and scope name, then the superclass data, and
        // importXML accepts these in any order.
        buf.append(super.keyTypeToXML());
        buf.append("        <keyScope>" + scope + "</keyScope>\n");
        // Scope name is escaped, so an ampersand or angle bracket in it reads back the same.
        buf.append("        <keyScopeName>" + CommonMethods.makeXMLParserSafe(CommonMethods.exportString(scopeName))
                   + "</keyScopeName>\n");
        //get superclass data
        buf.append(super.toXML());
        return buf.toString();
    }


    /** Loads the object's data from an XML parsed input file */
    public void importXML(Node x, HashMap sourceFields) {
        Node child = x.getFirstChild();

        while (child != null) {

            if (child.getNodeName().equals("keyName")) {
                keyName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("keyScope")) {
                // Scope has no setter; it is set only here and otherwise stays 0.
                scope = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("keyScopeName")) {
                scopeName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("toTableName")) {
                toTableName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("keyType")) {
                keyType = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("FIELDS")) {
                Node grandChild1 = child.getFirstChild();

                while (grandChild1 != null) {
                    if (grandChild1.getNodeName().equals("fieldName")) {
                        String fieldName = CommonMethods.getName(grandChild1).toLowerCase();
                        // Field names are lowercased before lookup, as the field map is keyed; a
                        // name not in the map adds a null entry to the key.
                        key.add(sourceFields.get(fieldName));
                    }
                    grandChild1 = grandChild1.getNextSibling();
                }
            }
            child = child.getNextSibling();
        }
    }
}
