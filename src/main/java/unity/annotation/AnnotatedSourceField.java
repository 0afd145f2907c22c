/*
 * Adds a user-facing semantic name to a source field and moves fields to and from XML. toXML
 * writes the semantic name ahead of the superclass XML and fills it in first when it is empty.
 * importXML reads one FIELD element back, child by child. toString gives only the semantic name,
 * while toStringFull and toStringField put it in front of the superclass text.
 */
package unity.annotation;

import org.w3c.dom.Node;

import unity.util.StringFunc;

/**
 * <p>Title: AnnotatedSourceField</p>
 * <p>Extension for the SourceField class.</p>
 */

public class AnnotatedSourceField extends SourceField {

    /**
     * Starts empty; toXML replaces an empty or null value with tableName.columnName, so table
     * "emp" and column "id" give "emp.id", which the field then keeps.
     */
    private String semanticFieldName = "";

    public AnnotatedSourceField() {
    	// Empty strings and zeros give a blank field for importXML to fill in; importXSPEC then
    	// sets the catalog, schema and table names, which the FIELD element does not carry.
    	this("", "", "", "", 0, "", 0, 0, 0, 0, "", "", 0, 0, "");
    }

	/**
	 * Use this one for new SourceFields.
	 */
    public AnnotatedSourceField(final String cat, final String schema,
		final String table, final String name, final int type,
		final String typeName,	final int size, final int digits,
		final int precision, final int numberPrecisionRadix, final String rem,
		final String def, final int octetLength, final int position,
		final String isNull) {

		super (cat, schema, table, name, type, typeName, size, digits, precision,
		numberPrecisionRadix, rem, def, octetLength, position, isNull);

	}

    public void setSemanticFieldName(String name) {
        semanticFieldName = name;
    }

    public String getSemanticFieldName() {
        return semanticFieldName;
    }

    /** Gives back the Columns Name */
    public String getName() {
        // Gives the column name, not the semantic name that toString returns.
        return super.getColumnName();
    }

    /** prints out the semantic field name  */
    public String toString() {
        // Empty until it is set, read from XML, or defaulted by a call to toXML.
        return semanticFieldName;
    }


	/**
	 * Give a fuller string listing
	 */
	public String toStringFull() {
        StringBuffer buf = new StringBuffer(2000);
        buf.append("          Semantic Field Name: " + semanticFieldName + "\n");
        buf.append(super.toString());
        return buf.toString();
	}
	
	
	public String toStringField(int depth) {
        StringBuffer buf = new StringBuffer(2000);
        buf.append(StringFunc.spaces(depth) + " Semantic Field Name: " + semanticFieldName + "\n");
        buf.append(super.toStringField(depth));
        return buf.toString();
	}


    /** Returns the FieldType relationships formatted as XML */
    public String toXML() {
        StringBuffer buf = new StringBuffer(2000);
        //a field without a semantic name gets one from the table and column name
        if (semanticFieldName == null || semanticFieldName.equals(""))
            semanticFieldName = tableName + "." + columnName;
        // Since the default is assigned above, calling toXML changes what toString returns
        // afterwards; escaping ampersands and angle brackets lets the DOM parser read the value
        // back.
        buf.append("        <semanticFieldName>" +
                   CommonMethods.makeXMLParserSafe(CommonMethods.exportString(semanticFieldName)) +
                   "</semanticFieldName>\n");
        buf.append(super.toXML());
        return buf.toString();
    }


    /**
     * Reads relationships from an DOM and fills in and creates an object
     */
    public void importXML(Node x) {

        // Children are matched by element name, and any other node, such as whitespace text, is
        // skipped; an element that is absent leaves the constructor's value in place.
        Node child = x.getFirstChild();
        while (child != null) {

            if (child.getNodeName().equals("semanticFieldName")) {
                semanticFieldName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("fieldName")) {
                // The "fieldName" element fills columnName, the name the table's field map is
                // keyed on in lowercase.
                columnName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("dataType")) {
                // getIntName gives -999 for an element with no text and throws
                // NumberFormatException on non-numeric text.
                dataType = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("dataTypeName")) {
                dataTypeName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("fieldSize")) {
                columnSize = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("decimalDigits")) {
                decimalDigits = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("numberPrecisionRadix")) {
                numberPrecisionRadix = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("remarks")) {
                remarks = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("defaultValue")) {
                defaultValue = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("characterOctetLength")) {
                characterOctetLength = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("ordinalPosition")) {
                ordinalPosition = CommonMethods.getIntName(child);
            } else if (child.getNodeName().equals("isNullable")) {
                isNullable = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("numDistinctValues")) {
                numDistinctValues = CommonMethods.getIntName(child);
            }
            child = child.getNextSibling();
        }
    }
}
