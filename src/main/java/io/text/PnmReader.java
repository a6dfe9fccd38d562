package io.text;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A barebone text file reader.
 *
 */
public final class PnmReader extends FileInputStream {

	/**
	 * The last character read from the stream.
	 */
	private char c;

	/**
	 * Opens the specified file for reading.
	 * 
	 * @param  filePath full path of the file to open.
	 * @throws FileNotFoundException
	 */
	public PnmReader( String filePath ) throws FileNotFoundException {
		super( filePath );
	}


    /**
     * Reads the next char from the file.
     *
     * @throws IOException if an I/O error occurs.
     */
	private void nextChar( ) throws IOException
	{
		// Each byte becomes one char with no charset decoding.
		c = ( char )read( );
	}
	
	
    /**
     * Reads characters from the
     * input stream, starting at the first non-space character
     * until the first space char or newline, parsing it as an integer
     * and returning it.
     *
     * @return			the number found in the stream of chars.
     * @throws IOException				if an I/O error occurs.
     */
	public final int readInt( ) throws IOException
	{
		StringBuffer	number = new StringBuffer( 13 );

		// Starts from the char already held in c, so a call must follow skipComments or an earlier
		// read. If c is '\n' here, no digits are gathered and parseInt throws
		// NumberFormatException.
		while( c != '\n' && Character.isWhitespace( c ) ) 
			nextChar( );
		
		while( c != ( char )-1 && !Character.isWhitespace( c ) ) 
		{
			number.append( c );
			nextChar( );
		}
		
		// The delimiter that ended the number stays in c, and the next call starts from it.
		return Integer.parseInt( number.toString( ) );
	}
	
	
    /**
     * Reads and discards characters until a newline is encountered.
     *
     * @throws IOException				if an I/O error occurs.
     */
	public final void skipLine( ) throws IOException
	{
		// Returns with c == '\n' (or at end of stream), so a following nextChar moves to the next line.
		while( c != '\n' && c != ( char )-1 )
			nextChar( );
	}


    /**
     * Ignores all contiguous lines starting with '#', by
     * reading and discarding the characters.
     *
     * @param  commentChar 	ignored; lines starting with '#' are skipped.
     * @throws IOException	if an I/O error occurs.
     */
	public final void skipComments( char commentChar ) throws IOException
	{
		// get the first character in stream
		nextChar( );

		// After the loop, c holds the first char of the first line that does not start with '#'.
		while( c == '#' )
		{
			skipLine( );
			nextChar( );
		}
	}
}
