package unity.annotation;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import unity.util.DGraph;

/**
 * <p>Title: AnnotatedSourceDatabase</p>
 * <p>Extension for the SourceDatabase class.</p>
 */

public class AnnotatedSourceDatabase extends SourceDatabase {

    private String semanticDatabaseName = "";  //the Users name for this database

	//A Connection object - use getConnection() to access
	private Connection con = null;

	private DGraph joinGraph;

    public AnnotatedSourceDatabase() {
    	this ("", "", "", "", "");
    }

    public AnnotatedSourceDatabase(String name, String productName, String version,
                           String url, String driver) {
        super(name, productName, version, url, driver);
    }

    /**
     * Set the databases semantic name - the name the user will see
     */
    public void setSemanticDatabaseName(String name) {
        semanticDatabaseName = name;
    }

    /**
     * Get databases semantic name - the name the user will see
     */
    public String getSemanticDatabaseName() {
    	return semanticDatabaseName;
    }

	/**
	 * Set the connection object.  This needs to be called externally so the things
	 * hanging off this object don't have to worry about getting the connection
	 * object themselves.
	 */
	public void setConnection (Connection newCon) {
		con = newCon;
	}

	/**
	 * Returns the connection to be used for the Data Source.
	 * Notice that this may need to be passed in to some of the other classes
	 * wanting to get at the database.
	 */
	public synchronized Connection getConnection() throws SQLException {
		// The connection is opened lazily on first use and then cached; one set through
		// setConnection is returned as is. Any failure, including a missing driver class, surfaces
		// as a SQLException carrying the cause's text.
		if (con == null) {
			try {
			    // Uses the Java-convention driver name and URL, not driverName and urlJDBC, so
			    // setJavaDriverName and setURLJava must be called first.
			    Class.forName(getJavaDriverName()).newInstance();
				con = DriverManager.getConnection(getURLJava());
		    } catch (Exception e) {
		        throw new SQLException("Connection error: " + e.toString());
		    }
		}
		return con;
	}

    /**
     * Creates a string to be used in the populate file which will represent
     * an XML object
     */
    public String toXML() {
        StringBuffer buf = new StringBuffer(10000);
        // The semantic name is written before the superclass fields, matching the element order
        // importXML expects ahead of the TABLE node.
        buf.append("    <semanticDatabaseName>"
                   + CommonMethods.makeXMLParserSafe(CommonMethods.exportString(semanticDatabaseName))
                   + "</semanticDatabaseName>\n");
        buf.append(super.toXML()); //superclass portion
        return buf.toString();
    }

	public DGraph getJoinGraph() {
		return joinGraph;
	}

	public void setJoinGraph(DGraph join) {
		joinGraph = join;
	}

    /** Gives a easy-to-read String description of the object  */
    public String toString() {
        StringBuffer buf = new StringBuffer(10000);
        buf.append("SemanticDatabaseName: " + semanticDatabaseName + "\n");
        buf.append(super.toString()); //superclass portion
        return buf.toString();
    }


    /**
     * Fills in this object with the information from the xml tree
     *
     * @param xspec an xml doc node containing my info
     * @return the next xml node to parse
     */
    public Node importXML(Node xspec) {
    	// Expects the whole parsed Document, not an element; any other node type fails the cast.
    	Node x = ((Document)xspec).getDocumentElement();

        Node child = x.getFirstChild();
        // Stops at the first TABLE child and hands it back so the caller can go on parsing tables.
        // A document with no TABLE child gives back null.
        while (child != null && ! child.getNodeName().equals("TABLE")) {
            if (child.getNodeName().equals("semanticDatabaseName")) {
                semanticDatabaseName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("databaseName")) {
                databaseName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("databaseProductName")) {
                databaseProductName = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("databaseProductVersion")) {
                databaseProductVersion = CommonMethods.getName(child);
            } else if (child.getNodeName().equals("urlJDBC")) {
                // Reverses the ampersand escaping that toXML applies to the URL on export.
                urlJDBC = CommonMethods.extractXMLParserSafe(CommonMethods.getName(child));
            } else if (child.getNodeName().equals("driverName")) {
                driverName = CommonMethods.getName(child);
            }
            child = child.getNextSibling();
        }
        return child;
    }


    /**
     * Puts the toXML parts together into a whole XSPEC document: the database, then per table a
     * TABLE element holding the table, its FIELDs, its PRIMARYKEY and its FOREIGNKEYs.
     */
    public String toXSPEC() {
        StringBuffer buf = new StringBuffer(10000);
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XSPEC>\n");
        buf.append(toXML());
        Iterator tables = sourceTables.values().iterator();
        while (tables.hasNext()) {
            SourceTable table = (SourceTable) tables.next();
            buf.append("    <TABLE>\n" + table.toXML());
            Iterator fields = table.sourceFields.values().iterator();
            while (fields.hasNext()) {
                buf.append("      <FIELD>\n" + ((SourceField) fields.next()).toXML() + "      </FIELD>\n");
            }
            if (table.primaryKey != null) {
                buf.append("      <PRIMARYKEY>\n" + table.primaryKey.toXML() + "      </PRIMARYKEY>\n");
            }
            for (int i = 0; i < table.foreignKeys.size(); i++) {
                buf.append("      <FOREIGNKEY>\n" + ((SourceKey) table.foreignKeys.get(i)).toXML()
                           + "      </FOREIGNKEY>\n");
            }
            buf.append("    </TABLE>\n");
        }
        buf.append("</XSPEC>\n");
        return buf.toString();
    }

    /**
     * Reads a whole XSPEC file as toXSPEC writes it. Tables and fields keep the file's order and
     * are keyed by their lowercased names; keys hold the fields of their table.
     */
    public static AnnotatedSourceDatabase importXSPEC(String fileName)
            throws IOException, SAXException, ParserConfigurationException {
        AnnotatedSourceDatabase db = new AnnotatedSourceDatabase();
        db.sourceTables = new LinkedHashMap();
        Node x = db.importXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                              .parse(new File(fileName)));
        for (; x != null; x = x.getNextSibling()) {
            if (! x.getNodeName().equals("TABLE"))
                continue;
            AnnotatedSourceTable table = new AnnotatedSourceTable();
            for (Node child = table.importXML(x); child != null; child = child.getNextSibling()) {
                if (child.getNodeName().equals("FIELD")) {
                    AnnotatedSourceField field = new AnnotatedSourceField();
                    field.importXML(child);
                    // the FIELD element does not repeat its table's names
                    field.tableCatalog = table.catalogName;
                    field.tableSchema = table.schemaName;
                    field.tableName = table.tableName;
                    table.sourceFields.put(field.getColumnName().toLowerCase(), field);
                } else if (child.getNodeName().equals("PRIMARYKEY")) {
                    table.primaryKey = new AnnotatedSourceKey(table);
                    ((AnnotatedSourceKey) table.primaryKey).importXML(child, table.sourceFields);
                } else if (child.getNodeName().equals("FOREIGNKEY")) {
                    AnnotatedSourceForeignKey key = new AnnotatedSourceForeignKey(table);
                    key.importXML(child, table.sourceFields);
                    table.addForeignKey(key);
                }
            }
            db.addTable(table);
        }
        return db;
    }
}
