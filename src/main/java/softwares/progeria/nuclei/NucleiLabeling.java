/*
 * Runs a Swing session in which an expert grades nucleus images one at a time. The constructor
 * builds the frame, blocks on lock until baseDirectory is set, reads Tirage as pairs of paths and
 * opens timestamped Labeling_ and FocisWholes_ output files. It then loops on the constructing
 * thread: it loads a pair, enables the buttons and waits on lock until a button handler on the
 * event thread calls saveDiagnosis, which writes one line per file and sets answered. saveAndExit
 * writes the unanswered pairs back to Tirage. createTirage builds a new Tirage in random pair
 * order.
 */
package softwares.progeria.nuclei;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import dialogs.MessageBox;
import app.math.shape.Offset;
import geometry.catching.CatchingAreaList;
import imaging.ArrayCompare;
import image.contour.BlobAnalyzer;
import markers.TimedMarkers;

public class NucleiLabeling extends JFrame
{
	private Box mainBox;
	private Box diagnosisBox;
	private Box controlBox;
	/**
	 * The frame is sized to the content plus a margin on each side, which gives 1100 by 950 with
	 * these values.
	 */
	private int contentWidth  = 1000;
	private int contentHeight = 850;
	private int margin = 50;
	/**
	 * Only its parity is used, by refreshView, to alternate the frame size.
	 */
	private int zoomToggle = 0;
	/**
	 * Scale applied to both image views; 1.0 matches the zoom list's initial index 1.
	 */
	private double zoomFactor = 1.0;
	private Scanner tirageScanner = null;
	private DataOutputStream focisOutput = null;
	private DataOutputStream resultOutput = null;
	private String currentFileName = null;
	/**
	 * Not assigned in this class; it must be set before the first wait on lock ends, because the
	 * Tirage, Labeling_ and FocisWholes_ paths are built from it.
	 */
	String baseDirectory = null;
	private File tirageFile = null;
	/**
	 * Flat list of pairs: an even index holds a nucleus image path and the next odd index its
	 * original image; the front pair is the nucleus on screen.
	 */
	private List<String> tirageEntries = null;
	private BufferedImage originalImage = null;
	private BufferedImage markedImage = null;
	private BufferedImage nucleusImage = null; 
	private JButton segmentationErrorButton = null;
	private JButton focisMarkButton = null; 
	private JButton foldedButton = null; 
	private JButton unusableButton = null; 
	private JButton truncatedButton = null; 
	private JButton overlappedButton = null; 
	private JButton holesMarkButton = null; 
	private JButton validateButton = null;
	private JList zoomList = null;
	private JList shapeList = null;
	private JList textureList = null;
	private JList sizeList = null;
	private JList diagnosisList = null;
	private JPanel mainPanel = null;
	private JRadioButton rimMarkedRadio = null;
	private JRadioButton rimRegularRadio = null;
	private JScrollPane imageScrollPane = null;
	private JScrollPane markedScrollPane = null;
	/**
	 * Monitor shared by the constructing thread, which waits, and the button handlers, which
	 * notify.
	 */
	Object lock = new Object();
	private TimedMarkers timer = null;
	private BlobAnalyzer currentNucleus = null;
	/**
	 * Marker of the nucleus currently shown; saveDiagnosis reads it and then removes it.
	 */
	private int timerIndex;
	/**
	 * Volatile because the event thread sets it in saveDiagnosis while the constructing thread
	 * reads it.
	 */
	private volatile boolean answered = false;
	/**
	 * Points marked on the current nucleus; they are cleared for each pair and written by
	 * saveDiagnosis.
	 */
	CatchingAreaList focisPoints = new CatchingAreaList( (byte) 0 );
	CatchingAreaList holePoints = new CatchingAreaList( (byte) 0 );
	private int markRadius = 10;
	/**
	 * 0 shows no marks, 1 shows foci and 2 shows holes in refreshMarkedImage; the zoom listener
	 * resets it to 0.
	 */
	int markMode = 0;
	
