package softwares.ohsu.slide;

import dv.DataVolume;

import filesAndFolders.VisibleFilters;

import image.contour.BlobScanner;

import interpolation.InterpolationMode;

import logging.FileLogger;

import app.geometry.Position3D;

import imaging.ArrayCompare;

import filesAndFolders.FileFilters;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Walks inputDir/BC folder/V1 or V2 folder, crops every picture to the bounding box of the
 * matching mask under maskRoot, scales it into a 43 x 43 x 43 volume, pastes that into a 47 x 47 x
 * 47 volume and saves it as slices.
 */
public final class SlideProcessor {

	/*
	filters
	 */

	private FileFilter v1v2DirFilter;

	// indices set by the constructor

	private int startIndex, stepA, stepB, stepC;

	/*
	constructor
	 */

	public SlideProcessor() {

		/*
		filters
		 */

		// 1) dir containing BC

		FileFilter     bcDirFilter = (File file) -> {

			// filter

			if (file.isDirectory() && file.getName().startsWith("BC")) return true;

			// mask everything else

			return false;
		};

		// 2) dir containing V*

		v1v2DirFilter = (File file) -> {

			// filter directories

			if (file.isDirectory() && file.getName().charAt(0) != '.') {

				// contains V1 or V2

				if (file.getName().contains("V1") || file.getName().contains("V2")) return true;

			}

			// mask everything else

			return false;
		};

		// 3) dir containing L*

		FileFilter lDirFilter = (File file) -> {

			// filter

			if (file.isDirectory() && file.getName().startsWith("L")) return true;

			// mask everything else

			return false;
		};

		// 4) visible files

		FileFilter visibleFileFilter = (File file) -> {

			// filter

			if (file.isFile() && !file.getName().startsWith(".") && !file.getName().startsWith("_")) return true;

			// mask everything else

			return false;
		};

		// 5) dir containing TP

		FileFilter tpDirFilter = (File file) -> {

			// filter

			if (file.isDirectory() && file.getName().startsWith("TP")) return true;

			// mask everything else

			return false;
		};

		// 6) encounter a png or tif file or an L* directory

		FileFilter pngOrLFilter = (File file) -> {

			// image file?

			if (( !file.getName().startsWith(".") && file.isFile() && (file.getName().contains(".png") || file.getName().contains(".tif")) ) || (file.isDirectory() && file.getName().startsWith("L"))) return true;

			// mask everything else

			return false;
		};

		startIndex = 0;
		stepA = 2;
		stepB = 6;
		stepC = 11;
	}

	/*
	process program
	 */

