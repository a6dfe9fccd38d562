/*
 * Builds and runs a Swing window that gathers an input folder, optional name and type filters, one
 * of five normalization algorithms with its parameters, and an output folder. main calls
 * ArrayCompare.initialize, tries the Nimbus look and feel, then opens the frame on the event
 * dispatch thread. initComponents creates every widget, wires listeners that each receive this
 * frame, and lays everything out with GroupLayout. When the run button fires, listeners in this
 * package read the package-visible text fields, the combo index and the shared processor objects
 * directly. Folder choices also update inputPath and outputPath, which serve as starting points
 * for the next folder dialog.
 */
package softwares.cedric;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import app.filter.ContrastEnhancer;
import app.intensity.LandmarkLinearMapper;
import imaging.ArrayCompare;
import dialogs.MessageBox;
import app.hist.Histogram;

/**
 * Frame whose package-visible fields are read directly by the listener classes of this package, so
 * renaming them or making them private breaks those listeners.
 */
public class CedricIN extends JFrame
{
	// Class fields -------------------------------------------------------------------------------
	String aboutText       = "Version 1.1\nAuthor: Jean Martin\nWeb: www.author.example\nCopyright (c) 2006-Today\nAll Rights Reserved";
	/**
	 * Worker thread count passed to the normalizers: one fewer than the available processors but
	 * at least one, so 8 processors give 7 and a single processor gives max(1, 0) = 1.
	 */
	int threadCount        = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
	/**
	 * Starting location for the input folder chooser; replaced by the absolute path of each folder
	 * picked, so the next dialog opens there.
	 */
	String inputPath       = "~/";
	/**
	 * Same role for the output chooser; the run itself reads outputField, not this value.
	 */
	String outputPath      = "~/";
	/**
	 * Kept for the frame's lifetime: the run listener sets radius, bins and slope on it for the
	 * CLAHE entry and calls its enhance for entries 1 to 4, so values set in one run stay on it
	 * for later runs.
	 */
	ContrastEnhancer claheProcessor = new ContrastEnhancer();
	/**
	 * Used only by the stretch entry (index 0), which maps each image onto 0..255 or 0..65535
	 * depending on its pixel type.
	 */
	LandmarkLinearMapper contrastStretcher = new LandmarkLinearMapper();
	/**
	 * Reused for every image: the run calls compute and reads the bins right after, so each
	 * image's thresholds come from its own histogram.
	 */
	Histogram histogramComputer = new Histogram();

	// Constructor --------------------------------------------------------------------------------
	public CedricIN() {
		// All widgets and listeners exist once this returns, and pack inside it fixes the initial
		// window size.
		initComponents();
	}

