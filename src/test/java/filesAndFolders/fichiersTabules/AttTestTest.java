/*
 * Captures what AttTest.main prints by swapping System.out for a UTF-8 buffer. The finally block
 * restores the stream even if main throws, and then four printed lines are checked by position.
 */
package filesAndFolders.fichiersTabules;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AttTestTest {

	@Test
	public void mainPrintsTheRecordWithItsNominalClass() throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut( new PrintStream( buffer, true, "UTF-8" ) );
		try {
			AttTest.main( new String[0] );
		} finally {
			System.setOut( out );
		}
		// \R splits on any line break, so the indexes hold for every line ending.
		String[] lines = buffer.toString( "UTF-8" ).split( "\\R" );
		assertEquals( "The instance: 5.3,300,first", lines[0] );
		assertEquals( "Class attribute: @attribute position {first,second,third}", lines[2] );
		assertEquals( "Class index: 2", lines[3] );
		assertEquals( "Class value (internal format): 0.0", lines[5] );
	}
}