	public final void processSlides(final String inputDir, final String maskRoot, final int furnitureValue, final String targetDir) {

		/*
		create furniture images
		 */

		DataVolume furnitureSlice = new DataVolume(43, 43, 43, 1, 8);
		// Both volumes are allocated once and reused for every picture of every folder, so each
		// save writes whatever the last resize, paste or fill left in them.
		DataVolume furnitureSliceBis = new DataVolume(47, 47, 47, 1, 8);

			/*
			create and open logger
			 */

			FileLogger logger = new FileLogger();

			logger.open(this, "./");

			try {

			/*
			step 1) cycle throug BC directories
			 */

			File[] bcDirs = new File(inputDir).listFiles();

			int bcIdx, lIdx, nameIdx;
			String bcName, lName;

			// listFiles returns null when inputDir is not a directory, and bcDirs.length then
			// throws a NullPointerException. Any directory whose name contains BC anywhere is
			// processed.
			for (bcIdx = 0; bcIdx < bcDirs.length; bcIdx++) {

				// filter

				if (bcDirs[bcIdx].isDirectory() && bcDirs[bcIdx].getName().contains("BC")) {

					// get name

					bcName = bcDirs[bcIdx].getName();

					/*
					step 2) analyze only the V1,V2 folder
					 */

					File[] lVersionDirs = new File(bcDirs[bcIdx].getAbsolutePath()).listFiles(this.v1v2DirFilter);

					// Only subfolders whose name contains V1 or V2 and does not start with a dot
					// are kept. lName is also the subfolder name looked up under maskRoot/bcName.
					for (lIdx = 0; lIdx < lVersionDirs.length; lIdx++) {

						// get name

						lName = lVersionDirs[lIdx].getName();

						/*
						step 3) deal with the pictures
						 */

						// keep only visible files

						File[] pictures = new File(lVersionDirs[lIdx].getAbsolutePath()).listFiles(VisibleFilters.visibleFilter);

						/*
						load the LabelFX masks
						 */

						DataVolume labelFxMask = ArrayCompare.readStack(maskRoot + "/" + bcName + "/" + lName + "/" + "_chiFXL" + "/", FileFilters.allImagesFilterPlus);

						// empty mask: log it and save nothing

						if (ArrayCompare.isZero(labelFxMask)) {

							// log it

							logger.write("Empty mask: " + bcName + " / " + lName);

							// clear

							labelFxMask.release();

							// next

							continue;
						}

						// find object bounding box

						BlobScanner blobScanner = new BlobScanner();

						// find blobs

						blobScanner.analyze(labelFxMask, true);

						// get blob bounding box dimension

						Position3D blobOffset = blobScanner.boundingBox.getSecond();
						// The maximum corner is treated as inclusive: each size is max minus min
						// and the crop adds one per axis. For example, min x 10 and max x 29 give
						// blobSizeX 19 and a crop width of 20.
						Position3D blobGeneralizedSize = blobScanner.boundingBox.getFirst();

						int blobSizeX = (int)(blobGeneralizedSize.getX() - blobOffset.getX());
						int blobSizeY = (int)(blobGeneralizedSize.getY() - blobOffset.getY());
						int blobSizeZ = (int)(blobGeneralizedSize.getZ() - blobOffset.getZ());

						/*
						open picture: crop it, enlarge it, resize it and save it to disk
						 */

						// loop through the pictures

						DataVolume pictureSlice, furtherCropped, resized;

						String orImageName;

						// One mask box, computed per V folder, is applied to every picture in it,
						// so pictures must share the mask's coordinates. Small sides are padded up
						// to 43 before scaling rather than stretched: a 20 x 60 x 5 crop becomes
						// 43 x 60 x 43, then 43 x 43 x 43.
						for (nameIdx = 0; nameIdx < pictures.length; nameIdx++) {

							// The output path is targetDir/picture name/V folder/BC folder, so
							// pictures with the same name from different folders are grouped under
							// one directory.
							orImageName = pictures[nameIdx].getName();

							/*
							open picture
							 */

							pictureSlice = ArrayCompare.readStack(pictures[nameIdx].getAbsolutePath(), FileFilters.allImagesFilterPlus);

                            /*
							further crop to fit contour mask
							 */

							furtherCropped = ArrayCompare.crop(pictureSlice, (int)blobOffset.getX(), (int)blobOffset.getY(), (int)blobOffset.getZ(), 1 + blobSizeX, 1 + blobSizeY, 1 + blobSizeZ);

							// sanity check on furtherCropped FX image

							if (ArrayCompare.isZero(furtherCropped)) {

								// verbose

								logger.write("Empty DV: " + bcName + " / " + lName + " / " + orImageName);

								// erase the relative furniture picture

								ArrayCompare.fill(furnitureSliceBis, (byte)0);

								// save

								ArrayCompare.exportStack(furnitureSliceBis, targetDir + "/" + orImageName + "/" + lName + "/" + bcName + "/", "Slide", 6);

								// clear

								pictureSlice.release();
								// An empty crop still writes a zero-filled 47 volume, so every
								// picture yields output slices.
								furtherCropped.release();

								// next

								continue;
							}

                            /*
                            enlarge the cropped image to at least 43 pixels per side
                            */

							resized = new DataVolume(Math.max(furtherCropped.width, 43), Math.max(furtherCropped.height, 43), Math.max(furtherCropped.depth, 43), furtherCropped.frames, furtherCropped.type);

							// paste it

							ArrayCompare.copyCentered(furtherCropped, resized);

                            /*
                            resize to 43 x 43 x 43 pixels
                             */

							ArrayCompare.resample(resized, InterpolationMode.RESIZE, furnitureSlice);

							/*
							paste furniture into the 47 x 47 x 47 pixels volume
							 */

							ArrayCompare.copyCentered(furnitureSlice, furnitureSliceBis);

							/*
							save contained furniture pixels
							 */

							ArrayCompare.exportStack(furnitureSliceBis, targetDir + "/" + orImageName + "/" + lName + "/" + bcName + "/", "Slide", 6);

							// clear

							pictureSlice.release();
							// Pictures and intermediates are disposed on both paths. The mask is
							// disposed only once, after the picture loop.
							furtherCropped.release();
							resized.release();

						}

						// clear

						labelFxMask.release();

					}

				}

			}

			} finally {

            // close logger

            logger.close();
			}
	}

	/*
	copy files

	@param inputDir
	@param maskNamesHashSet names of the files to copy
	@param targetDir
	 */

	public final void copyMaskedFiles(String inputDir, List maskNamesHashSet, final String targetDir) {

		/*
		step 1) cycle throug BC directories
		 */

		int k, j;
		File newCreatedDir;

		/*
		select everything in it until the BC_T0?V? subfolder
		 */

		// get first level subfolders

		File[] bcDirs = new File(inputDir).listFiles();
		String bcName, lName;

		// Unlike processSlides, every directory under inputDir is scanned here, not only those
		// containing BC.
		for (k = 0; k < bcDirs.length; k++) {

			// analyze only directories

			if (bcDirs[k].isDirectory()) {

				// get BC folder name

				bcName = bcDirs[k].getName();

				/*
				step 2) define scope to the V1,V2 folder
				 */

				// get BC_T0?V? subfolders

				File[] lDirs = new File(bcDirs[k].getAbsolutePath()).listFiles(v1v2DirFilter);

				// Output mirrors the input as targetDir/BC folder/V folder, the reverse of the
				// nesting used by processSlides.
				for (j = 0; j < lDirs.length; j++) {

					// get L folder name

					lName = lDirs[j].getName();

					/*
					create the subdirectory where to operate
					 */

					newCreatedDir = new File(targetDir + "/" + bcName + "/" + lName + "/");

					if (!newCreatedDir.exists()) {

						// mkdirs also creates targetDir and the BC level when they are missing.
						// The folder is created even if no file in it matches.
						newCreatedDir.mkdirs();

					}

					/*
					step 3) keep only visible files,
					copy them to the newly created subfolder
					 */

					// filtered files

					File[] files2 = new File(lDirs[j].getAbsolutePath()).listFiles(VisibleFilters.visibleFilter);

					// Only files whose names ArrayCompare.containsString finds in the list are copied.
					for (int i2 = 0; i2 < files2.length; i2++) {

						// check if this file is allowed

						if (ArrayCompare.containsString(maskNamesHashSet, files2[i2].getName())) {

							// file found, cop it in place

							ArrayCompare.copyFile(files2[i2], newCreatedDir);

						}

					}

					// clear

					Arrays.fill(files2, null);

				}

            }

        }

    }

}
