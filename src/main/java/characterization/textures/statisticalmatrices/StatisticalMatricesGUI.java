/*
 * Runs a Swing window that computes texture features for every image file (2D) or image-sequence
 * folder (3D) in a chosen directory and writes one table of results. The Find button stores the
 * directory in folderField. The algorithm and reducer combo handlers keep the Bins and
 * forbidden-value fields consistent with each other. Start lists the matching entries, validates
 * the numeric fields, and builds a gray-level reducer and a Characterizer from the combo indices.
 * It then runs that Characterizer on each entry in sorted order, one table row per entry, and
 * saves the table to a file whose name encodes every setting. The switches depend on the item
 * order set in initComponents, so reordering a combo's items means updating every switch that
 * reads its index.
 */
package characterization.textures.statisticalmatrices;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import characterization.Characterizer;
import characterization.textures.statisticalmatrices.runlength.FuzzyRlmFeatures;
import characterization.textures.statisticalmatrices.runlength.MultiRlmFeatures;
import characterization.textures.statisticalmatrices.runlength.RunLengthFeatures;
import characterization.textures.statisticalmatrices.cooccurrence.HaralickFeatures;
import characterization.textures.statisticalmatrices.cooccurrence.MultiDZMFeatures;
import characterization.textures.statisticalmatrices.cooccurrence2.FuzzySZM;
import characterization.textures.statisticalmatrices.cooccurrence2.MultiSzmFeatures;
import characterization.textures.statisticalmatrices.cooccurrence2.SzmFeatures;
import dialogs.MessageBox;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import filesAndFolders.FileFilters;
import filesAndFolders.fichiersTabules.DataTable;
import math.membership.LinearMembership;
import app.filter2.ParallelQuantizer;
import app.filter2.HistogramQuantizer;
import app.filter2.LevelFilter;
import app.filter2.NormalizedFilter;
import imaging.ArrayCompare;
import dv.DataVolume;

public class StatisticalMatricesGUI extends JFrame
{
    String aboutText = "Version 1.0\nAuthor: Jane Doe\nWeb: www.texture-lab.example\nCopyright (c) 2006-Today\nAll Rights Reserved",
           citeText  = "How to cite this software?\nVisit <a href=\"www.texture-lab.example/Publications/Publications.html\">www.texture-lab.example/Publications/Publications.html</a>\n"+
                       "Cite the papers presenting the implemented methods:\n" +
                       " - Size Zone Matrix (SZM) => IEEE BME 2014, IJPRAI 2013, PRIP 2009.\n"+
                       " - Run Length Matrix (RLM) => IEEE BME 2014, IJPRAI 2013, PRIP 2009.\n"+
                       " - Distance Zone Matrix (DZM) => IEEE BME 2014.\n"+
                       " - Multiple SZM / RLM / DZM => IEEE BME 2014.\n"+
                       " - Fuzzy SZM / RLM / DZM => arXiv 2017 <a href=\"https://arxiv.org/abs/1611.06009\">https://arxiv.org/abs/1611.06009</a>.",
           howToText = "How to use this software?\n - 1 - "+
                       "Click on the 'Find' button to select the directory containing the images/volumes to characterize"+
                       "\nThe volumes have to be stored in separated directories as an image sequence. - 2 - "
                       + "(Optional) Fill one of the boxes 'Filter by' in order to process only the images containing the given string\n - 3 - "+
                       "Select the algorithm to use\n - 4 - "+
                       "Select the gray level reducer to use\n - 5 - "+
                       "Enter the number of bins or the fussification value (if the reducer Fuzzy is selected)\n - 6 - "+
                       "Enter the forbidden value (value to ignore during the processing). \n"+
                       "Enter a negative value to process all the pixels.\n"+
                       "It must be 0 for the fuzzy reducer.\n - 7 - "+
                       "Press 'Start'"+
                       "Result: a file named Features_Technique_Reducer_Bins_ForbiddenValue.txt will contain the features.";

