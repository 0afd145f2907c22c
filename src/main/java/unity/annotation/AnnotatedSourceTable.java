package unity.annotation;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * <p>Title: AnnotatedSourceTable</p>
 * <p>Extension for the SourceTable class.</p>
 */

public class AnnotatedSourceTable extends SourceTable {

    private String semanticTableName;  //users semantic name
    private ArrayList referenceKeys = new ArrayList();  //reference keys

    public AnnotatedSourceTable() {
        // Starts empty rather than null so toXML never writes "null".
        semanticTableName = "";
    }

    /**
     * Creates a table with the given names, fields and primary key
     * @param tblName table name
     * @param fields hashmap of all table's fields
     */
    public AnnotatedSourceTable(String catName, String schName,
            String tblName, String comment, HashMap fields, SourceKey pkey) {

        super(catName, schName, tblName, comment, fields, pkey);
        semanticTableName = "";
    }

    /**  Gets the semantic table name for a table */
    public String getSemanticTableName() {
        return semanticTableName;
    }

    /* sets the semantic table name for a table */
    public void setSemanticTableName(String name) {
        semanticTableName = name;
    }

    /** return a list of reference keys */
    public ArrayList getReferenceKeys() {
        // Returns the live list; changes by the caller affect this table.
        return referenceKeys;
    }

    /** sets the reference keys for a table */
    public void setReferenceKeys(ArrayList refs) {
        referenceKeys = refs;
    }

    /** adds reference key */
    public void addReferenceKey(AnnotatedSourceKey sourceKey) {
        referenceKeys.add(sourceKey);
    }


    /**
     * Returns the table name
     */
    public String toString() {
        return tableName;
    }


    /**  Returns the table formatted as XML */
    public String toXML() {
        StringBuffer buf = new StringBuffer(5000);
        // The semantic name is written escaped ahead of the superclass XML.
        buf.append("        <semanticTableName>"+
                   CommonMethods.makeXMLParserSafe(CommonMethods.exportString(semanticTableName))+
                   "</semanticTableName>\n");
        buf.append(super.toXML());
        return buf.toString();
    }


    /**
     * Reads table from a DOM and creates an object
     * @param x node representing table object
     * @return next node in stream to parse
     */
    public Node importXML(Node x) {
        Node child = x.getFirstChild();

        // Reads header elements until the first FIELD node and returns it so the caller parses the
        // fields; without a FIELD child this ends in a NullPointerException.
        while (! child.getNodeName().equals("FIELD")) {
            if (child.getNodeName().equals("semanticTableName")) {
                semanticTableName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("tableName")) {
                tableName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("schemaName")) {
                schemaName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("catalogName")) {
                catalogName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("numTuples")) {
            	// A numTuples element with no text sets -999.
            	numTuples = CommonMethods.getIntName(child);
            }
            child = child.getNextSibling();
        }
        return child;
    }
}
