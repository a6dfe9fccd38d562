package filesAndFolders.fichiersTabules;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

//Class to manage simple and small data files, similar in concept to ARFF and DAT files
//Attributes are typed and mapped grossy like in WEKA Instance object
//Also like in WEKA, the separator is space
//Columns have a gross mapping to indicate names
public final class DataTable
{
    //Names of the columns
    private String[] columnNames = null;

    //Contains references to arrays of int, double or String, with the values
    private Object[] columns = null;

    //Same length as columnNames, the type of each column
    private int[] columnTypes = null;

    //Number of columns in the file
    private int numColumns = -1;

    //Number of points and the boolean array, indicating whether the row is selected or not
    private int numRows = -1;
    /**
     * rowSelected, rowHidden and weights are sized to numRows once, in the constructor.
     */
    private boolean[] rowSelected = null;

    //One boolean per column and row that indicate hidden columns and rows
    private boolean[] columnHidden = null;
    private boolean[] rowHidden = null;

    //The columns marked as read-only
    private boolean[] columnReadOnly = null;

    //Keep track of columns that are numeric
    private boolean[] columnNumeric = null;

    //The weights of the instances
    private double[] weights = null;

    //Separation character
    private String separator = " ";

    //Whether the weights are written
    private boolean hasWeights = false;

    //Constructor, define the rows number and the column types
    //The separator argument is not stored, use setSeparator
    public DataTable(int columnNumberProposed, int[] typeColumns, String separatorProposed)
    {
        //Only positive dimensions allowed
        if(columnNumberProposed<=0)
            throw new IllegalArgumentException("Invalid number of instances: "+columnNumberProposed+", [1..N[ waited.");

        // A null array throws NullPointerException here, before this message can be used.
        if(typeColumns.length==0)
            throw new IllegalArgumentException("TypeColums == null or TypeColums.length == 0");

        //Init the internal variables
        this.numColumns = typeColumns.length;
        // The first constructor argument sets the row count.
        this.numRows = columnNumberProposed;
        separatorProposed.substring(0);

        //Create the arrays
        columnNames = new String[numColumns];
        columns = new Object[numColumns];
        columnTypes = new int[numColumns];

        rowSelected = new boolean[numRows];
        columnHidden = new boolean[numColumns];
        rowHidden = new boolean[numRows];
        columnNumeric = new boolean[numColumns];
        columnReadOnly = new boolean[numColumns];
        weights = new double[numRows];

        //Data columns
        for(int i=0; i<numColumns; i++)
        {
            // Type codes: -1 has no value array, 0 stores int[], 1 double[] and 2 String[]. A
            // setter that does not match the column type fails on the cast or, for type -1, on the
            // null array.
            switch(typeColumns[i])
            {
                //Unknown
                case -1:
                    break;
                //Category
                case 0:
                    columns[i] = new int[numRows];
                    break;
                //Numeric
                case 1:
                    columns[i] = new double[numRows];
                    break;
                //String
                case 2:
                    columns[i] = new String[numRows];
                    break;
                default:
                    throw new IllegalArgumentException("Unknown column type: "+typeColumns[i]);
            }

            columnTypes[i] = typeColumns[i];
            columnNames[i] = "Column "+i;
            columnHidden[i] = false; //by default is displayed
            columnNumeric[i] = false; //by default not numeric
            columnReadOnly[i] = false; //by default not read-only
        }

        //Default info for the protected variables
        Arrays.fill(weights, 1); //default list of weights
        Arrays.fill(rowSelected, false); //by default no selected instances
        Arrays.fill(rowHidden, false); //by default no hidden instances
    }

    //Set the names of the columns
    public final void setColumnNames(String[] proposed)
    {
        //Only names arrays with one name per column are accepted
        if(proposed.length!=numColumns)
            throw new IllegalArgumentException("Parameter Names have a length different of the number of attributes (columns).");

        //Store a shallow copy of the input
        columnNames = proposed.clone();
    }
    /**
     * No bounds check; an index outside the columns throws ArrayIndexOutOfBoundsException.
     */
    public final void setColumnName(int columnIndex, String name) {columnNames[columnIndex] = name;}

    //Add a numeric data, at the specified column
    public final void setIntValue(int row, int column, int value)
    {
        ((int[])columns[column])[row] = value;
    }
    //Add a numeric data, at the specified column
    public final void setDoubleValue(int row, int column, double value)
    {
        ((double[])columns[column])[row] = value;
    }