    /**
     * Leaves one processor free but never goes below one worker; for example, 8 processors give 7
     * threads and a single processor gives max(1, 0) = 1.
     */
    int threadCount = Math.max(1,Runtime.getRuntime().availableProcessors()-1);

    /**
     * Handed to ArrayCompare.chooseFile on each Find click and replaced by the absolute path of
     * every folder picked, so it holds the last choice rather than staying at its initial value.
     */
    String currentDirectory = "~/";

    /** Creates new form */
    public StatisticalMatricesGUI() {
        initComponents();
    }

    /** Launches the UI */
    public static void main(String args[]) {
        // ArrayCompare is initialized before the look and feel is set and before any window
        // exists, and its static helpers are later used by the Find and Start handlers.
        ArrayCompare.initialize();
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Looks up Nimbus by name among the installed look-and-feels; if none matches, the
            // loop ends without a change and the platform default is kept.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(StatisticalMatricesGUI.class.getName()).log(Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        EventQueue.invokeLater(() -> {
          // The frame is built and shown on the Swing event thread via invokeLater, as Swing
          // components expect.
          new StatisticalMatricesGUI().setVisible(true);
        });
    }

    /** Filters folders given filter text */
    private boolean filterDirsByNameAndType(File file)
    {
        // Accepts a non-hidden directory (name not starting with '.') only when its name both ends
        // with the type text and contains the name text; for example, name "T1" and type "_seq"
        // accept "p3_T1_seq" but not "p3_T1_seq_old".
        if(file.isDirectory() && file.getName().charAt(0)!='.' && file.getName().endsWith(filterTypeField.getText()) && file.getName().contains(filterNameField.getText()))
            return true;
        else return false;
    }
    /** Filters folders given filter text */
    private boolean filterDirsContaining(File file)
    {
        // Same hidden-name rule, but only the name text is matched anywhere in the directory name;
        // the type field is ignored.
        if(file.isDirectory() && file.getName().charAt(0)!='.' && file.getName().contains(filterNameField.getText()))
            return true;
        else return false;
    }
    /** Filters folders given filter text */
    private boolean filterDirsEndingWith(File file)
    {
        // Same hidden-name rule, matching only the end of the directory name against the type
        // text.
        if(file.isDirectory() && file.getName().charAt(0)!='.' && file.getName().endsWith(filterTypeField.getText()))
            return true;
        else return false;
    }

    /** Filters files given filter text */
    private boolean filterFilesByNameAndType(File file)
    {
        // File counterpart of the directory filter: with name "T1" and type ".png",
        // "brain_T1_03.png" is accepted while "brain_T1_03.png.bak" and ".T1.png" are rejected.
        if(file.isFile() && file.getName().charAt(0)!='.' && file.getName().endsWith(filterTypeField.getText()) && file.getName().contains(filterNameField.getText()))
            return true;
        else return false;
    }
    /** Filters files given filter text */
    private boolean filterFilesContaining(File file)
    {
        // Matches the name text anywhere in a non-hidden file name, regardless of its extension.
        if(file.isFile() && file.getName().charAt(0)!='.' && file.getName().contains(filterNameField.getText()))
            return true;
        else return false;
    }
    /** Filters files given filter text */
    private boolean filterFilesEndingWith(File file)
    {
        // Matches only the end of a non-hidden file name against the type text, so ".png" keeps
        // "a.png" but not "a.PNG", because endsWith is case-sensitive.
        if(file.isFile() && file.getName().charAt(0)!='.' && file.getName().endsWith(filterTypeField.getText()))
            return true;
        else return false;
    }

    private JButton startButton;
    /**
     * Its selected index (0 to 5) picks the algorithm in startButtonActionPerformed and decides in
     * algorithmComboActionPerformed whether Bins is editable.
     */
    JComboBox algorithmCombo;
    JLabel binsLabel;
    /**
     * Holds either a positive integer or "All"; its enabled state also signals to
     * reducerComboItemStateChanged whether a multiple algorithm is selected.
     */
    JTextField binsField;
    private JToggleButton findButton;
    /**
     * Index 0 means 2D, where each matching file is one image; index 1 means 3D, where each
     * matching subdirectory is one volume.
     */
    JComboBox dimensionsCombo;
    private JMenuItem exitItem;
    JTextField filterNameField;
    JTextField filterTypeField;
    JLabel forbiddenLabel;
    /**
     * Parsed as an integer on Start and passed unchanged to the chosen Characterizer; it is locked
     * at 0 while the Fuzzy reducer is selected.
     */
    JTextField forbiddenField;
    JTextField folderField;
    private JLabel algorithmLabel;
    private JLabel dimensionsLabel;
    private JLabel filterByNameLabel;
    private JLabel filterByTypeLabel;
    private JLabel folderLabel;
    private JMenuItem aboutItem;
    private JMenuItem citeItem;
    private JMenuItem howToItem;
    JComboBox reducerCombo;
    private JLabel reducerLabel;
    private JLayeredPane layeredPane;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JMenuBar menuBar;

    private void initComponents() {
        folderLabel = new JLabel();
        folderField = new JTextField();
        findButton = new JToggleButton();
        layeredPane = new JLayeredPane();
        filterByNameLabel = new JLabel();
        filterByTypeLabel = new JLabel();
        filterNameField = new JTextField();
        filterTypeField = new JTextField();
        startButton = new JButton();
        // The combos are built as generic String combos but stored in raw JComboBox fields, so
        // only their indices and the Bins text are read back.
        algorithmCombo = new JComboBox<String>();
        algorithmLabel = new JLabel();
        reducerLabel = new JLabel();
        reducerCombo = new JComboBox<String>();
        binsLabel = new JLabel();
        binsField = new JTextField();
        forbiddenLabel = new JLabel();
        forbiddenField = new JTextField();
        dimensionsLabel = new JLabel();
        dimensionsCombo = new JComboBox<String>();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        exitItem = new JMenuItem();
        helpMenu = new JMenu();
        aboutItem = new JMenuItem();
        citeItem = new JMenuItem();
        howToItem = new JMenuItem();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The window title is a fixed string that does not depend on the chosen algorithm.
        setTitle("Alex Image Normalizer");

        folderLabel.setText("Folder");

        // The folder path can only be set through the Find dialog, so Start always receives either
        // an empty field or a path returned by the chooser.
        folderField.setEditable(false);
        folderField.setToolTipText("");

        // The toggle's selected state is never read; each click simply opens the directory chooser
        // through findButtonActionPerformed.
        findButton.setSelected(true);
        findButton.setText("Find");
        findButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                findButtonActionPerformed(evt);
            }
        });

        layeredPane.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        filterByNameLabel.setText("Filter by name");

        filterByTypeLabel.setText("Filter by type");

        // The two filter rows sit in their own bordered layered pane with its own GroupLayout, so
        // they line up with each other independently of the outer form.
        layeredPane.setLayer(filterByNameLabel, JLayeredPane.DEFAULT_LAYER);
        layeredPane.setLayer(filterByTypeLabel, JLayeredPane.DEFAULT_LAYER);
        layeredPane.setLayer(filterNameField, JLayeredPane.DEFAULT_LAYER);
        layeredPane.setLayer(filterTypeField, JLayeredPane.DEFAULT_LAYER);
        GroupLayout layeredPaneLayout = new GroupLayout(layeredPane);
        layeredPane.setLayout(layeredPaneLayout);
        layeredPaneLayout.setHorizontalGroup(
            layeredPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layeredPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layeredPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(filterByNameLabel)
                    .addComponent(filterByTypeLabel))
                .addGap(18, 18, 18)
                .addGroup(layeredPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(filterNameField)
                    .addComponent(filterTypeField))
                .addContainerGap())
        );
        layeredPaneLayout.setVerticalGroup(
            layeredPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layeredPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layeredPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(filterByNameLabel)
                    .addComponent(filterNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layeredPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(filterByTypeLabel)
                    .addComponent(filterTypeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        startButton.setText("Start");
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        // The six entries alternate single and multiple variants, which gives even indices for
        // SZM, RLM and DZM and odd indices for their Multi versions; both switches on this combo
        // rely on that order.
        algorithmCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Size Zone Matrix (SZM)", "Multiple Size Zone Matrix (Multi-SZM)", "Run Length Matrix (RLM)", "Multiple Run Length Matrix (Multi-RLM)", "Distance Zone Matrix (DZM)", "Multiple Distance Zone Matrix (Multi-DZM)" }));
        algorithmCombo.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            algorithmComboActionPerformed(e);
          }
        });

        algorithmLabel.setText("Algorithm");

        reducerLabel.setText("Reducer");

        // Index 3 (Fuzzy) is the only choice that changes the Bins label and locks the forbidden
        // value, and the Start switch maps indices 0 to 3 to LevelFilter, NormalizedFilter,
        // HistogramQuantizer and ParallelQuantizer.
        reducerCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Linear", "Stretching + Linear", "Histogram", "Fuzzy" }));
        reducerCombo.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                reducerComboItemStateChanged(evt);
            }
        });

        binsLabel.setText("Bins");

        // 64 is the starting bin count and also the value restored whenever a single-matrix
        // algorithm or a non-fuzzy reducer is chosen.
        binsField.setText("64");

        forbiddenLabel.setText("Forbidden value");

        forbiddenField.setText("0");
        forbiddenField.setToolTipText("");

        dimensionsLabel.setText("Dimensions");

        // The listener attached below does nothing, so changing the dimension does not touch any
        // other field; the index is read only when Start is pressed.
        dimensionsCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "2D", "3D" }));
        dimensionsCombo.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
            }
        });

        fileMenu.setText("File");

        exitItem.setText("Exit");
        exitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitItem);

        menuBar.add(fileMenu);

        helpMenu.setText("Help");

        aboutItem.setText("About");
        aboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutItem);

        citeItem.setText("Cite");
        citeItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                citeItemActionPerformed(evt);
            }
        });
        helpMenu.add(citeItem);

        howToItem.setText("How To");
        howToItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                howToItemActionPerformed(evt);
            }
        });
        helpMenu.add(howToItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // The outer layout stacks, from top to bottom: folder, dimensions, the filter pane,
        // algorithm, reducer, bins, forbidden value and the Start button; pack() then sizes the
        // frame to fit.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addComponent(startButton)
                .addGap(155, 155, 155))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(layeredPane, GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(reducerLabel)
                            .addComponent(forbiddenLabel)
                            .addComponent(binsLabel, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(reducerCombo, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE)
                            .addComponent(binsField, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                            .addComponent(forbiddenField, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(algorithmLabel)
                        .addGap(7, 7, 7)
                        .addComponent(algorithmCombo, 0, 1, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(folderLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(folderField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(dimensionsLabel)
                                .addGap(232, 232, 232)))
                        .addGap(11, 11, 11)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(findButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(dimensionsCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(folderLabel)
                    .addComponent(folderField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(findButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(dimensionsLabel)
                    .addComponent(dimensionsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addComponent(layeredPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(algorithmCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(algorithmLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(reducerLabel)
                    .addComponent(reducerCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(binsLabel)
                    .addComponent(binsField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(forbiddenLabel)
                    .addComponent(forbiddenField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3)
                .addComponent(startButton)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Any reducer change resets the Bins field and the forbidden value to that reducer's defaults
     * (64, or All for a multiple algorithm, and 0; or 4 and 0 for Fuzzy). Whatever the user typed
     * there is discarded.
     */
    private void reducerComboItemStateChanged(final ItemEvent evt) {
      // The switch uses the reducer's index, so Linear, Stretching + Linear and Histogram share
      // one branch and only Fuzzy differs.
      switch(reducerCombo.getSelectedIndex())
      {
        case 0:
        case 1:
        case 2:
          binsLabel.setText("Bins");
          // The Bins field is disabled only by algorithmComboActionPerformed for a multiple
          // algorithm, so a disabled field here means "All" must be kept rather than overwritten
          // with 64.
          binsField.setText(binsField.isEnabled() ? "64" : "All");
          forbiddenField.setEnabled(true);
          forbiddenField.setText("0");
          forbiddenLabel.setText("Forbidden value");
          return;
        case 3: // Fuzzy: the forbidden value is fixed to 0
          binsLabel.setText("Fuzzyfication");
          binsField.setText("4");
          forbiddenLabel.setText("Forbidden value (Mandatory)");
          forbiddenField.setText("0");
          // Disabling the field stops user edits, but Start still parses its text, which this
          // branch has just set to 0.
          forbiddenField.setEnabled(false);
          return;
        default:
          new MessageBox(0, "Reducer choice not supported. Should not occur!", "Error");
          return;
      }
    }

    private void algorithmComboActionPerformed(final ActionEvent e) {
      switch(algorithmCombo.getSelectedIndex())
      {
        case 0:
        case 2:
        case 4:
          binsField.setEnabled(true);
          // A number the user typed is kept when switching between single algorithms; only the
          // "All" left behind by a multiple algorithm is replaced. For example, moving from
          // Multi-RLM to SZM turns "All" into "64", while moving from SZM with "32" to RLM keeps
          // "32".
          if(binsField.getText().equalsIgnoreCase("All"))
          {
            binsField.setText("64");
            return;
          }
          break;
        case 1:
        case 3:
        case 5:
          // The multiple versions use all the gray levels
          binsField.setText("All");
          // Disabling Bins here is what later lets reducerComboItemStateChanged restore "All"
          // instead of 64.
          binsField.setEnabled(false);
          return;
        default:
          new MessageBox(0, "Algorithm choice not supported. Should not occur!", "Error");
          break;
      }
    }

    private void howToItemActionPerformed(java.awt.event.ActionEvent evt) {
        new MessageBox(0, howToText, "How To");
    }

    private void citeItemActionPerformed(java.awt.event.ActionEvent evt) {
        new MessageBox(0, citeText, "Cite");
    }

    private void exitItemActionPerformed(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }

    private void aboutItemActionPerformed(java.awt.event.ActionEvent evt) {
        new MessageBox(0, aboutText, "About");
    }

    private void findButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Passes the previous choice as the starting point and updates it only when the dialog
        // returns a directory, so a cancelled dialog (null) leaves both the field and
        // currentDirectory as they were.
        File directory = ArrayCompare.chooseFile(currentDirectory, false);
        if(directory!=null)
        {
          currentDirectory = directory.getAbsolutePath();
          folderField.setText(directory.getAbsolutePath());
          folderField.repaint();
        }
    }

    private void startButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Check the folder name
        if(folderField.getText()==null || folderField.getText().isEmpty())
        {
          new MessageBox(0, "Select a directory to process!\n(Error 1)", "Error");
          return;
        }

        // 2D: the images are files, 3D: the volumes are directories
        FileFilter filter;
        // The filter depends on the dimension and on which of the two filter fields are non-empty;
        // with both fields empty, any non-hidden file (2D) or directory (3D) is accepted.
        switch(dimensionsCombo.getSelectedIndex())
        {
          case 0:
            if(filterNameField.getText()!=null && !filterNameField.getText().isEmpty())
            {
              if(filterTypeField.getText()!=null && !filterTypeField.getText().isEmpty())
                filter = file -> filterFilesByNameAndType(file);
              else
                filter = file -> filterFilesContaining(file);
            }
            else if(filterTypeField.getText()!=null && !filterTypeField.getText().isEmpty())
              filter = file -> filterFilesEndingWith(file);
            else
              filter = file -> file.isFile() && file.getName().charAt(0)!='.';
            break;
          case 1:
            if(filterNameField.getText()!=null && !filterNameField.getText().isEmpty())
            {
              if(filterTypeField.getText()!=null && !filterTypeField.getText().isEmpty())
                filter = file -> filterDirsByNameAndType(file);
              else
                filter = file -> filterDirsContaining(file);
            }
            else if(filterTypeField.getText()!=null && !filterTypeField.getText().isEmpty())
              filter = file -> filterDirsEndingWith(file);
            else
              filter = file -> file.isDirectory() && file.getName().charAt(0)!='.';
            break;
          default:
            throw new IllegalStateException("Unknown dimension. Must not occur!");
        }

        // File.listFiles returns null when the path is not a readable directory, which is reported
        // here the same way as an empty match.
        File[] files = new File(folderField.getText()).listFiles(filter);
        if(files==null || files.length==0)
        {
          new MessageBox(0, "No image/directory found!\n'"+folderField.getText()+"'\nCheck the path, and the filter(s) if necessary\n(Error 2)", "Error");
          return;
        }
        // Sorting by path fixes the row order of the output table; paths compare
        // lexicographically, so "img10" comes before "img2".
        Arrays.sort(files);

        // Check the number of bins ("All" means every gray level)
        int numberOfBins;
        // "All" reaches this point only when a multiple algorithm has disabled the field; it
        // becomes -1, which the multiple characterizers never receive and which only appears in
        // the output file name.
        if(binsField.getText().equalsIgnoreCase("All"))
          numberOfBins = -1;
        else
        {
          try
          {
            // Integer.valueOf rejects surrounding spaces and decimals, so " 64" or "64.0" triggers
            // the error message below.
            numberOfBins = Integer.valueOf(binsField.getText());
          }
          catch(NumberFormatException ex)
          {
            new MessageBox(0, "Bins/Fuzzyfication value is not an integer\n"+binsField.getText(), "Error");
            return;
          }
          // Zero and negative numbers are refused, so -1 can come only from "All".
          if(numberOfBins<=0)
          {
            new MessageBox(0, "Bins/Fuzzyfication value <= 0\n"+numberOfBins, "Error");
            return;
          }
        }

        int forbiddenValue;
        try
        {
          // Any integer, negative included, is accepted; the forbidden value is not range-checked
          // here.
          forbiddenValue = Integer.valueOf(forbiddenField.getText());
        }
        catch(NumberFormatException ex)
        {
          new MessageBox(0, "Forbidden value is not an integer\n"+forbiddenField.getText(), "Error");
          return;
        }

        String reducerName;
        Object reducer;
        switch(reducerCombo.getSelectedIndex())
        {
          case 0:
            reducerName = "Linear";
            reducer = new LevelFilter();
            break;
          case 1:
            reducerName = "MinMaxLinear";
            reducer = new NormalizedFilter();
            break;
          case 2:
            reducerName = "Histogram";
            reducer = new HistogramQuantizer();
            break;
          case 3:
            reducerName = "Fuzzy";
            // The fuzzyfication value typed in Bins sets the quantizer's first argument and the
            // membership parameters; for example, 4 gives a first parameter of -1/(4+1) = -0.2,
            // with a second parameter of 1.0.
            reducer = new ParallelQuantizer(numberOfBins, 8, new LinearMembership(new double[] { -1.0/(numberOfBins+1), 1.0 }));
            break;
          default:
            throw new IllegalStateException("Unknown reducer. Must not occur!");
        }

        // Fuzzy selects the fuzzy classes for SZM and RLM and is refused with a message for the
        // other four algorithms, before any image is read.
        boolean isFuzzy = reducerCombo.getSelectedIndex()==3;
        String algorithmName;
        Characterizer characterizer;
        switch(algorithmCombo.getSelectedIndex())
        {
          case 0: // SZM
            algorithmName = "SZM";
            if(isFuzzy)
            {
              characterizer = new FuzzySZM();
              // The fuzzy characterizers get -1 in place of numberOfBins, so the fuzzyfication
              // value reaches them only through the ParallelQuantizer built above.
              characterizer.configure(-1, reducer, forbiddenValue, true);
              break;
            }
            characterizer = new SzmFeatures();
            // The non-fuzzy SZM is given the parsed bin count, which is always positive here
            // because "All" is only possible for the multiple algorithms.
            characterizer.configure(numberOfBins, 1, reducer, forbiddenValue, true);
            break;
          case 1: // Multi-SZM
            if(isFuzzy)
            {
              new MessageBox(0, "The Multiple SZM does not support the fuzzy version (coming soon)", "Error");
              return;
            }
            algorithmName = "MultiSZM";
            characterizer = new MultiSzmFeatures();
            // The multiple characterizers receive no bin count at all; numberOfBins is used for
            // them only in the output file name.
            characterizer.configure(1, reducer, forbiddenValue, true);
            break;
          case 2: // RLM
            algorithmName = "RLM";
            if(isFuzzy)
            {
              characterizer = new FuzzyRlmFeatures();
              characterizer.configure(-1, reducer, forbiddenValue);
              break;
            }
            characterizer = new RunLengthFeatures();
            characterizer.configure(numberOfBins, reducer, forbiddenValue);
            break;
          case 3: // Multi-RLM
            if(isFuzzy)
            {
              new MessageBox(0, "The Multiple RLM does not support the fuzzy version (coming soon)", "Error");
              return;
            }
            algorithmName = "MultiRLM";
            characterizer = new MultiRlmFeatures();
            characterizer.configure(reducer, forbiddenValue);
            break;
          case 4: // DZM
            if(isFuzzy)
            {
              new MessageBox(0, "The DZM does not support the fuzzy version (coming soon)", "Error");
              return;
            }
            algorithmName = "DZM";
            characterizer = new HaralickFeatures();
            // DZM is the only algorithm whose setup depends on the dimension: 2D uses
            // StructuringElement and 3D uses StructuringElement2, with identical construction
            // arguments.
            switch(dimensionsCombo.getSelectedIndex())
            {
              case 0:
                characterizer.configure(numberOfBins, 1, new StructuringElement(new Object[] { 3, -15 }), true, false, reducer, forbiddenValue, true);
                break;
              case 1:
                characterizer.configure(numberOfBins, 1, new StructuringElement2(new Object[] { 3, -15 }), true, false, reducer, forbiddenValue, true);
                break;
              default:
                throw new IllegalStateException("Unknown dimension. Must not occur!");
            }
            break;
          case 5: // Multi-DZM
            if(isFuzzy)
            {
              new MessageBox(0, "The Multiple DZM does not support the fuzzy version (coming soon)", "Error");
              return;
            }
            algorithmName = "MultiDZM";
            // Apart from the missing bin count, Multi-DZM is configured like DZM, with the
            // structuring element again chosen by dimension.
            characterizer = new MultiDZMFeatures();
            switch(dimensionsCombo.getSelectedIndex())
            {
              case 0:
                characterizer.configure(1, new StructuringElement(new Object[] { 3, -15 }), true, false, reducer, forbiddenValue, true);
                break;
              case 1:
                characterizer.configure(1, new StructuringElement2(new Object[] { 3, -15 }), true, false, reducer, forbiddenValue, true);
                break;
              default:
                throw new IllegalStateException("Unknown dimension. Must not occur!");
            }
            break;
          default:
            throw new IllegalStateException("Unknown operation/algorithm. Must not occur!");
        }

        // One column per feature, plus the image path in the last column
        int featureCount = characterizer.getFeatures().length;
        // Type code 1 marks the columns later filled by setDoubleValue, and code 2 marks the last
        // column, filled by setStringValue with the path.
        int[] columnTypes = new int[featureCount+1];
        Arrays.fill(columnTypes, 1);
        columnTypes[columnTypes.length-1] = 2;
        // One row is reserved per matching entry, and row i is always filled from files[i], so the
        // table follows the sorted order.
        DataTable table = new DataTable(files.length, columnTypes, "Features.");

        // This loop runs inside the button handler on the Swing event thread, so the window does
        // not respond again until every entry has been processed.
        switch(dimensionsCombo.getSelectedIndex())
        {
          case 0:
            for(int i=0 ; i<files.length ; i++)
            {
              try
              {
                // The same characterizer is reused for every image, and getFeature returns values
                // from the latest call, so the features must be copied into row i before the next
                // image is processed.
                characterizer.characterizeImage(ArrayCompare.readImageFile(files[i]), threadCount);
                for(int j=0 ; j<featureCount ; j++)
                  table.setDoubleValue(i, j, characterizer.getFeature(j));
                table.setStringValue(i, featureCount, files[i].getAbsolutePath());
              }
              catch(Exception | Error e)
              {
                new MessageBox(0, "Issue with the image :\n"+files[i].getAbsolutePath()+"\n"+e.getMessage(), "Error");
                e.printStackTrace();
                return;
              }
            }
            break;
          case 1:
            for(int i=0 ; i<files.length ; i++)
            {
              try
              {
                // Each matching subdirectory is read as one volume built from the image files that
                // FileFilters.allImagesFilterPlus accepts inside it.
                DataVolume volume = ArrayCompare.readStack(files[i].getAbsolutePath(), FileFilters.allImagesFilterPlus);
                characterizer.characterizeVolume(volume, threadCount);
                for(int j=0 ; j<featureCount ; j++)
                  table.setDoubleValue(i, j, characterizer.getFeature(j));
                table.setStringValue(i, featureCount, files[i].getAbsolutePath());
                // The volume is released only after its features have been copied into the table,
                // because they are read from the characterizer and not from the volume.
                volume.release();
              }
              catch(Exception | Error e)
              {
                new MessageBox(0, "Issue with the image :\n"+files[i].getAbsolutePath()+"\n"+e.getMessage(), "Error");
                e.printStackTrace();
                return;
              }
            }
            break;
          default:
            throw new IllegalStateException("Unknown dimension. Must not occur!");
        }

        // Column names are set only after every row is filled; the name count is assumed to match
        // getFeatures().length, since index featureNames.length is used for the path column.
        String[] featureNames = characterizer.getFeatureNames();
        for(int i=0 ; i<featureNames.length ; i++)
          table.setColumnName(i, featureNames[i]);
        table.setColumnName(featureNames.length, "Images");

        // For example, 2D with SZM, the Linear reducer, 64 bins and forbidden value 0 gives
        // "Features_2D_SZM_Linear_64_0.txt", while a multiple algorithm puts -1 in the bins
        // position. The name has no folder part.
        String featuresFileName = "Features_"+(dimensionsCombo.getSelectedIndex()==0?"2D":"3D")+"_"+algorithmName+"_"+reducerName+"_"+numberOfBins+"_"+forbiddenValue+".txt";
        table.saveToFile(featuresFileName, false);
        // The message uses the singular "image" only when exactly one entry was processed; it
        // counts every entry, including the directories in 3D mode.
        new MessageBox(0, "Success!\n"+files.length+" image"+(files.length==1?"":"s")+" characterized.\nLook for the file "+featuresFileName, "Process Over");
      }
}
