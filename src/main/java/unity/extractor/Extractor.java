package unity.extractor;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.tree.DefaultMutableTreeNode;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceKey;

/**
 * Extracts a source's schema into an XSPEC file and shows it in ExtractorGUI.
 * Usage: Extractor &lt;JDBC URL&gt; &lt;JDBC driver class&gt; &lt;XSPEC file&gt;
 */
public class Extractor {

    public static void main(String[] args) throws Exception {
        AnnotatedSourceDatabase db = extract(args[0], args[1]);
        File xspec = new File(args[2]);
        // The XSPEC is created or overwritten as UTF-8 before the GUI opens.
        Files.writeString(xspec.toPath(), db.toXSPEC());

        // ExtractorGUI takes every node that is not a table for a field, so the root shows the
        // database as a table node under its name.
        AnnotatedSourceTable dbNode = new AnnotatedSourceTable("", "", db.getDatabaseName(), "",
                new HashMap(), null);
        // The root shows the semantic name, which starts as the catalog name.
        dbNode.setSemanticTableName(db.getSemanticDatabaseName());
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(dbNode);
        Iterator tables = db.getSourceTables().values().iterator();
        while (tables.hasNext()) {
            AnnotatedSourceTable table = (AnnotatedSourceTable) tables.next();
            DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(table);
            // Fields appear in the order extract stored them.
            Iterator fields = table.getSourceFields().values().iterator();
            while (fields.hasNext()) {
                tableNode.add(new DefaultMutableTreeNode(fields.next()));
            }
            top.add(tableNode);
        }
        ExtractorGUI gui = new ExtractorGUI();
        gui.setTree(top);
        gui.showIt(xspec);
    }

    /**
     * Reads the tables, columns, primary and foreign keys of a source from its JDBC metadata.
     * Tables and fields keep the metadata's order; semantic names start as the real names.
     */
    public static AnnotatedSourceDatabase extract(String url, String driver) throws Exception {
        Class.forName(driver);
        // The connection stays open: db keeps it through setConnection below.
        Connection con = DriverManager.getConnection(url);
        DatabaseMetaData md = con.getMetaData();
        AnnotatedSourceDatabase db = new AnnotatedSourceDatabase(con.getCatalog(),
                md.getDatabaseProductName(), md.getDatabaseProductVersion(), url, driver);
        db.setSemanticDatabaseName(con.getCatalog());
        // A LinkedHashMap keeps tables in the order the metadata lists them.
        db.setSourceTables(new LinkedHashMap());

        // the tables of the connection's own catalog and schema, not the system ones
        ResultSet tables = md.getTables(con.getCatalog(), con.getSchema(), "%",
                new String[] {"TABLE"});
        while (tables.next()) {
            String cat = tables.getString("TABLE_CAT");
            String sch = tables.getString("TABLE_SCHEM");
            String name = tables.getString("TABLE_NAME");

            // Keys are lowercased but the field keeps the original case; two columns differing
            // only in case share a key, and the later one replaces the earlier.
            HashMap fields = new LinkedHashMap();
            ResultSet rs = md.getColumns(cat, sch, name, "%");
            while (rs.next()) {
                // COLUMN_SIZE is given as both size and precision. getInt returns 0 for a SQL
                // NULL, so a missing DECIMAL_DIGITS becomes 0.
                fields.put(rs.getString("COLUMN_NAME").toLowerCase(), new AnnotatedSourceField(cat,
                        sch, name, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                        rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                        rs.getInt("DECIMAL_DIGITS"), rs.getInt("COLUMN_SIZE"),
                        rs.getInt("NUM_PREC_RADIX"), rs.getString("REMARKS"),
                        rs.getString("COLUMN_DEF"), rs.getInt("CHAR_OCTET_LENGTH"),
                        rs.getInt("ORDINAL_POSITION"), rs.getString("IS_NULLABLE")));
            }

            ArrayList pk = new ArrayList();
            String pkName = "";
            rs = md.getPrimaryKeys(cat, sch, name);
            while (rs.next()) {
                // Each row names one column of the same key, so the last PK_NAME read stands for
                // all of them.
                pk.add(fields.get(rs.getString("COLUMN_NAME").toLowerCase()));
                pkName = rs.getString("PK_NAME");
            }
            AnnotatedSourceTable table = new AnnotatedSourceTable(cat, sch, name,
                    tables.getString("REMARKS"), fields,
                    pk.isEmpty() ? null : new AnnotatedSourceKey(pk, SourceKey.PRIMARY_KEY, pkName));
            table.setSemanticTableName(name);

            // rows of one foreign key share its name; its lists fill up after it is made
            HashMap fks = new HashMap();
            rs = md.getImportedKeys(cat, sch, name);
            while (rs.next()) {
                // fk[0] holds this table's SourceFields, fk[1] the referred column names; the key
                // shares both lists.
                ArrayList[] fk = (ArrayList[]) fks.get(rs.getString("FK_NAME"));
                if (fk == null) {
                    fk = new ArrayList[] {new ArrayList(), new ArrayList()};
                    fks.put(rs.getString("FK_NAME"), fk);
                    table.addForeignKey(new AnnotatedSourceForeignKey(table, fk[0], fk[1],
                            rs.getString("FK_NAME"), rs.getString("PKTABLE_NAME")));
                }
                fk[0].add(fields.get(rs.getString("FKCOLUMN_NAME").toLowerCase()));
                fk[1].add(rs.getString("PKCOLUMN_NAME"));
            }
            // The table is added only once its fields and keys are complete.
            db.addTable(table);
        }
        db.setConnection(con);
        return db;
    }
}