    //Add a symbolic data, at the specified column
    public final void setStringValue(int row, int column, String value)
    {
        ((String[])columns[column])[row] = value;
    }

    /**
     * The count comes from typeColumns.length in the constructor.
     */
    public final int getColumnCount() {return numColumns;}

    //Set the column separator
    public final void setSeparator(String proposed) {this.separator = proposed;}

    //Dump the column names, types, values and optionnally weights
    private void writeTo(Appendable target) throws IOException
    {
        //Print column names (once)
        for(int i=0; i<numColumns; i++)
            target.append("\"").append(columnNames[i]).append("\"").append(separator);
        //If weights
        if(hasWeights)
            target.append("{Weights}");

        // Header line: each name is quoted and followed by the separator, including the last one.
        target.append("\n");

        //For each instance
        for( int j = 0; j < numRows ; j++ )
        {
            //Print the value of all attributes, each on a column, except the last one
            int i;
            // The loop stops one short, leaving i on the last column, which is written below
            // without a trailing separator. With 3 columns a row reads "a b c".
            for( i = 0; i < numColumns - 1; i++ )
            {
                switch(columnTypes[i])
                {
                    // A column of unknown type has no values, so a fixed placeholder is written in
                    // each row.
                    case -1:
                        target.append("FichierTabule.UNKNOWN").append(separator);
                        break;
                    case 0:
                        target.append(String.valueOf(((int[])columns[i])[j])).append(separator);
                        break;
                    case 1:
                        target.append(String.valueOf(((double[])columns[i])[j])).append(separator);
                        break;
                    case 2:
                        // Strings are written between quotes exactly as stored, so inner quotes
                        // are not escaped and a null prints as null.
                        target.append("\"").append(((String[])columns[i])[j]).append("\"").append(separator);
                        break;
                    default:
                        throw new Error("Default: Column type not valid : "+columnTypes[i]);
                }
            }
            //The last attribute, without separator
            switch(columnTypes[i])
            {
                case -1:
                    target.append("FichierTabule.UNKNOWN");
                    break;
                case 0:
                    target.append(String.valueOf(((int[])columns[i])[j]));
                    break;
                case 1:
                    target.append(String.valueOf(((double[])columns[i])[j]));
                    break;
                case 2:
                    target.append("\"").append(((String[])columns[i])[j]).append("\"");
                    break;
                default:
                    throw new Error("Default: Column type not valid : "+columnTypes[i]);
            }

            //Add weigths, case by case depending if there is weigths or not
            if(hasWeights)
                target.append(" ").append("{").append(String.valueOf(weights[j])).append("}");

            //End
            target.append("\n");
        }
    }

    //Save the data to the specified file, which is overwritten
    //Use a ISO latin 1 encoding
    public final void saveToFile(String fileName, boolean setWeights)
    {
        //Open the output file, using ISO-8859-1 charset
        try
        {
            //The weights are written only if requested
            hasWeights = setWeights;

            //Create the output stream on the file
            DataOutputStream streamCSV = new DataOutputStream(new FileOutputStream(fileName));
            try
            {
            // The progress line has no newline; " successfully." completes it only when the write
            // and close succeed. getBytes with ISO-8859-1 replaces characters outside Latin-1 with
            // '?'.
            System.out.print("Writing file '"+fileName+"' ("+numColumns+" column"+(numColumns==1?"":"s")+", "+numRows+" row"+(numRows==1?"":"s")+")...");
            //Write the output
            streamCSV.write(toString().getBytes("ISO-8859-1"));
            }
            finally
            {
            //Close the file
            streamCSV.close();
            }
            System.out.println(" successfully.");
        }
        catch (FileNotFoundException e)
        {e.printStackTrace();}
        catch (UnsupportedEncodingException e)
        {e.printStackTrace();}
        catch(IOException ioe)
        {ioe.printStackTrace();}
    }

    //toString method, with possible exception included
    @Override
    public final String toString()
    {
        // The whole table is built in memory before it is written.
        final StringBuilder buffer = new StringBuilder(1000);
        try
        {writeTo(buffer);}
        catch(IOException ioe)
        {ioe.printStackTrace();}
        // If writeTo fails partway, the text written so far is returned.
        return buffer.toString();
    }
}
