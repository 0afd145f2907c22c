package unity.annotation;

import java.util.ArrayList;

/**
 * <p>Title: SourceKey</p>
 * <p>Description: A key of a source table: its name, type and list of SourceFields</p>
 */
public class SourceKey {

    //key types
    public static final int PRIMARY_KEY = 1;
    public static final int FOREIGN_KEY = 2;

    protected SourceTable table;     //the table the key belongs to
    protected ArrayList key;         //the SourceFields of the key, in key order
    protected int keyType;
    protected String keyName;

    public SourceKey(SourceTable table) {
        // Type 0 is neither PRIMARY_KEY nor FOREIGN_KEY; the key starts with no fields and no
        // name.
        this(table, new ArrayList(), 0, "");
    }

    public SourceKey(ArrayList newKey, int type, String name) {
        // Builds a key tied to no table.
        this(null, newKey, type, name);
    }

    public SourceKey(SourceTable table, ArrayList newKey, int type, String name) {
        this.table = table;
        // The list is kept as given, not copied, so callers can keep adding fields after the key
        // is built.
        key = newKey;
        keyType = type;
        keyName = name;
    }

    /** gets the fields of the key */
    public ArrayList getFields() {
        // Returns the live list; changing it changes the key.
        return key;
    }

    /** Returns the key name and its column names, e.g. "PK_EMP (ID)" */
    public String toString() {
        StringBuffer buf = new StringBuffer(keyName + " (");
        for (int i = 0; i < key.size(); i++) {
            // Every element must be a SourceField, or the cast throws ClassCastException.
            buf.append((i > 0 ? ", " : "") + ((SourceField) key.get(i)).getColumnName());
        }
        return buf.append(")").toString();
    }

    /** The key type as XML */
    public String keyTypeToXML() {
        return "        <keyType>" + keyType + "</keyType>\n";
    }

    /** The key name and the names of its fields as XML */
    public String toXML() {
        StringBuffer buf = new StringBuffer(500);
        buf.append("        <keyName>" + CommonMethods.exportString(keyName) + "</keyName>\n");
        buf.append("        <FIELDS>\n");
        for (int i = 0; i < key.size(); i++) {
            buf.append("            <fieldName>" + ((SourceField) key.get(i)).getColumnName()
                       + "</fieldName>\n");
        }
        buf.append("        </FIELDS>\n");
        return buf.toString();
    }
}
