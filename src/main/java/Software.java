/*
 * Entry point whose only action is constructing a TissueSegmentation.
 */
import softwares.ohsu.cousens.TissueSegmentation;

public class Software {
    public static void main(String[] args) {
    	
    	new TissueSegmentation();
    	
    }
}
