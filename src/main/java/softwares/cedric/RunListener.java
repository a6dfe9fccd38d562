/*
 * Runs the batch normalization when the start button fires. It checks both folders and the
 * parameters of the chosen algorithm, lists matching files that do not start with a dot, then
 * handles each file in turn. For each image it converts indexed images to 8-bit gray, records the
 * variance, may threshold the image at levels found from its histogram, applies the selected
 * normalizer, records the variance again and saves the result under a .png name. Any invalid
 * setting or failure shows an error box and ends the run, leaving files already written in place.
 * After the loop the two variance lists are averaged and reported.
 */
package softwares.cedric;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import app.filter.EnhancementMode;
import imaging.ArrayCompare;
import imaging.ArrayStatistics;
import dialogs.MessageBox;
import imagestats.ImageStats;

final class RunListener implements ActionListener
{
	private CedricIN me;
	RunListener(CedricIN me){this.me = me;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		// Input check
		if(me.inputField.getText()==null || me.inputField.getText().equalsIgnoreCase("")) {
			// A blank input folder ends the run before any file is listed.
			new MessageBox(0, "Merci de sélectionner le dossier contenant les images !\n(Andouille 1)", "Erreur");
			return;
		}

		// Output check
		if(me.outputField.getText()==null || me.outputField.getText().equalsIgnoreCase("")) {
			new MessageBox(0, "Merci de sélectionner le dossier résultat !\n(Andouille 2)", "Erreur");
			return;
		}

		// Min and max percent
		double minPercent = 0, maxPercent = 0;
		// Only the stretch entry parses these; for every other entry both stay 0, which also
		// disables the thresholding step.
		if(me.algorithmCombo.getSelectedIndex()==0) {
			try {
				minPercent = Double.valueOf(me.minField.getText());
				maxPercent = Double.valueOf(me.maxField.getText());
			} catch (Exception e) {
				new MessageBox(0, "Nombre flotant attendu dans % min/max !\n(Andouille 3)", "Erreur");
				return;
			}
			// Each percent must lie in [0, 100) and their sum must stay below 100: 3 and 2 pass,
			// while 60 and 40 fail because the sum reaches 100.
			if( minPercent<0 || 100<=minPercent || maxPercent<0 || 100<=maxPercent || 100<=minPercent+maxPercent) {
				new MessageBox(0, "Valeur(s) incorrecte(s) dans % min/max !\n(Andouille 4)", "Erreur");
				return;
			}
		}

		// CLAHE parameters
		if(me.algorithmCombo.getSelectedIndex()==4) {
			try {
				// The values go into the shared enhancer and stay set for later runs; any parse or
				// setter exception lands in the catch and ends the run.
				me.claheProcessor.setWindowRadius(Integer.valueOf(me.radiusField.getText()));
				me.claheProcessor.setBins(Integer.valueOf(me.binsField.getText()));
				me.claheProcessor.setSlope(Float.valueOf(me.slopeField.getText()));
			}catch(Exception e){
				new MessageBox(0, "CLAHE paramètres incorrectes !\n1 < Rayon, 2 <= Bins <= 256, 1 < Pente\n(Andouille 5)", "Erreur");
				return;
			}
		}

		// File list
		final File[] fileList;
		// Four filters cover both filters set, name only, type only, or neither; each one rejects
		// names that start with a dot.
		if(me.nameFilterField.getText()!=null && !me.nameFilterField.getText().equalsIgnoreCase("")) {
			if(me.typeFilterField.getText()!=null && !me.typeFilterField.getText().equalsIgnoreCase(""))
				fileList = (new File(me.inputField.getText()))
					.listFiles((File dir, String name)->{
						// endsWith and contains are case-sensitive, so a type filter of "tif" does
						// not match "A.TIF".
						if(name.charAt(0)!='.' &&name.endsWith(me.typeFilterField.getText()) && name.contains(me.nameFilterField.getText()))
							return true;
						else
							return false;
					});
			else
				fileList = (new File(me.inputField.getText()))
					.listFiles((File dir, String name)->{
						if(name.charAt(0)!='.' && name.contains(me.nameFilterField.getText()))
							return true;
						else
							return false;
					});
		}
		else {
			if(me.typeFilterField.getText()!=null && !me.typeFilterField.getText().equalsIgnoreCase(""))
				fileList = (new File(me.inputField.getText()))
					.listFiles((File dir, String name)->{
						if(name.charAt(0)!='.' && name.endsWith(me.typeFilterField.getText()))
							return true;
						else
							return false;
					});
			else
				fileList = (new File(me.inputField.getText()))
					.listFiles((File dir, String name)->{
						if(name.charAt(0)!='.')
							return true;
						else
							return false;
					});
		}

		// No file check
		if(fileList == null || fileList.length == 0) {
			// listFiles returns null when the path is not a readable directory, so both null and
			// an empty array lead here.
			new MessageBox(0, "Aucune image trouvée !\nVérifier le chemin et les filtres (si nécessaire)\n(Andouille 6)", "Erreur");
			return;
		}

		// Processing start
		double[] deviationBefore = new double[fileList.length];
		double[] deviationAfter  = new double[fileList.length];
		// Declared outside the try so the catch can name the failing file; it still points at that
		// file because the loop stops at the exception.
		int i=0;
		try {
			for(i=0; i<fileList.length; i++) {

				// Source image
				final String baseName = ArrayCompare.stripExtension(fileList[i].getName());
				BufferedImage inputImage = ArrayCompare.readImageFile(fileList[i]);

				// Get range (indexed images are converted to 8-bit gray first)
				int low = -1, high=-1;
				// Indexed images fall through into the gray case after conversion, so both get
				// high = 256; low starts at -1 and high one past the top level because the
				// threshold loops increment and decrement before reading.
				switch(inputImage.getType()) {
					case BufferedImage.TYPE_BYTE_INDEXED:
						inputImage = ArrayCompare.convertImage(inputImage, BufferedImage.TYPE_BYTE_GRAY);
					case BufferedImage.TYPE_BYTE_GRAY:
						high = 256;
					break;
					case BufferedImage.TYPE_USHORT_GRAY:
						high = 65536;
					break;
					default:
						// Any other pixel type ends the whole run here, without the summary.
						new MessageBox(0, "Image non supportée !", "Erreur");
						return;
				}

				final BufferedImage outputImage;

				// Output image: the source itself, or a working copy for CLAHE
				switch(me.algorithmCombo.getSelectedIndex()) {
					// Entries 0 to 3 write their result into the source image object itself; only
					// CLAHE writes into a separate copy made here.
					case 0:
					case 1:
					case 2:
					case 3:
						outputImage = inputImage;
					break;
					case 4:
						outputImage = ArrayCompare.copyImage(inputImage);
					break;
					default:
						throw new UnsupportedOperationException("Default: Algorithme inconnu !!! Must not occur.");
				}

				// Image deviation before processing
				ImageStats.computeStats(inputImage, 0);
				// Measured before thresholding, which rewrites inputImage in place, so this must
				// stay ahead of that step.
				deviationBefore[i] = ImageStats.getVariance();

				// Get pixel count
				final int pixelCount = inputImage.getWidth()*inputImage.getHeight();

				// Processing
				// Compute min % and max % thresholds
				if( (me.algorithmCombo.getSelectedIndex()==0 && 0<minPercent) || 0<maxPercent) {
					int[] histogram;
					int count;

					// Compute histogram
					me.histogramComputer.compute(inputImage);
					histogram = me.histogramComputer.getBins(0);

					// Compute min value
					count=0;
					do {
						// Walks up from level 0 adding counts until the share reaches minPercent:
						// with 100 pixels, minPercent 5 and bins 3 then 4, the share goes 3 then
						// 7, so low = 1. With minPercent 0 the loop still runs once and low = 0.
						count += histogram[++low];
					} while(( (double)count/pixelCount)*100.0<minPercent);

					// Apply min threshold
					ArrayCompare.applyOperation(inputImage, ">=", low, inputImage, low, inputImage);

					// Compute max value
					count=0;
					do {
						// The same walk downward from the top level, stopping at the first level
						// where the share counted from the top reaches maxPercent.
						count += histogram[--high];
					} while(( (double)count/pixelCount)*100.0<maxPercent);

					// Apply max threshold
					ArrayCompare.applyOperation(inputImage, "<=", high, inputImage, high, inputImage);
				}

				// Normalization
				switch(me.algorithmCombo.getSelectedIndex()) {
					case 0:
						switch(inputImage.getType()) {
							case BufferedImage.TYPE_BYTE_GRAY:
								// The target bounds follow the pixel type: 0..255 for 8-bit gray
								// and 0..65535 for 16-bit gray.
								me.contrastStretcher.applyWithBounds(inputImage, 0, 255, inputImage, me.threadCount);
							break;
							case BufferedImage.TYPE_USHORT_GRAY:
								me.contrastStretcher.applyWithBounds(inputImage, 0, 65535, inputImage, me.threadCount);
							break;
							default:
								new MessageBox(0, "Image non supportée !", "Erreur");
								return;
						}
					break;
					case 1:
						me.claheProcessor.enhance(inputImage, EnhancementMode.Classic, outputImage, me.threadCount);
					break;
					case 2:
						me.claheProcessor.enhance(inputImage, EnhancementMode.Mode1, outputImage, me.threadCount);
					break;
					case 3:
						me.claheProcessor.enhance(inputImage, EnhancementMode.Mode2, outputImage, me.threadCount);
					break;
					case 4:
						me.claheProcessor.enhance(inputImage, EnhancementMode.CLAHE, outputImage, me.threadCount);
					break;
					default:
						throw new UnsupportedOperationException("Default: Algorithme inconnu !!! Must not occur.");
				}

				// Image deviation after processing
				ImageStats.computeStats(outputImage, 0);
				deviationAfter[i] = ImageStats.getVariance();

				// Save file
				ArrayCompare.writeImage(outputImage, me.outputField.getText()+"/"+baseName+".png", 6);

			}// End for

		} catch(Exception | Error ex){
			// Catching Error as well turns failures such as running out of memory into a message
			// naming the current file.
			new MessageBox(0, "Problème avec l'image :\n"+fileList[i].getAbsolutePath()+"\n"+ex.getMessage(), "Erreur");
			return;
		}

		// Deviation computation
		ArrayStatistics.computeMoments(deviationBefore);
		// ArrayStatistics works on the data last passed to computeMoments, so each computeMoments
		// must stay right before its read.
		final double deviationBeforeAVG = ArrayStatistics.getMean();
		ArrayStatistics.computeMoments(deviationAfter);
		final double deviationAfterAVG = ArrayStatistics.getMean();

		// End
		new MessageBox(0,
			"Opérations terminées avec succès sur "+fileList.length+" images.\n"+
			"Ecart types :\n"+
			"- Avant = "+deviationBeforeAVG    +"\n"+
			"- Après = "+deviationAfterAVG,
			"Fin & Succès");
	}
}