	public NucleiLabeling()
	{
		super( "Diagnostic des noyaux, noyaux par noyaux." );
		
		// Both point lists get markRadius as catching area, the same value used for the side of
		// the drawn mark squares.
		focisPoints.setCatchingArea(markRadius);
		holePoints.setCatchingArea(markRadius);
		
		// The output file timestamp is taken here, at construction, before any expertise is
		// opened.
		Calendar calendar = Calendar.getInstance();
		timer = new TimedMarkers();
		
		final NucleiLabeling window = this;		
		window.addWindowListener( new ClosingListener( this ) ); 
		window.setSize( window.contentWidth + 2*window.margin, window.contentHeight + 2*window.margin );
		window.setLocation( 200, 0 );
		
		mainBox = Box.createHorizontalBox();
		diagnosisBox = Box.createVerticalBox();
		controlBox = Box.createVerticalBox();

		JLabel noyauLabel = new JLabel( "Noyau" );
		noyauLabel.setForeground( Color.BLUE );
		JLabel zoomLabel = new JLabel( "Zoom -> " );	
		String[] zoomData = { "50 %", "100 %", "150 %", "200 %", "250 %", "300 %" };
		zoomList = new JList( zoomData );
		zoomList.setSelectedIndex( 1 );
		JPanel zoomPanel = new JPanel( );
		zoomPanel.add( zoomLabel );
		zoomPanel.add( zoomList );
		
		// Index i maps to a factor of (i+1)*0.5, e.g. index 3 gives 2.0; any zoom change also
		// leaves marking mode.
		zoomList.addListSelectionListener( e -> {
			
			// Change zoom factor and refresh display.
			switch( zoomList.getSelectedIndex() ) {
				case 0  : zoomFactor = 0.5; 								break;
				case 1	: zoomFactor = 1.0; 								break;
				case 2	: zoomFactor = 1.5; 								break;
				case 3	: zoomFactor = 2.0; 								break;
				case 4	: zoomFactor = 2.5; 								break;
				case 5	: zoomFactor = 3.0; 								break;
				default	: throw new Error( "Default: unfnow value of zoom = " + zoomList.getSelectedIndex() );
			}
			markMode = 0;
			refreshView();
			
		});
		
		// Only the marked view receives mouse events, so foci and holes are placed on that pane.
		LabelingMouseListener mouseListener = new LabelingMouseListener( this );
		imageScrollPane = new JScrollPane();
		markedScrollPane = new JScrollPane();
		imageScrollPane.setDoubleBuffered( true );
		markedScrollPane.setDoubleBuffered( true );
		markedScrollPane.addMouseListener( mouseListener );
		markedScrollPane.addMouseMotionListener( mouseListener );
		
		segmentationErrorButton = new JButton( "Erreur de segmentation" );
		segmentationErrorButton.setEnabled( false );
		// Each of the five answer buttons uses the same order: disable the buttons so this nucleus
		// gets no second answer, write both lines, then notify the waiting loop.
		segmentationErrorButton.addActionListener( e -> {	 
			setButtonsEnabled( false );
			// The diagnosis lists are not checked here, so any list left unselected is written as
			// -1.
			saveDiagnosis(1, 0, 0, 0, 0 );	
			// saveDiagnosis has already set answered, so the woken loop leaves its wait and moves
			// to the next pair.
			synchronized ( lock ) { lock.notify();	}
		});

		overlappedButton = new JButton( "Noyaux superposes/colles/mitose" );
		overlappedButton.setEnabled( false );
		overlappedButton.addActionListener( e -> {	
			setButtonsEnabled( false );
			saveDiagnosis(0, 1, 0, 0, 0 );	
			synchronized ( lock ) { lock.notify();	}
		});

		truncatedButton = new JButton( "Noyau coupe (sur le bord)" );
		truncatedButton.setEnabled( false );
		truncatedButton.addActionListener( e -> {	 
			setButtonsEnabled( false );
			saveDiagnosis(0, 0, 1, 0, 0 );	
			synchronized ( lock ) { lock.notify();	}
		});

		foldedButton = new JButton( "Noyau replie/dechire" );
		foldedButton.setEnabled( false );
		foldedButton.addActionListener( e -> {	 
			setButtonsEnabled( false );
			saveDiagnosis(0, 0, 0, 1, 0 );	
			synchronized ( lock ) { lock.notify();	}
		});

		unusableButton = new JButton( "Noyau inexploitable" );
		unusableButton.setEnabled( false );
		unusableButton.addActionListener( e -> {
			setButtonsEnabled( false );
			saveDiagnosis(0, 0, 0, 0, 1 );	
			synchronized ( lock ) { lock.notify();	}
		});

		controlBox.setDoubleBuffered( true );
		controlBox.add(noyauLabel);	
		controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( zoomPanel );	
	    controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( imageScrollPane );	
	    controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( segmentationErrorButton );
		controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( overlappedButton );
		controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( truncatedButton );	
		controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( foldedButton );
		controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( unusableButton );	
		controlBox.add( Box.createRigidArea( new Dimension( margin, 5 )));
		controlBox.add( markedScrollPane );
	
		JLabel diagnosisTitle = new JLabel( "Diagnostic des noyaux" );
		diagnosisTitle.setForeground( Color.BLUE );	
		JLabel shapeLabel = new JLabel( "Forme -> " );	
		String[] shapeData = { "Normale (convexe)", "Anormale (boursouflee)", "Incertaine" };
		shapeList = new JList( shapeData );
		JPanel shapePanel = new JPanel( );
		shapePanel.add( shapeLabel );
		shapePanel.add( shapeList );

		JLabel textureLabel = new JLabel( "<- Texture" );	
		String[] textureData = { "Homogene", "Non homogene", "Incertaine" };
		textureList = new JList( textureData );
		JPanel texturePanel = new JPanel( );
		texturePanel.add( textureList );
		texturePanel.add( textureLabel );

		Box shapeTextureBox = Box.createHorizontalBox();
		shapeTextureBox.add( shapePanel );
		shapeTextureBox.add( texturePanel );

	    JLabel sizeLabel = new JLabel( "Taille -> " );	
		String[] sizeData = { "Normale", "Anormale (petite/grosse)", "Incertaine" };
		sizeList = new JList( sizeData );
		JPanel sizePanel = new JPanel( );
		sizePanel.add( sizeLabel );
		sizePanel.add( sizeList );
	 
		focisMarkButton = new JButton( "Marquer les focis" );
		focisMarkButton.setEnabled( false );
		focisMarkButton.addActionListener( e -> {
			
			// Changing the zoom runs the zoom listener, which resets markMode to 0; markMode is
			// assigned afterwards so that mode 1 survives.
			zoomList.setSelectedIndex( 1 ); // Zoom toujours a 100%
			markMode = 1;
			refreshView();
			
		});

		holesMarkButton = new JButton( "Marquer les trous" );
		holesMarkButton.setEnabled( false );
		holesMarkButton.addActionListener( e -> {
			
			// Same order as the foci button; mode 2 shows the hole marks in yellow.
			zoomList.setSelectedIndex( 1 ); // Zoom toujours a 100%
			markMode = 2;
			refreshView();
			
		});

		JLabel diagnosisLabel = new JLabel( "Diagnostic -> " );	
		String[] diagnosisData = { "Normal (Sain)", "Anormal (Pathologique)", "Incertain" };
		diagnosisList = new JList( diagnosisData );
		JPanel diagnosisPanel = new JPanel( );
		diagnosisPanel.add( diagnosisLabel );
		diagnosisPanel.add( diagnosisList );

		// The radios share no group, so both, one or neither may be on; each one is written as its
		// own 0 or 1 flag.
		rimMarkedRadio = new JRadioButton( "Rim marquee" );
		rimRegularRadio = new JRadioButton( "Rim reguliere" );

		validateButton = new JButton( "Valider le diagnostic" );
		validateButton.setEnabled( false );
		validateButton.addActionListener( e -> {
			
			// Only the four lists are required; the radios and marks are optional.
			if ( ( shapeList.getSelectedIndex() >= 0 ) && ( textureList.getSelectedIndex() >= 0 ) 
					&& ( sizeList.getSelectedIndex() >= 0 ) && ( diagnosisList.getSelectedIndex() >= 0 ) )
			{
				setButtonsEnabled( false );
				// All five error flags are 0 for a validated diagnosis.
				saveDiagnosis( 0, 0, 0, 0, 0 );
				synchronized ( lock ) { lock.notify(); }			
			}
			else {
				// The buttons stay enabled, so the expert can fill the missing list and validate
				// again.
				new MessageBox( 0, "Au moins un champs non renseigne.",
								"Diagnostic incomplet" );
			}
			
		});

		diagnosisBox.setDoubleBuffered( true );
		diagnosisBox.add( diagnosisTitle );
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 10 )));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 5 )));
		diagnosisBox.add( shapeTextureBox );
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 5 )));
		diagnosisBox.add( sizePanel );
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 5 )));
		diagnosisBox.add( focisMarkButton );
		diagnosisBox.add( holesMarkButton );
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 5 )));
		diagnosisBox.add( rimMarkedRadio );
		diagnosisBox.add( rimRegularRadio );
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 5 )));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 5 )));
		diagnosisBox.add( diagnosisPanel );
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 5 )));
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 15 )));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( new JSeparator( ));
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 10 )));
		diagnosisBox.add( validateButton );
		diagnosisBox.add( Box.createRigidArea( new Dimension( 50, 10 )));
		diagnosisBox.add( new JSeparator( ));

		mainBox.setDoubleBuffered( true );
		mainBox.add( controlBox );
		mainBox.add( Box.createRigidArea( new Dimension( 2*margin, margin )));
		mainBox.add( diagnosisBox );

		mainPanel = new JPanel();
		mainPanel.add( mainBox );
		mainPanel.setVisible( true );
		mainPanel.setPreferredSize( new Dimension( contentWidth, contentHeight - margin));
		mainPanel.setDoubleBuffered( true );

		window.setContentPane( mainPanel );
		
		//  Construction de la barre de menu.
		NucleiLabeling frame = window;
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu( "Fichier" );
		JMenuItem newItem = new JMenuItem( "Nouvelle expertise" );
		newItem.addMouseListener( new ExpertCreateListener( frame ));
		JMenuItem openItem = new JMenuItem( "Ouvrir expertise" );
		openItem.addMouseListener( new OpenExpertiseListener( frame ));
		JMenuItem quitItem = new JMenuItem( "Quitter" );
		quitItem.addMouseListener( new QuitListener( frame ));
		fileMenu.add( newItem );
		fileMenu.add( openItem );
		fileMenu.add( new JSeparator( ));
		fileMenu.add( quitItem );
		menuBar.add( fileMenu );
		window.setJMenuBar( menuBar );

		// Afficher la fenêtre -> Attente de la création d'une nouvelle expertise ou de l'ouverture d'une existante. 
		window.setVisible( true );
		// The buttons stay off until the first nucleus is loaded, since saveDiagnosis needs the
		// output streams and currentFileName.
		setButtonsEnabled( false );

		// Blocks the constructing thread until other code notifies lock after choosing or creating
		// an expertise.
		synchronized ( lock ) {
			try { lock.wait(); } 
			catch ( InterruptedException e1 ) { e1.printStackTrace(); }
		}

		// Gestion du tirage 
		tirageFile = new File( baseDirectory + "/Tirage" );
		if ( !tirageFile.exists() ) {
			new MessageBox( 0, "Aucun fichier de tirage trouve pour cet expert !\nDonnees corrompues !", 
							"Erreur de donnees");
			System.exit( 0 );
		}	
		
		try {
				
			tirageEntries = new ArrayList<String>(113);
			tirageScanner = new Scanner( tirageFile );
				
			// Each pass reads two lines, the nucleus image path and then its original image path,
			// so the file is expected to hold whole pairs.
			while ( tirageScanner.hasNext() ) {
					
				tirageEntries.add( tirageScanner.nextLine());
				tirageEntries.add( tirageScanner.nextLine());
				
			}
				
			tirageScanner.close();
			
			// Calendar.MONTH is zero-based, hence the +1; each part is zero-padded to two digits,
			// e.g. a MONTH of 2 gives "03" and a minute of 7 gives "07".
			String month = ((calendar.get( Calendar.MONTH ) + 1) < 10 ? 
									"0" + String.valueOf( calendar.get( Calendar.MONTH ) + 1 ): 
									String.valueOf( calendar.get( Calendar.MONTH ) + 1 ));
			String day   = ((calendar.get( Calendar.DAY_OF_MONTH   ) < 10 ) ? 
									"0" + String.valueOf( calendar.get( Calendar.DAY_OF_MONTH   )): 
									String.valueOf( calendar.get( Calendar.DAY_OF_MONTH   )));
			String hour  = ((calendar.get( Calendar.HOUR_OF_DAY    ) < 10 ) ? 
									"0" + String.valueOf( calendar.get( Calendar.HOUR_OF_DAY    )): 
									String.valueOf( calendar.get( Calendar.HOUR_OF_DAY    )));
			String minute= ((calendar.get( Calendar.MINUTE         ) < 10 ) ? 
									"0" + String.valueOf( calendar.get( Calendar.MINUTE         )): 
									String.valueOf( calendar.get( Calendar.MINUTE         )));
						
			// With month "03", day "05", hour "09" and minute "07" the name is
			// Labeling_<year>_03_05_09_07; FocisWholes_ uses the same suffix.
			File resultFile = new File( baseDirectory + "/Labeling_" + 
										 calendar.get( Calendar.YEAR  ) + "_" + month + "_" + day + "_" + hour + "_" + minute );
			resultFile.createNewFile();
			// Both streams stay open for the whole session, and saveDiagnosis appends one line to
			// each per nucleus.
			resultOutput = new DataOutputStream ( new FileOutputStream ( resultFile ));
			
			File focisPointsFile = new File( baseDirectory + "/FocisWholes_" + 
										 calendar.get( Calendar.YEAR  ) + "_" + month + "_" + day + "_" + hour + "_" + minute );
			focisPointsFile.createNewFile();
			focisOutput = new DataOutputStream ( new FileOutputStream ( focisPointsFile ));
			
		} catch ( FileNotFoundException fnfe ) { fnfe.printStackTrace(); } catch ( IOException ioe ) { ioe.printStackTrace(); }
		// Without both output files no answer can be saved, so the program exits.
		if ( resultOutput == null || focisOutput == null ) {
			new MessageBox( 0, "Impossible de creer les fichiers de resultats !", 
							"Erreur de donnees");
			System.exit( 0 );
		}
			
		// Gestion des noyaux.
		try {
			
			// One pass per pair; the loop ends once every pair has been answered and removed.
			while ( tirageEntries.size() > 0 )
			{
				nucleusImage = null;
				originalImage = null;
				markedImage = null;
				
				// currentFileName comes from the nucleus image path and ends both output lines.
				setFileNameFromPath( tirageEntries.get( 0 ));
				nucleusImage = ArrayCompare.readImageByName( tirageEntries.get( 0 ));
				originalImage = ImageIO.read( new File(tirageEntries.get( 1 )));
				// The original is read twice: originalImage stays untouched for imageScrollPane
				// and for erasing marks, while markedImage receives the red labels and mark
				// squares.
				markedImage = ImageIO.read( new File(tirageEntries.get( 1 )));
				
				// Analyse de la silhouette du noyau
				currentNucleus = null;
				currentNucleus = new BlobAnalyzer( nucleusImage );
				currentNucleus.process( true, false );
				
				// Boucle de traitement du noyau par l'expert
				focisPoints.clear();
				holePoints.clear();
				shapeList.clearSelection();
				textureList.clearSelection();
				sizeList.clearSelection();
				diagnosisList.clearSelection();
				rimMarkedRadio.setSelected( false );
				rimRegularRadio.setSelected( false );
				// Shows the new images and changes the frame size so the new viewports are laid
				// out.
				refreshView();
				
				// Released by the notify of a diagnosis button on the event thread, once
				// saveDiagnosis has set answered.
				synchronized ( lock ) {
					
					// Starts a per-nucleus marker that saveDiagnosis reads and removes. It is set
					// before the buttons are enabled, and no notify can pass before the wait.
					answered = false;
					timerIndex = timer.addMarker();
					setButtonsEnabled( true );
					// The loop rechecks answered, so a wake-up without saveDiagnosis having run
					// does not skip a nucleus.
					while ( !answered ) {
						try { lock.wait(); } 
						catch ( InterruptedException e ) { e.printStackTrace(); }
					}
					
				}
				
				// Two removals drop the answered pair, so the next pair moves to indexes 0 and 1.
				tirageEntries.remove( 0 );
				tirageEntries.remove( 0 );
				
			}
		
		} catch ( IOException ioe ) { 
			
			// An unreadable image ends the loop; its pair has not been removed, so saveAndExit
			// writes it back with the rest.
			ioe.printStackTrace(); 
			
		}	
		
		// Sauvegarde du tirage et fermeture de la fenetre
		this.saveAndExit();	
	}
	
	/**
	 * Also reached from the window closing listener. Rewrites Tirage with the pairs left
	 * unanswered, so the next session resumes there. With no expertise opened (no Tirage read),
	 * only the exit happens.
	 */
	final void saveAndExit()
	{
		// resultOutput is closed first so the Labeling file is complete, and then the same field
		// is reused for the Tirage stream.
		try {
			// Sauvegarde du tirage
       		if ( resultOutput != null ) resultOutput.close();					
       		
       		resultOutput = null;
       		if ( tirageEntries != null ) {
				resultOutput = new DataOutputStream ( new FileOutputStream ( baseDirectory + "/Tirage" ));
	       		Iterator <String> i = tirageEntries.iterator();
				while ( i.hasNext() ){		
					// The remaining entries are written one per line in their current order, which
					// keeps each pair together.
					resultOutput.write(( i.next() + "\n" ).getBytes( "ASCII" ));
				}
				resultOutput.close();
				System.err.println("Temps de travail : " + timer.elapsedSeconds( 0 ) + "s");
       		}
		}
		catch ( IOException ioe) { ioe.printStackTrace(); }

	   System.exit( 0 );	
	}
	
	private void setFileNameFromPath( final String path )
	{
		// For "/x/dirA/img.png" the first loop stops just past the last '/', and the second walks
		// back to the '/' before "dirA", giving "dirA/img.png". The path needs at least two '/'
		// characters.
		int start = path.length() - 1;
		
		while( path.charAt( start-- ) != '/' );
		while( path.charAt( start ) != '/' ) start--;
		currentFileName = path.substring( start+1 );
		
	}
	
	final void refreshMarkedImage()
	{
		// Copying the original over markedImage erases the labels and squares of the previous
		// refresh before they are redrawn.
		markedImage.createGraphics().drawImage( originalImage, 0, 0, null );
		// Each offset in currentNucleus.labels is painted in this colour over the copied original.
		for( Offset p : currentNucleus.labels.getItems() ) {			
			markedImage.setRGB( p.x, p.y, -55000 ); // Rouge
		}
	
		// These are the offsets that centre the image inside the pane; points are shifted by them
		// before drawing, so they are taken as scroll-pane coordinates.
		int xPos = (markedScrollPane.getWidth() - markedImage.getWidth())/2;
		int yPos = (markedScrollPane.getHeight() - markedImage.getHeight())/2;
		
		Graphics g = markedImage.createGraphics();
		// Only the points of the active mode are shown: foci in blue for mode 1, holes in yellow
		// for mode 2, and none for mode 0.
		if ( markMode == 1 ) {
			
			g.setColor( Color.BLUE );
			Iterator <Offset> i = focisPoints.iterator();
			
			while( i.hasNext() ) {
				Offset p = i.next(); 
				// With markRadius 10 the square is 10 pixels wide and starts 7 pixels left of and
				// above the shifted point; e.g. xPos 100 and p.x 250 give a left edge of 143.
				g.drawRect( p.x - markRadius/2 - 2 - xPos, p.y - markRadius/2 - 2 - yPos, markRadius, markRadius );			
			}	
			
		} else if ( markMode == 2 ) {
			
			g.setColor( Color.YELLOW );
			Iterator <Offset> i = holePoints.iterator();
			
			while( i.hasNext() ) {
				Offset p = i.next(); 
				g.drawRect( p.x - markRadius/2 - 2 - xPos, p.y - markRadius/2 - 2 - yPos, markRadius, markRadius );			
			}		
		}
	
		// The marks are drawn into the full-size image and are scaled with it for display.
		int zoomWidth  = (int)(originalImage.getWidth() * zoomFactor);
		int zoomHeight = (int)(originalImage.getHeight() * zoomFactor);
		markedScrollPane.setViewportView( new JLabel( new ImageIcon( markedImage.getScaledInstance( zoomWidth, zoomHeight, Image.SCALE_DEFAULT ))));

	}
	
	/**
	 * Does nothing while no nucleus images are loaded.
	 */
	private void refreshView()
	{	
		// The guard matters at start-up, when the zoom list can change before any pair is read.
		if ( originalImage == null || markedImage == null || currentNucleus == null ) return;
		int zoomWidth  = (int)( originalImage.getWidth() * zoomFactor );
		int zoomHeight = (int)( originalImage.getHeight() * zoomFactor );

		refreshMarkedImage();
		// Both views use the same scaled size, so they match at any zoom.
		imageScrollPane.setViewportView( new JLabel( new ImageIcon( originalImage.getScaledInstance( zoomWidth, zoomHeight, Image.SCALE_DEFAULT ))));
		
		// Un coup la fenetre s'agrandit, un coup elle retrecit
		if ( (zoomToggle%2) == 0 ) setSize( contentWidth + 2*margin-1, contentHeight + 2*margin-1 );
		else 					   setSize( contentWidth + 2*margin+1, contentHeight + 2*margin+1 );   
		// Flipping the parity makes every call a real size change: the frame alternates between
		// 1099 by 949 and 1101 by 951.
		zoomToggle++;   
		
	}
	
	private void saveDiagnosis( int sError, int overlapped, int truncated, int folded, int unusable )
	{
		try {
			
			// FocisWholes line: file name, foci count, the x y of each foci point, then the x y of
			// each hole point. The hole count appears only in the result line, which a reader
			// needs to split the coordinates.
			focisOutput.write(( currentFileName + " " ).getBytes( "ASCII" ));
			focisOutput.write(( focisPoints.count() + " " ).getBytes( "ASCII" ));
			
			Iterator <Offset> i = focisPoints.iterator();
			while( i.hasNext() ) {
				Offset p = i.next(); 
				focisOutput.write(( p.x + " " + p.y + " " ).getBytes( "ASCII" ));		
			}	
			
			i = holePoints.iterator();
			while( i.hasNext() ) {
				Offset p = i.next(); 
				focisOutput.write(( p.x + " " + p.y + " " ).getBytes( "ASCII" ));		
			}	
			
				
			focisOutput.write( "\n".getBytes( "ASCII" ));
			
			// Result line, in order: shape, texture and size indexes, foci and hole counts, two
			// rim flags, five error flags, diagnosis index, seconds spent, file name. E.g. a
			// segmentation error with nothing chosen starts "-1 -1 -1 0 0 0 0 1 0 0 0 0 -1".
			resultOutput.write(( shapeList.getSelectedIndex() + " " ).getBytes( "ASCII" ));
			resultOutput.write(( textureList.getSelectedIndex() + " " ).getBytes( "ASCII" ));
			resultOutput.write(( sizeList.getSelectedIndex() + " " ).getBytes( "ASCII" ));
			resultOutput.write(( focisPoints.count() + " " ).getBytes( "ASCII" ));
			resultOutput.write(( holePoints.count() + " " ).getBytes( "ASCII" ));

			if ( rimMarkedRadio.isSelected() ) resultOutput.write( "1 ".getBytes( "ASCII" ));
			else resultOutput.write( "0 ".getBytes( "ASCII" ));
			if ( rimRegularRadio.isSelected() ) resultOutput.write( "1 ".getBytes( "ASCII" ));
			else resultOutput.write( "0 ".getBytes( "ASCII" ));
			
			// Exactly one flag is 1 for an error button, and all are 0 for validate.
			resultOutput.write(( sError + " " ).getBytes( "ASCII" ));
			resultOutput.write(( overlapped + " " ).getBytes( "ASCII" ));
			resultOutput.write(( truncated + " " ).getBytes( "ASCII" ));
			resultOutput.write(( folded + " " ).getBytes( "ASCII" ));
			resultOutput.write(( unusable + " " ).getBytes( "ASCII" ));
			
			resultOutput.write(( diagnosisList.getSelectedIndex() + " " ).getBytes( "ASCII" ));
			// Seconds for the marker started when this nucleus's buttons were enabled; the marker
			// is then removed.
			resultOutput.write(( timer.elapsedSeconds( timerIndex ) + " " ).getBytes( "ASCII" ));
			timer.removeMarker( timerIndex );
						
			// This leading space follows the trailing one above, so two spaces come before the
			// file name.
			resultOutput.write(( " " + currentFileName ).getBytes( "ASCII" ));
			resultOutput.write( "\n".getBytes( "ASCII" ));
		}
		catch ( UnsupportedEncodingException uee ) { uee.printStackTrace(); }
		catch ( IOException ioe) { ioe.printStackTrace(); } 
		// Lets the waiting loop go on to the next nucleus once both lines are written.
		answered = true;
		
	}
	
	private void setButtonsEnabled( boolean value )
	{
		// Covers the eight buttons only; the lists, radios and zoom stay usable while the loop
		// waits.
		segmentationErrorButton.setEnabled( value );
		focisMarkButton.setEnabled( value );
		overlappedButton.setEnabled( value );
		truncatedButton.setEnabled( value );
		foldedButton.setEnabled( value );
		unusableButton.setEnabled( value );
		validateButton.setEnabled( value );
		holesMarkButton.setEnabled( value );
	}

	public static void main(String[] args) 
	{
		// The constructor runs the whole session on the main thread and finishes through
		// System.exit, so it does not return normally.
		new NucleiLabeling();
	}
	
	/**
	 * Fills the new expert's Tirage.
	 */
	void setTirageFile( File file )
	{
		tirageFile = file;
		createTirage( file );
	}
	
	void createTirage( File file )
	{
		// Relative to the working directory; each subdirectory is read for pairs of nucleus and
		// original files.
		File[] directories = new File( "./Resultat_Extraction_Tous_Noyaux/" ).listFiles();
		List<String> paths = new ArrayList<String>(113);
		
		for ( int i = 0; i < directories.length; i++ ) {
			if ( directories[i].isDirectory() ) {
				File[] files = directories[i].listFiles();
				// listFiles order depends on the file system; sorted names keep each nucleus image
				// before its original.
				Arrays.sort( files );
				// Each pass takes two files, because the first add uses j++, so a directory is
				// expected to hold an even number of files.
				for ( int j = 0; j < files.length; j++ ) {
					// Only the first file of a pair is tested; when it is skipped, j moves by one,
					// so pairing starts at the next file.
					if ( !files[j].getName().equalsIgnoreCase( ".DS_Store" ) ) {
						// Insertion par paires a une position paire tiree au hasard
						int position;
						while ( (position = (int)(Math.random() * (paths.size() + 1))) % 2 == 1 );
						// paths.size() is always even, so the loop accepts any even index up to and
						// including it (0 when empty). The pair is inserted there without splitting an earlier
						// pair.
						paths.add( position, files[j++].getAbsolutePath() );
						paths.add( position + 1, files[j].getAbsolutePath() );
					}
				}
			}
		}
		
		try {
			// FileOutputStream replaces any existing content, so the file holds only the new
			// order, with one absolute path per line in ASCII.
			DataOutputStream stream = new DataOutputStream ( new FileOutputStream ( file ));
			Iterator <String> iterator = paths.iterator();
			while ( iterator.hasNext() ) {
				stream.write(( iterator.next() + "\n" ).getBytes( "ASCII" ));
			}
			stream.close();
		}
		catch ( UnsupportedEncodingException uee ) { uee.printStackTrace(); }
		catch ( IOException ioe ) { ioe.printStackTrace(); }
	}

}
