/*
 * Two JUnit tests, each run against an in-memory H2 database filled from a classpath schema
 * script. The first extracts the schema, writes it as XSPEC text, reads it back, and checks
 * tables, fields, keys and name lookup. The second opens the Swing window through Extractor.main
 * and reads its private components by reflection to check the detail fields and highlighting.
 */
package unity.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter.Highlight;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;

class ExtractorTest {

    /** An H2 database extracted into an XSPEC reads back with the same tables, fields and keys. */
    @Test
    void extractsToXSPECAndReadsItBack(@TempDir Path dir) throws Exception {
        String url = "jdbc:h2:mem:extractor";
        // An H2 in-memory database disappears once its last connection closes, so all the work
        // stays inside this try block.
        try (Connection con = DriverManager.getConnection(url)) {
            con.createStatement().execute("RUNSCRIPT FROM 'classpath:/unity/extractor/schema.sql'");
            AnnotatedSourceDatabase db = Extractor.extract(url, "org.h2.Driver");
            // a semantic name the user gave a field is written as it is
            ((AnnotatedSourceField) db.getTable("EMP").getSourceFields().get("salary")).setSemanticFieldName("Pay");
            Path file = dir.resolve("source.xml");
            Files.writeString(file, db.toXSPEC());

            AnnotatedSourceDatabase back = AnnotatedSourceDatabase.importXSPEC(file.toString());
            // Equal re-exported text shows the round trip keeps everything, including the semantic
            // name set above.
            assertEquals(db.toXSPEC(), back.toXSPEC());
            // Tables come back keyed by lowercase name, with dept before emp.
            assertEquals(List.of("dept", "emp"), new ArrayList<>(back.getSourceTables().keySet()));
            AnnotatedSourceTable emp = (AnnotatedSourceTable) back.getTable("emp");
            // The same table object answers to either case of the name.
            assertSame(emp, back.getTable("EMP"));
            assertEquals("Pay", ((AnnotatedSourceField) emp.getSourceFields().get("salary")).getSemanticFieldName());
            assertEquals(List.of("id", "name", "salary", "dept_id"),
                    new ArrayList<>(emp.getSourceFields().keySet()));
            assertEquals("PK_EMP (ID)", emp.getPrimaryKey().toString());
            assertEquals("[FK_EMP_DEPT (DEPT_ID) -> DEPT]", emp.getForeignKeys().toString());
            // the keys hold the table's own fields, as LQJoinNode's primary key check needs
            assertTrue(emp.isPrimaryKey(new ArrayList<>(List.of(emp.getSourceFields().get("id")))));
            assertFalse(emp.isPrimaryKey(new ArrayList<>(List.of(emp.getSourceFields().get("dept_id")))));
        }
    }

    /** The extractor's window names the selected table or field and highlights "semantic". */
    @Test
    void windowShowsSelectedNamesAndHighlightsSemantic(@TempDir Path dir) throws Exception {
        // Skips the test, rather than failing it, when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. Xvfb");
        String url = "jdbc:h2:mem:window";
        try (Connection con = DriverManager.getConnection(url)) {
            con.createStatement().execute("RUNSCRIPT FROM 'classpath:/unity/extractor/schema.sql'");
            Extractor.main(new String[] {url, "org.h2.Driver", dir.resolve("w.xml").toString()});
            ExtractorGUI gui = null;
            // The window is not returned by main, so it is found among all open frames.
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ExtractorGUI) gui = (ExtractorGUI) f;
            }
            JTree tree = (JTree) field(gui, "xspecTree");
            JTextField name = (JTextField) field(gui, "jTextField1");
            JTextField semantic = (JTextField) field(gui, "jTextField2");

            // Selecting row 2 (db 0, DEPT 1, EMP 2) shows the table EMP.
            SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(2));  // rows: db, DEPT, EMP
            assertEquals("EMP EMP", name.getText() + " " + semantic.getText());
            // Once EMP is expanded, row 3 is its field ID and row 4 is NAME.
            SwingUtilities.invokeAndWait(() -> { tree.expandRow(2); tree.setSelectionRow(4); });
            assertEquals("NAME EMP.NAME", name.getText() + " " + semantic.getText());

            JTextArea text = (JTextArea) field(gui, "expertTextArea");
            Highlight[] marks = text.getHighlighter().getHighlights();
            // With limit -1 trailing empty pieces are kept, so pieces minus one counts every
            // "<semantic" in the text; exactly one highlight is expected for each.
            assertEquals(text.getText().split("<semantic", -1).length - 1, marks.length);
            for (Highlight h : marks) {
                // Each highlight covers the 8 letters of "semantic" that follow the "<".
                assertEquals("semantic", text.getText(h.getStartOffset(), 8));
            }
            // Disposing the frame keeps it from lingering into other tests.
            gui.dispose();
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
