package unity.annotation;

import java.util.ArrayList;

/**
 * <p>Title: SourceForeignKey</p>
 * <p>Description: A foreign key: fields of this table that refer to another table</p>
 */
public class SourceForeignKey extends SourceKey {

    protected String toTableName;    //the table referred to
    protected ArrayList toFieldNames; //names of the columns referred to, in key order

    public SourceForeignKey(SourceTable table) {
        // An empty key: no fields, no referred column names, and empty key and target names.
        this(table, new ArrayList(), new ArrayList(), "", "");
    }

    public SourceForeignKey(SourceTable table, ArrayList keyFields, ArrayList newKeyNames,
                            String keyName, String toTableName) {
        super(table, keyFields, FOREIGN_KEY, keyName);
        this.toTableName = toTableName;
        // The list is kept as given, not copied, so columns the caller adds later show up in this
        // key.
        toFieldNames = newKeyNames;
    }

    /** e.g. "FK_EMP_DEPT (DEPT_ID) -> DEPT" */
    public String toString() {
        return super.toString() + " -> " + toTableName;
    }

    /** The key name, fields and referred table as XML */
    public String toXML() {
        return super.toXML() + "        <toTableName>" + CommonMethods.exportString(toTableName)
               + "</toTableName>\n";
    }
}
