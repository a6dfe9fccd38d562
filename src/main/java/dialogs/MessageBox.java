package dialogs;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Each constructor call opens a modal JOptionPane right away; the frame only serves as the dialog
 * parent.
 */
public final class MessageBox extends JFrame
{
	//The input value if created with an input field, null otherwise
    private String inputValue = null;

    //The yes/no answer if created as a confirm box, JOptionPane.CLOSED_OPTION otherwise
    private int confirmValue = JOptionPane.CLOSED_OPTION;

    public MessageBox(int style, String message, String title)
    {
        //By default
        super();

        switch(style)
        {
            //Message box, just informative
            case 0:
                JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
                break;

            //Confirm box, with yes/no answers
            case 1:
                confirmValue = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
                break;

            //Input box, for text input
            case 2:
                // JOptionPane returns null when the input is cancelled, so getInputValue can
                // return null.
                inputValue = JOptionPane.showInputDialog(this, message);
                break;

            //Unknown type
            default:
                // An Error is thrown, so catch blocks for Exception do not stop it.
                throw new Error("Unknown box type: "+style);
        }
    }

    //Return the input answer
    public final String getInputValue() {return inputValue;}

    //Return the confirm answer
    public final int getConfirmValue() {return confirmValue;}
}
