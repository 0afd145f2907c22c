package unity.annotation;

import java.sql.ResultSetMetaData;

import unity.util.StringFunc;

/**
 * <p>Title: SourceField</p>
 * <p>Description: A column of a source table, as JDBC DatabaseMetaData.getColumns describes it</p>
 */
public class SourceField {

    //the table the column belongs to
    protected String tableCatalog;
    protected String tableSchema;
    protected String tableName;

    //column description
    protected String columnName;
    protected int dataType;             //java.sql.Types code
    protected String dataTypeName;
    protected int columnSize;
    protected int decimalDigits;
    protected int numberPrecisionRadix;
    protected String remarks;
    protected String defaultValue;
    protected int characterOctetLength;
    protected int ordinalPosition;
    protected String isNullable;        //"YES", "NO" or "" if unknown

    //statistics: 0 if unknown
    protected int numDistinctValues;

    /**
     * Creates a column description. The precision is not kept: JDBC gives it as the column size.
     */
    public SourceField(String cat, String schema, String table, String name, int type,
            String typeName, int size, int digits, int precision, int radix, String rem,
            String def, int octetLength, int position, String isNull) {
        tableCatalog = cat;
        tableSchema = schema;
        tableName = table;
        columnName = name;
        dataType = type;
        dataTypeName = typeName;
        columnSize = size;
        decimalDigits = digits;
        numberPrecisionRadix = radix;
        remarks = rem;
        defaultValue = def;
        characterOctetLength = octetLength;
        ordinalPosition = position;
        isNullable = isNull;
    }

    public String getTableCatalog() {
        return tableCatalog;
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The column name as written in SQL: quoted if it is not a plain identifier */
    public String getSQLColumnName() {
        return StringFunc.delimitName(columnName);
    }

    public int getDataType() {
        return dataType;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getNumberPrecisionRadix() {
        return numberPrecisionRadix;
    }

    /** Nullability as a ResultSetMetaData constant */
    public int getNullable() {
        if ("YES".equals(isNullable))
            return ResultSetMetaData.columnNullable;
        if ("NO".equals(isNullable))
            return ResultSetMetaData.columnNoNulls;
        // Anything other than exactly "YES" or "NO" counts as unknown, including null and
        // lowercase "yes".
        return ResultSetMetaData.columnNullableUnknown;
    }

    public int getNumDistinctValues() {
        return numDistinctValues;
    }

    public String toString() {
        return toStringField(9);
    }

    /** Lists the column's description, each line indented by depth+1 spaces */
    public String toStringField(int depth) {
        String sp = StringFunc.spaces(depth);
        // Only name, type, size and nullability are listed here; the other attributes appear only
        // in toXML.
        return sp + " Field Name: " + columnName + "\n"
             + sp + " Type: " + dataTypeName + " (" + dataType + ")\n"
             + sp + " Size: " + columnSize + "\n"
             + sp + " Nullable: " + isNullable + "\n";
    }

    /** The column's part of the FIELD element, with the names AnnotatedSourceField.importXML reads */
    public String toXML() {
        // 1000 is only the starting capacity; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(1000);
        // String attributes go through exportString; int attributes are written as their decimal
        // text.
        buf.append("        <fieldName>" + CommonMethods.exportString(columnName) + "</fieldName>\n");
        buf.append("        <dataType>" + dataType + "</dataType>\n");
        buf.append("        <dataTypeName>" + CommonMethods.exportString(dataTypeName) + "</dataTypeName>\n");
        buf.append("        <fieldSize>" + columnSize + "</fieldSize>\n");
        // JDBC reports a missing DECIMAL_DIGITS or NUM_PREC_RADIX as 0, and that 0 is written as
        // it is.
        buf.append("        <decimalDigits>" + decimalDigits + "</decimalDigits>\n");
        buf.append("        <numberPrecisionRadix>" + numberPrecisionRadix + "</numberPrecisionRadix>\n");
        buf.append("        <remarks>" + CommonMethods.exportString(remarks) + "</remarks>\n");
        buf.append("        <defaultValue>" + CommonMethods.exportString(defaultValue) + "</defaultValue>\n");
        buf.append("        <characterOctetLength>" + characterOctetLength + "</characterOctetLength>\n");
        buf.append("        <ordinalPosition>" + ordinalPosition + "</ordinalPosition>\n");
        buf.append("        <isNullable>" + CommonMethods.exportString(isNullable) + "</isNullable>\n");
        // Written even when it is 0, which here means unknown.
        buf.append("        <numDistinctValues>" + numDistinctValues + "</numDistinctValues>\n");
        return buf.toString();
    }
}
