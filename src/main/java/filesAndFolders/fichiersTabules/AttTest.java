/*
 * Builds a one-row WEKA dataset with two numeric attributes and a nominal class, then prints how
 * the instance reports its attributes and class.
 */
package filesAndFolders.fichiersTabules;

import java.util.ArrayList;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

//Class to test the gestion of objects Attribute in WEKA, to store and convert data
public class AttTest
{
    /*
     *	Main method
     */
    public static void main (String [] args)
    {
         // An Attribute built from a name alone is numeric in WEKA, whatever the variable is
         // called.
         Attribute nominal = new Attribute ("length" );

         Attribute numeric = new Attribute ("weight" );

         ArrayList<String> values = new ArrayList< String> (3) ;
         values.add( "first") ;
         values.add( "second") ;
         values.add( "third") ;
         // Passing a value list makes this attribute nominal, with "first", "second" and "third"
         // stored as indices 0, 1 and 2.
         Attribute att = new Attribute ("position" , values) ;

         ArrayList<Attribute> attributes = new ArrayList<Attribute> (3) ;
         attributes.add( nominal) ;
         attributes.add( numeric) ;
         attributes.add( att) ;

         Instances data = new Instances ("race", attributes, 0) ;
         // The class is the third added attribute, so index 2.
         data.setClassIndex( att. index()) ;

         Instance instance = new DenseInstance( 3) ;
         instance.setValue( nominal, 5.3) ;
         instance.setValue( numeric, 300.0) ;
         instance.setValue( att, "first") ;
         // The instance is not added to data; it is only linked to it, so that the attribute and
         // class queries below can resolve.
         instance.setDataset( data) ;

         System.out.println( "The instance: " + instance) ;
         System.out.println( "First attribute: " + instance.attribute( 0)) ;
         System.out.println( "Class attribute: " + instance.classAttribute()) ;
         System.out.println( "Class index: " + instance.classIndex()) ;
         System.out.println( "Class is missing: " + instance.classIsMissing()) ;
         // Prints 0.0, the internal index of "first".
         System.out.println( "Class value (internal format): " + instance.classValue()) ;
    }
}
