package characterization.textures.statisticalmatrices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Start job of the texture window on generated 8-bit images: a 2D folder with a flat image
 * and an image of two flat halves (gray 100 | 200, which the 8-level linear reducer codes as levels
 * 4 | 7), both inside a border of the forbidden value 0, and a 3D folder holding one volume of three
 * such two-halves slices.
 */
public class StatisticalMatricesGUITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StatisticalMatricesGUI gui;
	private File images, volumes;

	@Before
	public void setUp() throws Exception {
		images = tmp.newFolder( "images" );
		write( new File( images, "flat.png" ), 100, 100 );
		write( new File( images, "halves.png" ), 100, 200 );
		volumes = tmp.newFolder( "volumes" );
		File volume = new File( volumes, "halves" );
		volume.mkdir();
		for( int z = 0; z < 3; z++ )
			write( new File( volume, "s_0" + z + ".png" ), 100, 200 );
		gui = new StatisticalMatricesGUI();
	}

	@After
	public void tearDown() {
		gui.dispose();
	}

	@Test
	public void sizeZoneMatricesCountTheFlatZones() throws Exception {
		List<String> szm = run( images, 0, 0, 0, "8", "Features_2D_SZM_Linear_8_0.txt" );
		assertEquals( 3, szm.size() );
		assertTrue( szm.get( 1 ).endsWith( "flat.png\"" ) );
		// one zone of one size, at level 4
		assertEquals( 1.0, value( szm, 0, "SZM_SZNU" ), 1e-9 );
		assertEquals( 16.0, value( szm, 0, "SZM_HGZE" ), 1e-9 );
		// two zones of the same size, at levels 4 and 7: (16 + 49) / 2
		assertEquals( 2.0, value( szm, 1, "SZM_SZNU" ), 1e-9 );
		assertEquals( 32.5, value( szm, 1, "SZM_HGZE" ), 1e-9 );
		// the gray-level spread of the zones: none, then 1.5 on each side of 5.5
		assertEquals( 0.0, value( szm, 0, "SZM_VARGL" ), 1e-9 );
		assertEquals( 1.5, value( szm, 1, "SZM_VARGL" ), 1e-9 );

		List<String> szm3D = run( volumes, 1, 0, 0, "8", "Features_3D_SZM_Linear_8_0.txt" );
		assertEquals( 2, szm3D.size() );
		assertEquals( 2.0, value( szm3D, 0, "SZM_SZNU" ), 1e-9 );
		assertEquals( 32.5, value( szm3D, 0, "SZM_HGZE" ), 1e-9 );

		// all the levels of a flat image give the same single zone, so its size emphasis is the SZM's
		List<String> multi = run( images, 0, 1, 0, null, "Features_2D_MultiSZM_Linear_-1_0.txt" );
		assertEquals( 3, multi.size() );
		assertEquals( value( szm, 0, "SZM_SZE" ), value( multi, 0, "MultiSZM_SZE" ), 1e-9 );
		assertEquals( 2, run( volumes, 1, 1, 0, null, "Features_3D_MultiSZM_Linear_-1_0.txt" ).size() );
	}

	@Test
	public void runLengthMatricesWeighTheRunsByTheirLevel() throws Exception {
		// the two halves are translates of each other, so both levels hold the same runs
		List<String> rlm = run( images, 0, 2, 0, "8", "Features_2D_RLM_Linear_8_0.txt" );
		assertEquals( 3, rlm.size() );
		assertEquals( 16.0, value( rlm, 0, "RLM_HGLRE" ), 1e-9 );
		assertEquals( 32.5, value( rlm, 1, "RLM_HGLRE" ), 1e-9 );
		List<String> rlm3D = run( volumes, 1, 2, 0, "8", "Features_3D_RLM_Linear_8_0.txt" );
		assertEquals( 32.5, value( rlm3D, 0, "RLM_HGLRE" ), 1e-9 );

		List<String> multi = run( images, 0, 3, 0, null, "Features_2D_MultiRLM_Linear_-1_0.txt" );
		assertEquals( value( rlm, 0, "RLM_SRE" ), value( multi, 0, "MultiRLM_SZE" ), 1e-9 );
		assertEquals( 2, run( volumes, 1, 3, 0, null, "Features_3D_MultiRLM_Linear_-1_0.txt" ).size() );
	}

	@Test
	public void multiMatricesWidenWhenAFinerPassHasLongerZonesAndRuns() throws Exception {
		// The histogram reducer groups 10 20 30 | 40 at 2 levels and 10 20 | 30 40 at 4 levels, so the
		// 4-level pass holds a zone of 28 pixels and a run of 7, past the 2-level pass's 20 and 5.
		File levels = tmp.newFolder( "levels" );
		writeColumns( new File( levels, "levels.png" ), 10, 20, 20, 30, 30, 40, 40, 40, 40, 40 );
		assertEquals( 2, run( levels, 0, 1, 2, null, "Features_2D_MultiSZM_Histogram_-1_0.txt" ).size() );
		assertEquals( 2, run( levels, 0, 3, 2, null, "Features_2D_MultiRLM_Histogram_-1_0.txt" ).size() );
	}

	@Test
	public void distanceZoneMatricesCountTheFlatZones() throws Exception {
		List<String> dzm = run( images, 0, 4, 0, "8", "Features_2D_DZM_Linear_8_0.txt" );
		assertEquals( 3, dzm.size() );
		assertEquals( 16.0, value( dzm, 0, "DZM_HGZE" ), 1e-9 );
		assertEquals( 32.5, value( dzm, 1, "DZM_HGZE" ), 1e-9 );
		assertEquals( 0.0, value( dzm, 0, "DZM_VARGL" ), 1e-9 );
		assertEquals( 1.5, value( dzm, 1, "DZM_VARGL" ), 1e-9 );
		List<String> dzm3D = run( volumes, 1, 4, 0, "8", "Features_3D_DZM_Linear_8_0.txt" );
		assertEquals( 32.5, value( dzm3D, 0, "DZM_HGZE" ), 1e-9 );

		List<String> multi = run( images, 0, 5, 0, null, "Features_2D_MultiDZM_Linear_-1_0.txt" );
		assertEquals( value( dzm, 0, "DZM_SDE" ), value( multi, 0, "MultiDZM_SDE" ), 1e-9 );
		assertEquals( 2, run( volumes, 1, 5, 0, null, "Features_3D_MultiDZM_Linear_-1_0.txt" ).size() );
	}

	@Test
	public void fuzzyMatricesWeighZonesAndRunsByTheirGrayValue() throws Exception {
		// the fuzzy zones keep the gray value g itself, weighted (g + 1)^2: (101^2 + 201^2) / 2
		List<String> szm = run( images, 0, 0, 3, null, "Features_2D_SZM_Fuzzy_4_0.txt" );
		assertEquals( 3, szm.size() );
		assertEquals( 10201.0, value( szm, 0, "HGZE" ), 1e-6 );
		assertEquals( 25301.0, value( szm, 1, "HGZE" ), 1e-6 );
		assertEquals( 25301.0, value( run( volumes, 1, 0, 3, null, "Features_3D_SZM_Fuzzy_4_0.txt" ), 0, "HGZE" ), 1e-6 );
		// the fuzzy runs sit in row g - 1, weighted g^2: (100^2 + 200^2) / 2
		List<String> rlm = run( images, 0, 2, 3, null, "Features_2D_RLM_Fuzzy_4_0.txt" );
		assertEquals( 10000.0, value( rlm, 0, "FuzzyRLM_HGLRE" ), 1e-6 );
		assertEquals( 25000.0, value( rlm, 1, "FuzzyRLM_HGLRE" ), 1e-6 );
		assertEquals( 25000.0, value( run( volumes, 1, 2, 3, null, "Features_3D_RLM_Fuzzy_4_0.txt" ), 0, "FuzzyRLM_HGLRE" ), 1e-6 );
	}

	@Test
	public void stretchingAndHistogramReducersSetTheZoneLevels() throws Exception {
		// 0..200 stretched to 0..255: 100 -> 127 -> level 4, 200 -> 255 -> level 8
		assertEquals( 6.0, value( run( images, 0, 0, 1, "8", "Features_2D_SZM_MinMaxLinear_8_0.txt" ), 1, "SZM_BARYGL" ), 1e-9 );
		assertEquals( 6.0, value( run( volumes, 1, 0, 1, "8", "Features_3D_SZM_MinMaxLinear_8_0.txt" ), 0, "SZM_BARYGL" ), 1e-9 );
		// two equally populated gray values fill the first two levels
		assertEquals( 1.5, value( run( images, 0, 0, 2, "8", "Features_2D_SZM_Histogram_8_0.txt" ), 1, "SZM_BARYGL" ), 1e-9 );
		assertEquals( 1.5, value( run( volumes, 1, 0, 2, "8", "Features_3D_SZM_Histogram_8_0.txt" ), 0, "SZM_BARYGL" ), 1e-9 );
	}

	@Test
	public void refusedPairsAndEmptyFoldersEndInTheProgramsErrors() throws Exception {
		assertTrue( start( images, 0, 1, 3, null )[1].startsWith( "The Multiple SZM does not support the fuzzy version" ) );
		assertTrue( start( images, 0, 4, 3, null )[1].startsWith( "The DZM does not support the fuzzy version" ) );
		assertTrue( start( null, 0, 0, 0, "8" )[1].endsWith( "(Error 1)" ) );
		assertTrue( start( tmp.newFolder( "empty" ), 0, 0, 0, "8" )[1].endsWith( "(Error 2)" ) );
	}

	/** Sets the window as a user would, presses Start and returns the table written, then deleted. */
	private List<String> run( File folder, int dimension, int algorithm, int reducer, String bins, String table ) throws Exception {
		String[] dialog = start( folder, dimension, algorithm, reducer, bins );
		assertEquals( dialog[1], "Process Over", dialog[0] );
		File file = new File( table );
		try {
			return Files.readAllLines( file.toPath(), StandardCharsets.ISO_8859_1 );
		} finally {
			file.delete();
		}
	}

	/** Returns the title and message of the dialog that ends the Start job. */
	private String[] start( File folder, int dimension, int algorithm, int reducer, String bins ) throws Exception {
		SwingUtilities.invokeAndWait( () -> {
			gui.folderField.setText( folder == null ? "" : folder.getAbsolutePath() );
			gui.dimensionsCombo.setSelectedIndex( dimension );
			gui.reducerCombo.setSelectedIndex( reducer );
			gui.algorithmCombo.setSelectedIndex( algorithm );
			if( bins != null )
				gui.binsField.setText( bins );
		} );
		FutureTask<String[]> dialog = new FutureTask<>( StatisticalMatricesGUITest::closeDialog );
		new Thread( dialog ).start();
		SwingUtilities.invokeLater( find( gui.getContentPane(), "Start" )::doClick );
		return dialog.get( 2, TimeUnit.MINUTES );
	}

	private static String[] closeDialog() throws Exception {
		while( true ) {
			for( Window w : Window.getWindows() )
				if( w instanceof JDialog && w.isShowing() ) {
					JDialog d = (JDialog) w;
					String[] shown = { d.getTitle(), String.valueOf( ( (JOptionPane) d.getContentPane().getComponent( 0 ) ).getMessage() ) };
					SwingUtilities.invokeAndWait( d::dispose );
					return shown;
				}
			Thread.sleep( 50 );
		}
	}

	private static JButton find( Container c, String text ) {
		for( Component x : c.getComponents() ) {
			if( x instanceof JButton && text.equals( ( (JButton) x ).getText() ) )
				return (JButton) x;
			if( x instanceof Container && find( (Container) x, text ) != null )
				return find( (Container) x, text );
		}
		return null;
	}

	/** The value of the feature named name (plus the reducer's name before or after it), in the given image row. */
	private static double value( List<String> table, int row, String name ) {
		List<String> names = new ArrayList<>();
		Matcher m = Pattern.compile( "\"([^\"]*)\"" ).matcher( table.get( 0 ) );
		while( m.find() )
			names.add( m.group( 1 ) );
		for( int j = 0; j < names.size(); j++ )
			if( names.get( j ).equals( name ) || names.get( j ).startsWith( name + "_" ) || names.get( j ).endsWith( "_" + name ) )
				return Double.parseDouble( table.get( row + 1 ).split( " " )[j] );
		throw new AssertionError( name + " not in " + names );
	}

	/** An 8-bit gray PNG of four rows inside a border of 0, column x + 1 holding gray[x]. */
	private static void writeColumns( File file, int... gray ) throws IOException {
		BufferedImage image = new BufferedImage( gray.length + 2, 6, BufferedImage.TYPE_BYTE_GRAY );
		for( int y = 1; y < 5; y++ )
			for( int x = 0; x < gray.length; x++ )
				image.getRaster().setSample( x + 1, y, 0, gray[x] );
		ImageIO.write( image, "png", file );
	}

	/** A 10x10 8-bit gray PNG: a border of 0 around gray left on columns 1-4 and gray right on columns 5-8. */
	private static void write( File file, int left, int right ) throws IOException {
		BufferedImage image = new BufferedImage( 10, 10, BufferedImage.TYPE_BYTE_GRAY );
		for( int y = 1; y < 9; y++ )
			for( int x = 1; x < 9; x++ )
				image.getRaster().setSample( x, y, 0, x < 5 ? left : right );
		ImageIO.write( image, "png", file );
	}
}
