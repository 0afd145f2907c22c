package unity.annotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import unity.util.StringFunc;

/**
 * <p>Title: SourceTable</p>
 * <p>Description: A table of a source database with its fields and keys</p>
 */
public class SourceTable {

    protected String catalogName;
    protected String schemaName;
    protected String tableName;
    protected String comment;

    //the table's SourceFields, keyed by lowercased column name
    protected HashMap sourceFields;
    protected SourceKey primaryKey;          //null if the table has none
    /**
     * Set at declaration, so each constructor starts the table with an empty list.
     */
    protected ArrayList foreignKeys = new ArrayList();

    //statistics: 0 if unknown
    protected int numTuples;

    public SourceTable() {
        // The LinkedHashMap keeps fields in the order they are added.
        this("", "", "", "", new LinkedHashMap(), null);
    }

    public SourceTable(String catName, String schName, String tblName, String comment,
                       HashMap fields, SourceKey pkey) {
        catalogName = catName;
        schemaName = schName;
        tableName = tblName;
        this.comment = comment;
        // Kept as given; getField-style look-ups only work if the caller keyed it by lowercased
        // column name.
        sourceFields = fields;
        primaryKey = pkey;
    }

    public String getTableName() {
        return tableName;
    }

    /** The table name as written in SQL, after its schema if it has one, e.g. PUBLIC.EMP */
    public String getSQLTableNameWithSchema() {
        // A null or empty schema gives the bare name, e.g. EMP instead of PUBLIC.EMP.
        if (schemaName == null || schemaName.equals(""))
            return StringFunc.delimitName(tableName);
        return StringFunc.delimitName(schemaName) + "." + StringFunc.delimitName(tableName);
    }

    /** The fields, keyed by lowercased column name */
    public HashMap getSourceFields() {
        return sourceFields;
    }

    public SourceKey getPrimaryKey() {
        return primaryKey;
    }

    /** True if the given SourceFields are exactly the fields of the primary key */
    public boolean isPrimaryKey(ArrayList fields) {
        // Order does not matter: [B, A] matches key (A, B). The size check rejects extra fields,
        // and containsAll rejects [A, A] against (A, B).
        return primaryKey != null && fields.size() == primaryKey.getFields().size()
               && fields.containsAll(primaryKey.getFields());
    }

    /** Returns the live list of foreign keys */
    public ArrayList getForeignKeys() {
        return foreignKeys;
    }

    public void addForeignKey(SourceForeignKey key) {
        foreignKeys.add(key);
    }

    /** The table's own part of the TABLE element; fields and keys follow it */
    public String toXML() {
        // Fields, keys and the comment are not written here.
        StringBuffer buf = new StringBuffer(500);
        buf.append("        <tableName>" + CommonMethods.exportString(tableName) + "</tableName>\n");
        buf.append("        <schemaName>" + CommonMethods.exportString(schemaName) + "</schemaName>\n");
        buf.append("        <catalogName>" + CommonMethods.exportString(catalogName) + "</catalogName>\n");
        buf.append("        <numTuples>" + numTuples + "</numTuples>\n");
        return buf.toString();
    }
}
