/*
 * Builds a Swing window for inspecting an XSPEC file in two views that share one frame. The normal
 * view shows a tree of AnnotatedSourceTable and AnnotatedSourceField nodes, and selecting a node
 * fills the Name and Semantic text fields. The expert view shows the raw file text with each
 * "semantic" highlighted, and can save edited text under a new name. Callers must call setTree
 * before showIt, because showIt builds the components and the JTree reads the root from top at
 * that moment. The View menu switches between the two panels by toggling their visibility.
 */
package unity.extractor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultMutableTreeNode;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;

public class ExtractorGUI extends JFrame {

    private static final long serialVersionUID = 1L;

    /** Initialization of the GUI elements. */
    private void initComponents() {
        normalPanel = new JPanel();
        normalPanel.setVisible(true);

        treeScrollPane = new JScrollPane();
        // The tree is built from whatever top holds now, so a later setTree call does not change
        // the tree already displayed.
        xspecTree = new JTree(this.top);
        jTextField2 = new JTextField();

        jLabel1 = new JLabel();
        jLabel3 = new JLabel();

        jTextField1 = new JTextField();

        expertPanel = new JPanel();
        expertPanel.setVisible(false);

        expertSave = new JTextField();
        saveButton = new JButton();
        saveScrollPane = new JScrollPane();
        expertTextArea = new JTextArea();

        xmlLabel = new JLabel();

        jMenuBar1 = new JMenuBar();
        fileMenu = new JMenu();
        quitOption = new JMenuItem();

        viewMenu = new JMenu();
        normalView = new JMenuItem();
        expertView = new JMenuItem();

        // With a null layout, every component needs explicit setBounds; without them, components
        // would have zero size and not show.
        getContentPane().setLayout(null);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Extractor GUI");
        normalPanel.setLayout(null);

        // Each selection change, including a cleared selection, is routed to
        // xspecTreeValueChanged, which updates the two text fields.
        xspecTree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent evt) {
                xspecTreeValueChanged(evt);
            }
        });
        treeScrollPane.setViewportView(xspecTree);

        normalPanel.add(treeScrollPane);
        treeScrollPane.setBounds(2, 2, 260, 580);

        normalPanel.add(jTextField2);
        jTextField2.setBounds(420, 90, 140, 19);

        jLabel1.setText("Name");
        normalPanel.add(jLabel1);
        jLabel1.setBounds(350, 40, 50, 14);

        jLabel3.setText("Semantic");
        normalPanel.add(jLabel3);
        jLabel3.setBounds(350, 90, 70, 14);

        normalPanel.add(jTextField1);
        jTextField1.setBounds(420, 40, 140, 19);

        getContentPane().add(normalPanel);
        normalPanel.setBounds(0, 0, 740, 610);

        expertPanel.setLayout(null);

        expertSave.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 12));
        expertSave.setHorizontalAlignment(SwingConstants.RIGHT);

        expertPanel.add(expertSave);
        expertSave.setBounds(10, 50, 100, 20);

        saveButton.setText("Save");
        saveButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        expertPanel.add(saveButton);
        saveButton.setBounds(40, 90, 80, 23);

        saveScrollPane.setViewportView(expertTextArea);

        expertPanel.add(saveScrollPane);
        saveScrollPane.setBounds(150, 10, 570, 590);

        xmlLabel.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 12));
        xmlLabel.setText(".xml");
        expertPanel.add(xmlLabel);
        xmlLabel.setBounds(110, 50, 50, 20);

        // Both panels sit at the origin with nearly the same size, so only visibility decides
        // which view the user sees; the normal panel starts visible and the expert panel hidden.
        getContentPane().add(expertPanel);
        expertPanel.setBounds(0, 0, 730, 610);

        fileMenu.setText("File");

        quitOption.setText("Quit");
        // Quit reacts on mouse press rather than through an ActionListener, so only a mouse click
        // on the item exits.
        quitOption.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent evt) {
                quitOptionMousePressed(evt);
            }
        });

        fileMenu.add(quitOption);

        jMenuBar1.add(fileMenu);

        viewMenu.setText("View");

        normalView.setText("Normal");
        normalView.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseReleased(java.awt.event.MouseEvent evt) {
                normalViewMouseReleased(evt);
            }
        });

        viewMenu.add(normalView);

        expertView.setText("Expert");
        expertView.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseReleased(java.awt.event.MouseEvent evt) {
                expertViewMouseReleased(evt);
            }
        });

        viewMenu.add(expertView);

        jMenuBar1.add(viewMenu);

        setJMenuBar(jMenuBar1);

        // Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a fixed 765x662 frame; on a 1920x1080 screen this gives x = (1920-765)/2 = 577
        // and y = (1080-662)/2 = 209.
        setBounds((screenSize.width - 765) / 2, (screenSize.height - 662) / 2,
                765, 662);
    }

    // Event when select a table or field node in the tree
    private void xspecTreeValueChanged(TreeSelectionEvent evt) {

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) xspecTree.getLastSelectedPathComponent();

        // if nothing is selected
        if (node == null) {
            return;
        }

        // retrieve the node that was selected
        Object nodeInfo = node.getUserObject();
        // Table nodes show their table and semantic table names; every other node is cast to
        // AnnotatedSourceField and shows its column and semantic field names.
        if (nodeInfo instanceof AnnotatedSourceTable) {
            // When selecting a Table in the Tree
            jTextField1.setText(((AnnotatedSourceTable) nodeInfo).getTableName());
            jTextField2.setText(((AnnotatedSourceTable) nodeInfo).getSemanticTableName());
        } else {
            // When selecting a Column in the Tree
            jTextField1.setText(((AnnotatedSourceField) nodeInfo).getColumnName());
            jTextField2.setText(((AnnotatedSourceField) nodeInfo).getSemanticFieldName());
        }
    }

    // Event when Save button is pressed
    private void saveButtonActionPerformed(ActionEvent evt) {
        // Only an empty name is rejected; any other text, including spaces or path separators, is
        // joined into the output path as typed.
        if (expertSave.getText().equals("")) {
            JOptionPane.showMessageDialog(null, "Please input a valid file name!");
        } else {

            // Write in to String the content of the textArea and delete all the "\n",
            String printOut = expertTextArea.getText();
            PrintWriter fout;
            try {

                // Write that string to a new XSPEC file
                fout = new PrintWriter(new FileWriter("Tests\\xspec\\" + expertSave.getText() + ".xml"));
                // Newlines that showIt added after each line are stripped here, so the saved file
                // holds the whole text on one line.
                printOut = printOut.replaceAll("\n", "");
                fout.print(printOut);
                fout.close();
                JOptionPane.showMessageDialog(null, "XSPEC saved to Tests\\xspec\\" + expertSave.getText()
                        + ".xml");
            } catch (IOException e) {
                // When the write fails, the stack trace is printed and the user is told instead of
                // the success dialog.
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "Could not save the XSPEC: " + e.getMessage());
            }
        }
    }

    // Event when the Quit option is pressed and its calls
    final void quitOptionMousePressed(MouseEvent evt) {
        System.exit(0);
    }

    /**
     * Switching back hides the expert panel first, so the two overlapping panels are not both
     * visible.
     */
    final void normalViewMouseReleased(MouseEvent evt) {
        expertPanel.setVisible(false);
        normalPanel.setVisible(true);
    }

    final void expertViewMouseReleased(MouseEvent evt) {
        normalPanel.setVisible(false);
        expertPanel.setVisible(true);
    }

    /**
     * Stores the root that initComponents passes to the JTree; it has an effect only if called
     * before showIt.
     */
    public void setTree(DefaultMutableTreeNode t) {
        this.top = t;
    }

    /**
     * Builds the GUI, loads the given file into the expert text area, highlights it and then shows
     * the frame. If reading fails, the stack trace is printed and the text area shows whatever
     * lines were read before the error.
     */
    public void showIt(File f) {
        this.initComponents();

        // Write the expert textArea the content of the original xspec
        String showInBox = "";
        try (BufferedReader fin = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = fin.readLine()) != null) {
                // Every line, including the last, gets a trailing "\n", so a file of lines "a" and
                // "b" becomes "a\nb\n".
                showInBox += line + "\n";
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.expertTextArea.setText(showInBox);

        // Look for "semantic" words and highlight them
        int pos = 0;
        Highlighter h = this.expertTextArea.getHighlighter();
        try {
            // indexOf returns -1 when no match is left, which ends the loop; each search starts at
            // pos, the index just after the previous match's start.
            while ((pos = showInBox.indexOf("semantic", pos)) >= 0) {
                // A match right after '/' is skipped, so in text such as
                // "<semantic>...</semantic>" only the opening occurrence is highlighted; pos == 0
                // is checked first to avoid reading index -1.
                if (pos == 0 || showInBox.charAt(pos - 1) != '/') {
                    // The 8 in pos + 8 is the length of "semantic", so the highlight covers
                    // exactly the matched word.
                    h.addHighlight(pos, pos + 8, myHighlightPainter);
                }
                // Advancing by one rather than by the word length still finds each match once,
                // since "semantic" cannot overlap itself.
                pos += 1;
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        this.setVisible(true);
    }

    // Variables declaration
    Highlighter.HighlightPainter myHighlightPainter = new MyHighlightPainter(this, Color.yellow);

    /**
     * Paints highlights in the given color through DefaultHighlightPainter and keeps a reference
     * to the owning frame.
     */
    static class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

        final ExtractorGUI gui;

        public MyHighlightPainter(ExtractorGUI gui, Color color) {
            super(color);
            this.gui = gui;
        }
    }
    private JPanel expertPanel;
    private JTextField expertSave;
    private JTextArea expertTextArea;
    private JMenuItem expertView;
    private JMenu fileMenu;
    private JMenuBar jMenuBar1;
    private JMenuItem quitOption;
    private JTree xspecTree;
    private JPanel normalPanel;
    private JMenuItem normalView;
    private JButton saveButton;
    private JScrollPane saveScrollPane;
    private JScrollPane treeScrollPane;
    private JMenu viewMenu;
    private JLabel xmlLabel;
    /**
     * Root of the table and field tree; it stays null until setTree is called.
     */
    private DefaultMutableTreeNode top;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JTextField jTextField1;
    private JTextField jTextField2;
}