	// Main ---------------------------------------------------------------------------------------
	public static void main(final String args[])
	{
		// Initializations
		ArrayCompare.initialize();

		// Set look and feel
		try {
			// Picks Nimbus if it is installed; when no entry matches, the loop simply ends and the
			// current look and feel stays.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
			// A failed switch is only logged; main carries on and the window still opens with
			// whatever look is active.
			Logger.getLogger(CedricIN.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Start GUI
		java.awt.EventQueue.invokeLater(new Runnable() {
			// Building and showing the frame runs on the event dispatch thread, as Swing requires,
			// while main returns right away.
			@Override
			public void run() {new CedricIN().setVisible(true);}
		});
	}

	// GUI delegates ------------------------------------------------------------------------------
	static void chooseOutputFolder(CedricIN me, ActionEvent evt)
	{
		// Opens a folder chooser at the last output location; a null result, as on cancel, leaves
		// both the path and the field unchanged.
		final File folder;
		if((folder = ArrayCompare.chooseFile(me.outputPath, false))!=null) {
			// Both copies are needed: outputPath seeds the next dialog, while outputField is what
			// the run listener uses as the destination.
			me.outputPath = folder.getAbsolutePath();
			me.outputField.setText(folder.getAbsolutePath());
			me.outputField.repaint();
		}
	}
	/**
	 * Ends the JVM with status 0 at once and without confirmation; closing the window does the
	 * same through EXIT_ON_CLOSE.
	 */
	static void quit(CedricIN me, ActionEvent evt){System.exit(0);}
	/**
	 * Shows aboutText in a dialog titled in French.
	 */
	static void showAbout(CedricIN me, ActionEvent evt) {new MessageBox(0, me.aboutText, "A propos");}

	// GUI code -----------------------------------------------------------------------------------
    private void initComponents()
	{
		// Every component is created first, because the main layout further down refers to widgets
		// of all three panels together.
		inputLabel        = new JLabel();
		inputField        = new JTextField();
		inputBrowseButton = new JToggleButton();
		filterPanel       = new JLayeredPane();
		nameFilterLabel   = new JLabel();
		typeFilterLabel   = new JLabel();
		nameFilterField   = new JTextField();
		typeFilterField   = new JTextField();
		runButton         = new JButton();
		outputLabel       = new JLabel();
		outputField       = new JTextField();
		outputBrowseButton = new JButton();
		algorithmCombo    = new JComboBox<String>();
		algorithmLabel    = new JLabel();
		stretchPanel      = new JLayeredPane();
		stretchLabel      = new JLabel();
		minLabel          = new JLabel();
		maxLabel          = new JLabel();
		minField          = new JTextField();
		maxField          = new JTextField();
		claheParamsPanel  = new JLayeredPane();
		claheLabel        = new JLabel();
		radiusLabel       = new JLabel();
		radiusField       = new JTextField();
		binsLabel         = new JLabel();
		binsField         = new JTextField();
		slopeLabel        = new JLabel();
		slopeField        = new JTextField();
		menuBar           = new JMenuBar();
		fileMenu          = new JMenu();
		quitMenuItem      = new JMenuItem();
		helpMenu          = new JMenu();
		infoMenuItem      = new JMenuItem();

		// Closing the window ends the whole program, just like the Quit menu item.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Lucien Image Normalizer");

		inputLabel.setText("Dossier");
		// Not editable, so the folder can only be set through the browse button, whose listener
		// also keeps inputPath in step.
		inputField.setEditable(false);
		inputField.setToolTipText("");
		inputBrowseButton.setText("Chercher");
		// The listener receives this frame so it can write the chosen folder back into inputPath
		// and inputField.
		inputBrowseButton.addActionListener(new InputFolderListener(this));

		filterPanel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		nameFilterLabel.setText("Filtrer par nom");
		typeFilterLabel.setText("Filtrer par type");
		// GroupLayout needs every component placed in both its horizontal and its vertical group;
		// adding a widget to only one of them makes layout fail at run time.
		javax.swing.GroupLayout filterPanelLayout = new javax.swing.GroupLayout(filterPanel);
		filterPanel.setLayout(filterPanelLayout);
		// Labels form one column and fields a second column after an 18-pixel gap; the name field
		// is fixed at 171 pixels while the type field may grow.
		filterPanelLayout.setHorizontalGroup(
			filterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(filterPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(filterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(nameFilterLabel)
					.addComponent(typeFilterLabel))
				.addGap(18, 18, 18)
				.addGroup(filterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
					.addComponent(nameFilterField, javax.swing.GroupLayout.PREFERRED_SIZE, 171, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(typeFilterField, javax.swing.GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE))
				.addContainerGap(11, Short.MAX_VALUE))
		);
		// Each label shares a baseline row with its field, and the two rows sit 18 pixels apart.
		filterPanelLayout.setVerticalGroup(
			filterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(filterPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(filterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(nameFilterLabel)
					.addComponent(nameFilterField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addGroup(filterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(typeFilterLabel)
					.addComponent(typeFilterField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// All children share one layer, so the layered pane behaves as an ordinary bordered
		// container with no stacking order.
		filterPanel.setLayer(nameFilterLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		filterPanel.setLayer(typeFilterLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		filterPanel.setLayer(nameFilterField, javax.swing.JLayeredPane.DEFAULT_LAYER);
		filterPanel.setLayer(typeFilterField, javax.swing.JLayeredPane.DEFAULT_LAYER);

		runButton.setText("Lancer");
		// Nothing is validated before this click; the run listener reads and checks all settings
		// from this frame at that moment.
		runButton.addActionListener(new RunListener(this));

		outputLabel.setText("Résultats");
		outputField.setEditable(false);
		outputBrowseButton.setText("Chercher");
		// The output browse button also gets a listener built from this frame.
		outputBrowseButton.addActionListener(new CedricActionDelegateA(this));

		// The order of these five entries is a contract with the run listener, which switches on
		// the selected index: 0 stretch, 1 to 3 the enhancer's Classic, Mode1 and Mode2 modes, 4
		// CLAHE. Inserting or reordering entries changes which algorithm runs.
		algorithmCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Etirement", "Etalement classique", "Etalement ImageJ classique", "Etalement ImageJ non classique", "Etalement CLAHE"}));
		algorithmLabel.setText("Algorithme");

		stretchPanel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		stretchPanel.setToolTipText("");
		stretchLabel.setText("Paramètres étirement :");
		minLabel.setText("% Min");
		maxLabel.setText("% Max");
		// Both percentages default to 0, which skips histogram thresholding; they are parsed as
		// doubles only when the stretch entry is chosen.
		minField.setText("0");
		maxField.setText("0");
		maxField.setToolTipText("");
		javax.swing.GroupLayout stretchPanelLayout = new javax.swing.GroupLayout(stretchPanel);
		stretchPanel.setLayout(stretchPanelLayout);
		// One row: the section label, then the % Min label with its 40-pixel field, a 34-pixel
		// gap, then % Max with its 40-pixel field.
		stretchPanelLayout.setHorizontalGroup(
			stretchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(stretchPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(stretchLabel)
				.addGap(24, 24, 24)
				.addComponent(minLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(minField, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(34, 34, 34)
				.addComponent(maxLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(maxField, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Two baseline groups sit inside one parallel group, so the min and max controls share the
		// same vertical position.
		stretchPanelLayout.setVerticalGroup(
			stretchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(stretchPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(stretchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(stretchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(maxField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(maxLabel))
					.addGroup(stretchPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(stretchLabel)
						.addComponent(minField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(minLabel)))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		stretchPanel.setLayer(stretchLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		stretchPanel.setLayer(minLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		stretchPanel.setLayer(maxLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		stretchPanel.setLayer(minField, javax.swing.JLayeredPane.DEFAULT_LAYER);
		stretchPanel.setLayer(maxField, javax.swing.JLayeredPane.DEFAULT_LAYER);

		claheParamsPanel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		// The 400 by 40 preferred size sets the panel's height, since the main layout keeps it at
		// preferred size vertically.
		claheParamsPanel.setPreferredSize(new java.awt.Dimension(400, 40));
		claheLabel.setText("Paramètres CLAHE :");
		radiusLabel.setText("Rayon");
		// Defaults are radius 256, bins 256 and slope 5.0; they are parsed as Integer, Integer and
		// Float only for the CLAHE entry, and any parse or setter exception stops the run with an
		// error box.
		radiusField.setText("256");
		binsLabel.setText("Bins");
		binsField.setText("256");
		// A text field fires an action event when Enter is pressed; the run itself reads these
		// fields directly when it starts.
		binsField.addActionListener(new CedricNoOpActionListenerA(this));
		slopeLabel.setText("Pente");
		slopeField.setText("5.0");
		slopeField.addActionListener(new CedricNoOpActionListenerB(this));
		javax.swing.GroupLayout claheParamsPanelLayout = new javax.swing.GroupLayout(claheParamsPanel);
		claheParamsPanel.setLayout(claheParamsPanelLayout);
		// One row of label, radius, bins and slope pairs separated by 6-pixel gaps, each field 40
		// pixels wide.
		claheParamsPanelLayout.setHorizontalGroup(
			claheParamsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(claheParamsPanelLayout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(claheLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(radiusLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(radiusField, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(6, 6, 6)
				.addComponent(binsLabel)
				.addGap(6, 6, 6)
				.addComponent(binsField, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(6, 6, 6)
				.addComponent(slopeLabel)
				.addGap(6, 6, 6)
				.addComponent(slopeField, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(15, Short.MAX_VALUE))
		);
		// Labels are offset 11 pixels and fields 6 pixels from the top, so the text lines up by
		// fixed offsets rather than by baseline groups.
		claheParamsPanelLayout.setVerticalGroup(
			claheParamsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(claheParamsPanelLayout.createSequentialGroup()
				.addGroup(claheParamsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(claheParamsPanelLayout.createSequentialGroup()
						.addGap(11, 11, 11)
						.addComponent(claheLabel))
					.addGroup(claheParamsPanelLayout.createSequentialGroup()
						.addGap(6, 6, 6)
						.addGroup(claheParamsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
							.addComponent(radiusField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(radiusLabel)))
					.addGroup(claheParamsPanelLayout.createSequentialGroup()
						.addGap(11, 11, 11)
						.addComponent(binsLabel))
					.addGroup(claheParamsPanelLayout.createSequentialGroup()
						.addGap(6, 6, 6)
						.addComponent(binsField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(claheParamsPanelLayout.createSequentialGroup()
						.addGap(11, 11, 11)
						.addComponent(slopeLabel))
					.addGroup(claheParamsPanelLayout.createSequentialGroup()
						.addGap(6, 6, 6)
						.addComponent(slopeField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addGap(6, 6, 6))
		);
		claheParamsPanel.setLayer(claheLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		claheParamsPanel.setLayer(radiusLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		claheParamsPanel.setLayer(radiusField, javax.swing.JLayeredPane.DEFAULT_LAYER);
		claheParamsPanel.setLayer(binsLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		claheParamsPanel.setLayer(binsField, javax.swing.JLayeredPane.DEFAULT_LAYER);
		claheParamsPanel.setLayer(slopeLabel, javax.swing.JLayeredPane.DEFAULT_LAYER);
		claheParamsPanel.setLayer(slopeField, javax.swing.JLayeredPane.DEFAULT_LAYER);

		// Quit and Infos menu items each get a delegate listener that receives this frame.
		fileMenu.setText("Fichier");
		quitMenuItem.setText("Quitter");
		quitMenuItem.addActionListener(new CedricActionDelegateB(this));
		fileMenu.add(quitMenuItem);
		menuBar.add(fileMenu);
		helpMenu.setText("Aide");
		infoMenuItem.setText("Infos");
		infoMenuItem.addActionListener(new CedricActionDelegateC(this));
		helpMenu.add(infoMenuItem);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
		// The main layout is installed on the content pane, which holds all panels and rows.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Output row first, then a block with the algorithm row, the input row with the filter
		// panel under its field, and both parameter panels sharing one width; the run button sits
		// alone, 165 pixels from the left.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(outputLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(outputField)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(outputBrowseButton)
						.addGap(16, 16, 16))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addGroup(layout.createSequentialGroup()
								.addComponent(algorithmLabel)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(algorithmCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 320, javax.swing.GroupLayout.PREFERRED_SIZE))
							.addGroup(layout.createSequentialGroup()
								.addComponent(inputLabel)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
									.addComponent(filterPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
									.addGroup(layout.createSequentialGroup()
										.addComponent(inputField, javax.swing.GroupLayout.PREFERRED_SIZE, 248, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(inputBrowseButton))))
							.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
								.addComponent(claheParamsPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(stretchPanel, javax.swing.GroupLayout.Alignment.LEADING)))
						.addGap(0, 0, Short.MAX_VALUE))))
			.addGroup(layout.createSequentialGroup()
				.addGap(165, 165, 165)
				.addComponent(runButton)
				.addGap(0, 0, Short.MAX_VALUE))
		);
		// From top to bottom: input row, filters, algorithm, stretch parameters, a flexible gap,
		// CLAHE parameters, output row, run button.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(17, 17, 17)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(inputLabel)
					.addComponent(inputField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(inputBrowseButton))
				.addGap(18, 18, 18)
				.addComponent(filterPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(37, 37, 37)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(algorithmCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(algorithmLabel))
				.addGap(18, 18, 18)
				.addComponent(stretchPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(claheParamsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(34, 34, 34)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(outputLabel)
					.addComponent(outputField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(outputBrowseButton))
				.addGap(18, 18, 18)
				.addComponent(runButton)
				.addContainerGap())
		);

		claheParamsPanel.getAccessibleContext().setAccessibleDescription("");

        // Sizes the frame from the preferred sizes the layouts compute, so it must come after
        // every layout and menu step above.
        pack();
    }                        
	// Class variables ----------------------------------------------------------------------------
    private JLabel algorithmLabel;
    /**
     * Raw type, but it holds the String model set in initComponents and the run reads only its
     * selected index. The package-visible fields in this list are read by listeners in this
     * package; the private ones are used only inside initComponents.
     */
    JComboBox algorithmCombo;
    private JButton outputBrowseButton;
    private JToggleButton inputBrowseButton;
    JTextField minField;
    JTextField maxField;
    private JLabel minLabel;
    private JLabel maxLabel;
    private JLabel stretchLabel;
    private JLayeredPane stretchPanel;
    /**
     * Holds the chosen input folder; the run checks it is not empty and lists files from it.
     */
    JTextField inputField;
    private JButton runButton;
    private JLabel inputLabel;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenuItem quitMenuItem;
    private JLabel outputLabel;
    /**
     * Destination folder text; each output path is built from it, a "/", the base name and ".png".
     */
    JTextField outputField;
	private JMenu helpMenu;
    private JMenuItem infoMenuItem;
    JTextField binsField;
    private JLayeredPane claheParamsPanel;
    private JLabel claheLabel;
    private JLabel radiusLabel;
    private JLabel binsLabel;
    private JLabel slopeLabel;
    JTextField radiusField;
    JTextField slopeField;
	/**
	 * The name filter matches anywhere in a file name and the type filter only at its end; the run
	 * listener applies both case-sensitively.
	 */
	JTextField nameFilterField;
	JTextField typeFilterField;
	private JLabel typeFilterLabel;
	private JLabel nameFilterLabel;
	private JLayeredPane filterPanel;
}
