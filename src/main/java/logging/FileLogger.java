package logging;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Classe responsável por registrar o log de execução dos programas.
 *
 */
public final class FileLogger 
{
    /**
     * Summary counts written by close(); open() resets both to zero before each new log.
     */
    private int errors;
    private int exceptions;

    /**
     * Non-null exactly while a log is open. open() refuses to run while it is set, and close()
     * requires it.
     */
    private DataOutputStream writer = null;
    
    /**
     * Abre o log.
     * 
     * @param Program Programa para o qual o log será aberto.
     * @param Directory Diretório onde o arquivo do log será salvo.
     */
    public void open( Object Program, String Directory )
    {
        if( this.writer != null )
            throw new IllegalStateException("Log file already opened, therefore an execution is still running.\n"
                    + "Call method 'Stop()' before starting a new one.");
        
        this.exceptions = 0;
        this.errors = 0;
        
        try
        {
            Calendar date = Calendar.getInstance();
            // Calendar months start at zero, hence the plus one. Parts are not zero padded, so
            // month index 2 appears as "3".
            String datePart = date.get(Calendar.YEAR) + "_" + (date.get(Calendar.MONTH) + 1) + "_" + date.get(Calendar.DAY_OF_MONTH);
            Calendar time = Calendar.getInstance();
            String timePart = time.get(Calendar.HOUR_OF_DAY) + "_" + time.get(Calendar.MINUTE) + "_" + time.get(Calendar.SECOND);
            
            // A null program puts "null" in the file name. Two logs opened within the same second
            // reuse the same file name.
            this.writer = new DataOutputStream( new FileOutputStream( 
                    Directory + "/Log_" + (Program != null ? Program.getClass().getSimpleName() : "null") + "_" + 
                    datePart + "_" + timePart + ".txt" ) );
        }
        catch( IOException ex )
        {
            // Rethrows the checked IOException unchanged, although this method declares none.
            throw sneakyThrow( ex );
        }
    }
    
    /**
     * Encerra o log.
     */
    public void close()
    {
        if( this.writer == null )
            throw new IllegalStateException("Any log file running.");
        
        try
        {
            this.writer.write( "\n\n\n".getBytes("ASCII") );
            this.writer.write( "Resume:\n".getBytes("ASCII") );
            this.writer.write( ("Number of errors = " + this.errors + "\n" + 
                                "Number of exceptions = " + this.exceptions + "\n").getBytes("ASCII") );
            
            this.writer.close();
            // Cleared once the log is closed, which lets open() start a new log.
            this.writer = null;
        }
        catch( IOException ex )
        {
            try { this.writer.close(); } catch( IOException ignored ) { }
            this.writer = null;
            throw sneakyThrow( ex );
        }
    }
    
    /**
     * Método para gravar texto no log.
     * 
     * @param Text Texto a ser gravado.
     */
    public void write( String Text )
    {
        try
        {
            System.out.flush();
            System.err.flush();
            
            // Requires an open log. Characters outside ASCII are written as '?'.
            this.writer.write( (Text + '\n').getBytes("ASCII") );
                    
            System.out.flush();
            System.err.flush();
        }
        catch( IOException ex )
        {
            throw sneakyThrow( ex );
        }
    }
    
    /**
     * Relança a exceção verificada sem declará-la na assinatura.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The unchecked cast lets any throwable escape without a throws clause. Callers write
        // "throw sneakyThrow(...)" so the compiler sees no normal return.
        throw (T) thrown;
    }
}
