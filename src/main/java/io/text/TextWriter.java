package io.text;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A barebone text file writer.
 *
 */
public final class TextWriter extends FileOutputStream {

    /**
     * Creates a file output stream to write to the file with the specified name.
     * If the file exists but is a directory rather than a regular file,
     * does not exist but cannot be created, or cannot be opened for any other reason then a
     * FileNotFoundException is thrown.
     *
     * @param  filePath				the system-dependent filename to be opened.
     * @exception FileNotFoundException
     * @exception SecurityException 
     */
	public TextWriter( String filePath ) throws FileNotFoundException {
		super( filePath );
	}


    /**
     * Writes the specified string to this file output stream.
     *
     * @param  text					the string to write to the file.
     * @exception IOException		if an I/O error occurs.
     */
	public final void writeString( String text ) throws IOException
    {
    	// getBytes() encodes with the platform default charset, so the bytes written for non-ASCII
    	// text vary by platform. A null text throws NullPointerException.
    	write( text.getBytes( ) );
    }
}
