/*
 * A scratch entry point whose main runs a fixed chain of library calls: it sets the core library
 * path, initializes ArrayCompare and builds two structuring elements, opens ImageJ with the custom
 * window manager, then writes 23 randomly sized test volumes. Further down come a slice
 * registration call and a slide processing block whose calls are linked only through folder paths.
 * Every System.exit(0) stops the JVM at that point, so the position of those calls decides which
 * of these blocks execute.
 */
import app.core.CoreLoader;
import dv.DataVolume;
import filesAndFolders.FileFilters;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import imaging.ArrayCompare;
import processing.registration.SliceRegistration;
import softwares.ohsu.slide.SlideProcessor;
import testing.harness.TestHarness;
import app.windows.ImageJLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Software prototyping.
 */
public class Prototyper {

    public static void main(String[] args) {

        new File("../Images/NucleiThese/Texture/").listFiles(FileFilters.pngFilter);

        // Assigned before ArrayCompare and the other library classes are touched, so anything they
        // read from this static field during their setup sees the new value.
        CoreLoader.path = "./dist/";

        // ArrayCompare is set up before any image is created, added or saved below.
        ArrayCompare.initialize();
        new StructuringElement2(new Object[]{5, -15});
        new StructuringElement(new Object[]{4, -15});

        // The constructor switches on ImageJ's duplicate title check and creates a
        // WindowOrganizer; launch then opens the ImageJ main window set to exit the JVM when
        // ImageJ quits, so closing that window also ends this program.
        new ImageJLauncher();
        ImageJLauncher.launch();
        new TestHarness();

        // randomly sized test images
        for (int k = 0; k < 23; ++k) {
            // Math.random() * 24.0 - 12.0 lies in [-12, 12) and the int cast truncates toward
            // zero, so each size is 37 to 59 (36 only if random returns exactly 0), with 48 twice
            // as likely as any other; e.g. 0.3 gives -4.8, cast to -4, size 44.
            int height = 48 + (int) (Math.random() * 24.0 - 12.0);
            int width = 48 + (int) (Math.random() * 24.0 - 12.0);
            int depth = 48 + (int) (Math.random() * 24.0 - 12.0);
            DataVolume im;
            // Each image is filled with random values before it is saved. The loop index in the
            // name gives files DvTest0 to DvTest22.
            ArrayCompare.randomize(im = new DataVolume(height, width, depth, 1, 8));
            ArrayCompare.exportStack(im, "DvTest" + k, "", 6);
        }
        System.exit(0);

        final SliceRegistration registration = new SliceRegistration();
        registration.register("/Volumes/DataDrive SSD/Datasets/Alex/170407_4373T1_snv02 - 01/", "Image - SliceImage - 784.png",
                FileFilters.allImagesFilterPlus, null, 6, 100, "/Volumes/DataDrive SSD/Datasets/Alex/170407_4373T1_snv02 - 01 - Registered/",
                4);
        System.exit(0);

        // The capacity 23 only sizes the backing array; this list holds 12 entries and the
        // following lists hold 5, 5, 9 and 10.
        List<String> kineticSuffixes = new ArrayList<>(23);
        kineticSuffixes.add("_dKtransFXR2");
        kineticSuffixes.add("_dKtransFXR3");
        kineticSuffixes.add("_kepFXL");
        kineticSuffixes.add("_kepFXR2");
        kineticSuffixes.add("_kepFXR3");
        kineticSuffixes.add("_KtransFXL");
        kineticSuffixes.add("_KtransFXR2");
        kineticSuffixes.add("_KtransFXR3");
        kineticSuffixes.add("_TauFXR3");
        kineticSuffixes.add("_VeFXL");
        kineticSuffixes.add("_VeFXR2");
        kineticSuffixes.add("_VeFXR3");

        List<String> curveSuffixes = new ArrayList<>(23);
        curveSuffixes.add("_AUC");
        curveSuffixes.add("_IE");
        curveSuffixes.add("_PIE");
        curveSuffixes.add("_SER");
        curveSuffixes.add("_SlopeIn");

        // The three case lists share no identifier, so no case is copied into two destination
        // folders; entries such as BC41_1 and BC41_2 are matched as distinct cases.
        List<String> testingPcrCases = new ArrayList<>(23);
        testingPcrCases.add("BC41_1");
        testingPcrCases.add("BC41_2");
        testingPcrCases.add("BC5");
        testingPcrCases.add("BC37");
        testingPcrCases.add("BC59_1");

        List<String> trainingPcrCases = new ArrayList<>(23);
        trainingPcrCases.add("BC2");
        trainingPcrCases.add("BC6");
        trainingPcrCases.add("BC15");
        trainingPcrCases.add("BC25");
        trainingPcrCases.add("BC39_1");
        trainingPcrCases.add("BC39_2");
        trainingPcrCases.add("BC48");
        trainingPcrCases.add("BC49");
        trainingPcrCases.add("BC58");

        List<String> testingNonPcrCases = new ArrayList<>(23);
        testingNonPcrCases.add("BC12");
        testingNonPcrCases.add("BC13");
        testingNonPcrCases.add("BC20_1");
        testingNonPcrCases.add("BC20_2");
        testingNonPcrCases.add("BC26");
        testingNonPcrCases.add("BC30_1");
        testingNonPcrCases.add("BC42");
        testingNonPcrCases.add("BC46");
        testingNonPcrCases.add("BC51");
        testingNonPcrCases.add("BC55");

        final SlideProcessor sp = new SlideProcessor();
        // The 43 passed here also appears in every folder name below, and the folder given as the
        // last argument is the one each copyMaskedFiles call takes as its source, so these calls
        // keep this order.
        sp.processSlides("/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Sorted/",
                "/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Sorted Masks/", 43,
                "/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Training 43/");
        sp.copyMaskedFiles("/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Training 43/", testingPcrCases,
                "/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Testing pCR 43/");
        sp.copyMaskedFiles("/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Training 43/", trainingPcrCases,
                "/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Training pCR 43/");
        sp.copyMaskedFiles("/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Training 43/", testingNonPcrCases,
                "/Volumes/DataDrive SSD/Datasets/MRI/2017/BCC Testing non-pCR 43/");

        System.exit(0);
        System.exit(0);
    }

}
