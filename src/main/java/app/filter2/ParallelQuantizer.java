/*
 * Quantizes a gray image, a colour image band by band, or an 8-bit single-frame volume by region
 * growing. Worker threads each get a range of rows (or z slices) of a shared label array and
 * produce candidate regions; the calling thread waits until every worker has reported through
 * workerDone. With no destination the candidates are simply collected. Otherwise the calling
 * thread sorts them and grows them one at a time on worker 0's label copy, keeping only those
 * whose grown size matches the candidate's offset and writing their angle into the output, and
 * repeats these rounds while ArrayCompare.containsZero still finds a zero label. Labels, counters,
 * lists and workers are instance state reused across calls, so one instance must not run two
 * quantizations at once.
 */
package app.filter2;

import characterization.textures.statisticalmatrices.EnergyOffsetComparator;
import characterization.textures.statisticalmatrices.MatrixResult;
import characterization.textures.statisticalmatrices.RawEnergyOffsetComparator;
import util.collections.ListUtils;
import util.collections.Queue;
import dv.DataVolume;
import imaging.ArrayCompare;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import app.math.shape.NeighborOffset;
import math.membership.BellMembership;
import math.membership.ComplementMembership;
import math.membership.LinearMembership;
import math.membership.MembershipFunction;
import util.EmptyHolder;

/**
 * An image quantizer that really runs regiongrow algorithms using a 
 * function-shaped image as neighborhood.
 * <p>
 * This implementation works in parallel using reusable worker threads.
 *
 */
public final class ParallelQuantizer implements ImageFilter {
	/**
	 * Image workers are kept between calls and rebuilt only when the requested thread count
	 * differs from the array length.
	 */
	private ImageGrowWorker[] workers = null;
	private ByteArrayGrowWorker[] dvWorkers = null;
	/**
	 * Guarded by this object's monitor: workerDone increments it, and the calling thread resets it
	 * to 0 before each dispatch and waits until it equals the number of workers.
	 */
	private int finishedCount = 0;
	/**
	 * order is the membership function's support size and is what getSize returns; the constructor
	 * always sets depth to 8.
	 */
	int order = -1, depth = 4;
	/**
	 * regions and dvRegions receive the accepted regions, or every candidate when no destination
	 * is given; the scratch lists only gather one round's candidates before sorting.
	 */
	private List regions = null, scratchRegions = null, dvRegions = null, scratchDvRegions = null;
	private RawEnergyOffsetComparator regionComparator = null;
	private EnergyOffsetComparator dvRegionComparator = null;
	/**
	 * One int per pixel or voxel, sized to the last input. Pixels of accepted regions keep a
	 * non-zero label and rejected grows are reset to 0, so a zero marks a pixel not yet assigned.
	 */
	private int[] labels = null;
	/**
	 * Holds f evaluated at 0..size, hence size+1 entries; size 3 samples f(0), f(1), f(2) and
	 * f(3).
	 */
	double[] functionValues = null;
	/**
	 * Offset-weighted mean energy of the accepted regions, or -1 after a candidate-only run.
	 */
	private double score = -1d;
	private final String functionLabel;
	/**
	 * Reset to 1 at the start of each quantization and incremented once per accepted region.
	 */
	int nextLabel = -1;
	private ListUtils listHelper = null, dvListHelper = null;
	/**
	 * When forceGc is set, the previous run's worker results are released and a collection is
	 * requested before the next run starts.
	 */
	public boolean trace = false, forceGc = false;
	private boolean stopped = false;
	private EmptyHolder unusedFunction = null;

	/**
	 * Creates a quantizer whose neighborhood values are sampled from the 
	 * specified function over a support of the specified size.
	 * @param size the size of this function's support
	 * @param depth ignored, the depth is always set to 8
	 * @param f a membership function
	 * @throws IllegalArgumentException if the function is not supported
	 * @see math.membership.BellMembership
	 * @see math.membership.LinearMembership
	 * @see math.membership.ComplementMembership
	 */
	public ParallelQuantizer(int size, int depth, MembershipFunction f) {
		// The depth argument is ignored.
		order = size; this.depth = 8;
		functionValues = new double[size+1];
		for (int i = 0; i < functionValues.length; i++)
			functionValues[i] = f.evaluate(i);
		// The label is chosen by exact class comparison, so a subclass of a supported function
		// takes the exception branch.
		if (f.getClass() == LinearMembership.class)
			functionLabel = new StringBuilder("LinearFunction_").append(size).toString(); //$NON-NLS-1$
		else if (f.getClass() == ComplementMembership.class)
			functionLabel = new StringBuilder("AbsConvex_").append(size).append("_").append((int)(f.getParameter(0))).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		else if (f.getClass() == BellMembership.class)
			functionLabel = new StringBuilder("AbsConcave").append(size).append("_").append((int)(f.getParameter(0))).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		else throw new IllegalArgumentException("Function not supported (yet).");
	}
	/**
	 * @see app.filter2.ImageFilter#filterImage(java.awt.image.BufferedImage, int, int)
	 */
	@Override
	public final BufferedImage filterImage (final BufferedImage source, final int background, final int threads) {
		final BufferedImage result = ArrayCompare.createImageLike(source);
		quantizeImage(source, result, background, threads);
		return result;
	}
	/**
	 * Quantizes a specified source image considering a background label, 
	 * splitting the work among a number of worker threads, and optionally 
	 * stores the result into another specified destination image.
	 * 
	 * @param source the non-null source image to be quantized, of type 
	 * {@link BufferedImage#TYPE_BYTE_GRAY}, or, when a destination is given, also 
	 * {@link BufferedImage#TYPE_3BYTE_BGR} or {@link BufferedImage#TYPE_4BYTE_ABGR}.
	 * @param destination if non-null, the image to which the result is written. 
	 * Otherwise, only the candidate regions are computed.
	 * @param background the background label of the source image.
	 * @param threads the number of worker threads.
	 */
	public final void quantizeImage (final BufferedImage source, final BufferedImage destination, final int background, final int threads) {
		// maxSize counts pixels; the label array is reallocated only when this count changes.
		final int width = source.getWidth(), height = source.getHeight(), maxSize = width*height;
		if (labels == null || labels.length != maxSize) {
			labels = null; // make it eligible for GC
			labels = new int[maxSize];
		}
		// The image-side lists, comparator and helper are created once per instance, on the first
		// image call.
		if (listHelper == null) {
			regionComparator = new RawEnergyOffsetComparator();
			regions = new LinkedList();
			scratchRegions = new LinkedList();
			listHelper = new ListUtils();
		}
		regions.clear();
		// Flushes and drops each image held by the previous results so that the collection below
		// can reclaim it.
		if (forceGc && workers != null) {
			for (int i = 0; i < workers.length; i++) {
				for (final ArrayCompare region : (List<ArrayCompare>) workers[i].results) {
					region.image.flush();
					region.image = null;
				}
				workers[i].results.clear();
			}
			System.runFinalization();
			System.gc();
		}
		nextLabel = 1;
		// releaseWorkers frees both image and volume workers, so alternating between images and
		// volumes restarts the threads each time.
		if (workers == null || workers.length != threads) {
			finishedCount = 0;
			releaseWorkers();
			workers = new ImageGrowWorker[threads];
			for (int i = 0; i < threads; i++) {
				workers[i] = new ImageGrowWorker (this, (byte) 0);
				workers[i].start();
			}
			// Each new worker is expected to report once through workerDone after starting, so
			// this waits for all of them to be ready before any work is handed out.
			synchronized (this) {
				while (finishedCount != threads) {
					try { wait(); }
					catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The last worker also takes the leftover rows: height 10 and 3 threads give dy 3 and
		// ranges 0-3, 3-6 and 6-10.
		final int dy = source.getHeight() / threads;
		// evaluate considering the source only
		if (destination == null) {
			finishedCount = 0;
			int i;
			byte[] sourceData;
			switch (source.getType()) {
				case BufferedImage.TYPE_BYTE_GRAY:
					sourceData = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
					// Rebuilds the labels from a comparison of the source against the background
					// before the workers read them.
					ArrayCompare.compareBytesToScalarSelectInts(sourceData, "==", background, -1, 0, labels); //$NON-NLS-1$
					// The loop leaves i at threads-1, so the code after it hands the last worker
					// the range ending at the image height.
					for (i = 0; i < threads - 1; i++) {
						workers[i].reset(source, labels, i * dy, (i+1)*dy);
						// notify must be called while holding the worker's lock, or it throws
						// IllegalMonitorStateException.
						synchronized (workers[i].lock) {
							workers[i].lock.notify();
						}
					}
					workers[i].reset(source, labels, i * dy, source.getHeight());
					synchronized (workers[i].lock) {
						workers[i].lock.notify();
					}
					// The loop re-checks the count after every wake-up, so a spurious wake-up or
					// an early notify cannot release the caller before every worker is done.
					synchronized (this) {
						while (finishedCount != workers.length) {
							try { wait(); }
							catch (final InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Candidate-only mode keeps every candidate unfiltered; nothing is grown or
					// written.
					for (i = 0; i < workers.length; i++)
						ListUtils.addAll (regions, workers[i].results);
					score = -1;
					break;
				default:
					throw new IllegalArgumentException ("Image type not supported (yet).");
			}
		} else { // grow the regions into the destination
			// pixelStack feeds the grow from each seed and resultStack collects the pixels it
			// reached, which are then either written out or unlabelled.
			final Queue pixelStack = new Queue(), resultStack = new Queue();
			int i, m, areaSum = 0;
			byte[] sourceData, destinationData;
			score = 0;
			switch (source.getType()) {
				// Each band is copied into a gray scratch image, quantized on its own, and
				// interleaved back into the matching destination band.
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
					final int bands = source.getRaster().getNumBands();
					double tmp = 0;
					BufferedImage band = new BufferedImage (width, height, BufferedImage.TYPE_BYTE_GRAY),
								  bandRes = ArrayCompare.createImageLike(band);
					for (int b = 0; b < bands; b++) {
						ArrayCompare.copyChannel(source, b, band);
						sourceData = ((DataBufferByte)(band.getRaster().getDataBuffer())).getData();
						destinationData = ((DataBufferByte)(bandRes.getRaster().getDataBuffer())).getData();
						Arrays.fill(destinationData, (byte) 0);
						// tmp and areaSum are per band, so each band contributes its own weighted
						// mean to score.
						tmp = 0; areaSum = 0;
						ArrayCompare.compareBytesToScalarSelectInts(sourceData, "==", background, -1, 0, labels); //$NON-NLS-1$
						// One round runs the workers on the current labels and then merges on this
						// thread; rounds repeat while a zero label remains.
						do {
							finishedCount = 0;
							for (i = 0; i < threads - 1; i++) {
								workers[i].reset(band, labels, i * dy, (i+1)*dy);
								synchronized (workers[i].lock) {
									workers[i].lock.notify();
								}
							}
							workers[i].reset(band, labels, i * dy, band.getHeight());
							synchronized (workers[i].lock) {
								workers[i].lock.notify();
							}
							synchronized (this) {
								while (finishedCount != workers.length) {
									try { wait(); }
									catch (final InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							scratchRegions.clear();
							for (i = 0; i < workers.length; i++) 
								ListUtils.addAll (scratchRegions, workers[i].results);
							ArrayCompare[] regionArray = (ArrayCompare[])scratchRegions.toArray(new ArrayCompare[scratchRegions.size()]);
							// Sort order decides which overlapping candidates win, because earlier
							// ones claim their pixels and later ones whose seed is already
							// labelled are skipped.
							Arrays.sort(regionArray, regionComparator);
							ImageGrowWorker w = workers[0];
							// All workers are idle at this point, so worker 0's label array can be
							// used for the sequential merge without interference.
							System.arraycopy(labels, 0, w.labels, 0, labels.length); // single thread now
							for (m = 0; m < regionArray.length; m++) {
								final ArrayCompare g = regionArray[m];
								if (w.labels[g.seedIndex] != 0) continue;
								pixelStack.offer(new NeighborOffset (g.x, g.y, 0, g.seedIndex, g.angle));
								// A candidate is accepted only if the grow succeeds and reaches
								// exactly g.offset pixels; otherwise the labels it set are cleared
								// so other candidates can still claim those pixels.
								if (w.growRegion(g.x, g.y, g.angle, sourceData, width, height, pixelStack, resultStack, nextLabel)
									&& resultStack.size() == g.offset) {	
									// build up a region
									regions.add (g);
									// Energies are weighted by area: regions of energy 2 and area
									// 10 plus energy 4 and area 30 give (20+120)/40 = 3.5 for the
									// band.
									tmp += g.energy * g.offset;
									areaSum+=g.offset;
									for (; !resultStack.hasNoItems();) 
										destinationData[((NeighborOffset)resultStack.dequeue()).index] = (byte)g.angle;
									nextLabel++;
								} else { 
									// discard the used labels
									for (; !resultStack.hasNoItems();) 
										w.labels[((NeighborOffset)resultStack.dequeue()).index]=0;
								}
							}
							// Copying back lets the next round's workers see every pixel claimed
							// so far.
							System.arraycopy(w.labels, 0, labels, 0, labels.length);
						} while (ArrayCompare.containsZero(labels, 0));
						// If a band accepted no region, 0.0/0 yields NaN and score becomes NaN.
						score += (tmp / areaSum);
						ArrayCompare.copyChannelInterleaved(bandRes, destination, b);
					}
					// The result is the plain average of the band means; three bands scoring 3, 4
					// and 5 give 4.
					score /= bands;
					break;
				// Same round structure as the colour path on a single band, but it accumulates
				// directly into score.
				case BufferedImage.TYPE_BYTE_GRAY:
					sourceData = ((DataBufferByte)(source.getRaster().getDataBuffer())).getData();
					destinationData = ((DataBufferByte)(destination.getRaster().getDataBuffer())).getData();
					ArrayCompare.compareBytesToScalarSelectInts(sourceData, "==", background, -1, 0, labels); //$NON-NLS-1$
					do {
						finishedCount = 0;
						for (i = 0; i < threads - 1; i++) {
							workers[i].reset(source, labels, i * dy, (i+1)*dy);
							synchronized (workers[i].lock) {
								workers[i].lock.notify();
							}
						}
						workers[i].reset(source, labels, i * dy, source.getHeight());
						synchronized (workers[i].lock) {
							workers[i].lock.notify();
						}
						synchronized (this) {
							while (finishedCount != workers.length) {
								try { wait(); }
								catch (final InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						scratchRegions.clear();
						for (i = 0; i < workers.length; i++) {
							ListUtils.addAll(scratchRegions, workers[i].results);
						}
						final ArrayCompare[] array = (ArrayCompare[])scratchRegions.toArray(new ArrayCompare[scratchRegions.size()]);
						Arrays.sort(array, regionComparator);
						ImageGrowWorker w = workers[0];
						System.arraycopy(labels, 0, w.labels, 0, labels.length); // single thread now
						for (m = 0; m < array.length; m++) {
							final ArrayCompare g = array[m];
							if (w.labels[g.seedIndex] != 0) continue;
							pixelStack.offer(new NeighborOffset (g.x, g.y, 0, g.seedIndex, g.angle));
							if (w.growRegion(g.x, g.y, g.angle, sourceData, width, height, pixelStack, resultStack, nextLabel)
								&& resultStack.size() == g.offset) {	
								// build up a region
								regions.add (g);
								score += g.energy * g.offset;
								areaSum+=g.offset;
								for (; !resultStack.hasNoItems();) 
									destinationData[((NeighborOffset)resultStack.dequeue()).index] = (byte)g.angle;
								nextLabel++;
							} else { 
								// discard the used labels
								for (; !resultStack.hasNoItems();) 
									w.labels[((NeighborOffset)resultStack.dequeue()).index]=0;
							}
						}
						System.arraycopy(w.labels, 0, labels, 0, labels.length);
					} while (ArrayCompare.containsZero(labels, 0));
					// With no accepted region this divides 0.0 by 0, which gives NaN.
					score /= areaSum;
			break;
			default: throw new IllegalArgumentException ("Image type not supported (yet)."); //$NON-NLS-1$
			}
		}
	}
	/**
	 * @see app.filter2.ImageFilter#filterArray(data.ImageData, 
	 * 	int, int)
	 */
	@Override
	public final DataVolume filterArray (final DataVolume source, final int background, final int threads) {
		final DataVolume result = ArrayCompare.copyDv(source);
		processArray(source, result, background, threads);
		return result;
	}
	/**
	 * @see app.filter2.ImageFilter#processArray(data.ImageData, 
	 * 	data.ImageData, int, int)
	 */
	@Override
	public final void processArray(final DataVolume source, final DataVolume dest, final int background, final int threads) {
		// This local depth is the volume's z extent and hides the depth field inside this method.
		final int width = source.width, height = source.height, depth = source.depth,
			maxSize = source.volumeSize;
		if (source.frames != 1) throw new IllegalArgumentException("Only 1 channel required"); //$NON-NLS-1$
		if (labels == null || labels.length != maxSize) {
			labels = null; // make it eligible for GC
			labels = new int[maxSize];
		}
		// The volume-side lists and comparator are created separately from the image ones, on the
		// first volume call.
		if (dvListHelper == null) {
			dvRegionComparator = new EnergyOffsetComparator();
			dvRegions = new LinkedList();
			scratchDvRegions = new LinkedList();
			dvListHelper = new ListUtils();
		}
		dvRegions.clear();
		// Besides releasing each result's source, this clears the workers' labels and data
		// references; reset assigns them again before the next run.
		if (forceGc && dvWorkers != null) {
			for (int i = 0; i < dvWorkers.length; i++) {
				for (final MatrixResult region : (List<MatrixResult>) dvWorkers[i].results) {
					region.source.release();
					region.source = null;
				}
				dvWorkers[i].results.clear();
				dvWorkers[i].labels = null;
				dvWorkers[i].data = null;
			}
			System.runFinalization();
			System.gc();
		}
		nextLabel = 1;
		// As with images, volume workers are rebuilt only when the thread count changes.
		if (dvWorkers == null || dvWorkers.length != threads) {
			finishedCount = 0;
			releaseWorkers();
			dvWorkers = new ByteArrayGrowWorker[threads];
			for (int i = 0; i < threads; i++) {
				dvWorkers[i] = new ByteArrayGrowWorker (this, (byte) 0);
				dvWorkers[i].start();
			}
			synchronized (this) {
				while (finishedCount != threads) {
					try { wait(); }
					catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The volume is split along z; the last worker takes the rest, so depth 10 and 4 threads
		// give slabs 0-2, 2-4, 4-6 and 6-10.
		final int dz = depth / threads;
		// evaluate considering the source only
		if (dest == null) {
			finishedCount = 0;
			int i;
			byte[] sourceData;
			switch (source.type) {
				case 8:
					sourceData = source.getBytes(0);
					ArrayCompare.compareBytesToScalarSelectInts(sourceData, "==", background, -1, 0, labels); //$NON-NLS-1$
					for (i = 0; i < threads - 1; i++) {
						dvWorkers[i].reset(sourceData, width, height, depth, labels, i * dz, (i+1)*dz);
						synchronized (dvWorkers[i].lock) {
							dvWorkers[i].lock.notify();
						}
					}
					dvWorkers[i].reset(sourceData, width, height, depth, labels, i * dz, depth);
					synchronized (dvWorkers[i].lock) {
						dvWorkers[i].lock.notify();
					}
					synchronized (this) {
						while (finishedCount != dvWorkers.length) {
							try { wait(); }
							catch (final InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					switch (source.type) {
						case 8:
							for (i = 0; i < dvWorkers.length; i++) {
								ListUtils.addAll (dvRegions, dvWorkers[i].results);
							}
							break;
						default:
							throw new IllegalArgumentException ("DV type not supported (yet).");
					}
					score = -1;
					break;
				default:
					throw new IllegalArgumentException ("DV type not supported (yet).");
			}
		} else { // grow the regions into the destination
			final Queue pixelStack = new Queue(), resultStack = new Queue();
			int i, m, areaSum = 0;
			byte[] sourceData, destinationData;
			score = 0;
			switch (source.type) {
				case 8:
					sourceData = source.getBytes(0);
					destinationData = dest.getBytes(0);
					ArrayCompare.compareBytesToScalarSelectInts(sourceData, "==", background, -1, 0, labels); //$NON-NLS-1$
					do {
						finishedCount = 0;
						for (i = 0; i < threads - 1; i++) {
							// Every round passes the same source bytes; only the labels change
							// between rounds.
							dvWorkers[i].reset(source.getBytes(0), width, height, depth, labels, i * dz, (i+1)*dz);
							synchronized (dvWorkers[i].lock) {
								dvWorkers[i].lock.notify();
							}
						}
						dvWorkers[i].reset(source.getBytes(0), width, height, depth, labels, i * dz, depth);
						synchronized (dvWorkers[i].lock) {
							dvWorkers[i].lock.notify();
						}
						synchronized (this) {
							while (finishedCount != dvWorkers.length) {
								try { wait(); }
								catch (final InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						scratchDvRegions.clear();
						for (i = 0; i < dvWorkers.length; i++) 
							ListUtils.addAll (scratchDvRegions, dvWorkers[i].results);
						final MatrixResult[] regionArray = (MatrixResult[])scratchDvRegions.toArray(new MatrixResult[scratchDvRegions.size()]);
						Arrays.sort(regionArray, dvRegionComparator);
						// The merge runs on this thread using worker 0's label array, while all
						// volume workers are idle.
						final ByteArrayGrowWorker w = dvWorkers[0]; // single thread now
						System.arraycopy(labels, 0, w.labels, 0, labels.length);
						for (m = 0; m < regionArray.length; m++) {
							final MatrixResult g = regionArray[m];
							if (w.labels[g.seedIndex] != 0) continue;
							// Seeds carry a z coordinate, so the grow runs over width, height and
							// depth.
							pixelStack.offer(new NeighborOffset (g.x, g.y, g.z, g.seedIndex, g.angle));
							if (w.growRegion(g.x, g.y, g.z, g.angle, sourceData, width, height, depth, pixelStack, resultStack, nextLabel)
								&& resultStack.size() == g.offset) {	
								// build up a region
								dvRegions.add (g);
								score += g.energy * g.offset;
								areaSum+=g.offset;
								for (; !resultStack.hasNoItems();) 
									destinationData[((NeighborOffset)resultStack.dequeue()).index] = (byte)g.angle;
								nextLabel++;
							} else { 
								// discard the used labels
								for (; !resultStack.hasNoItems();) 
									w.labels[((NeighborOffset)resultStack.dequeue()).index]=0;
							}
						}
						System.arraycopy(w.labels, 0, labels, 0, labels.length);
						// Clears the round's candidate list at the end of each round.
						scratchDvRegions.clear();
					} while (ArrayCompare.containsZero(labels, 0));
					// With no accepted region this divides 0.0 by 0, which gives NaN.
					score /= areaSum;
			break;
			default: throw new IllegalArgumentException ("Image type not supported (yet)."); //$NON-NLS-1$
			}
		}
	}
	/**
	 * A helper method for the worker threads. Increments the finished workers count, 
	 * and notifies the main parent 'this' for wake up condition.
	 */
	protected final synchronized void workerDone() {
		// Runs on a worker thread while holding this object's monitor, the same one the caller
		// waits on, so the increment and the caller's check of the count cannot interleave.
		++finishedCount;
		this.notify();
	}
	/**
	 * Releases all workers, freeing their resources.
	 */
	private void releaseWorkers() {
		// fast return.
		if (workers == null && dvWorkers == null)
			return;
		// Releases both image and volume workers, not just the kind being rebuilt.
		int i;
		if (workers != null)
			for (i = 0; i < workers.length; i++) {
				workers[i].release();
				workers[i] = null;
			}
		if (dvWorkers != null)
			for (i = 0; i < dvWorkers.length; i++) {
				dvWorkers[i].release();
				dvWorkers[i] = null;
			}
		// Nulling both arrays forces the next call of either kind to start fresh workers.
		workers = null;
		dvWorkers = null;
	}
	/**
	 * Returns the regions selected by the last image quantization.
	 * @return the list of selected regions.
	 */
	public final List getRegions() { return regions; }
	/**
	 * Returns the regions selected by the last array quantization.
	 * @return the list of selected regions.
	 */
	public final List getDvRegions() { return dvRegions; }
	/**
	 * Returns the support size of the membership function.
	 */
	@Override
	public final int getSize() { return order; }
	/**
	 * Returns the code name of this filter function.
	 */
	@Override
	public final String getName() {
		// The name joins the class name with the function label built in the constructor, such as
		// LinearFunction_ plus the size.
		return new StringBuilder(getClass().getSimpleName()).append("_").append(functionLabel).toString(); //$NON-NLS-1$
	}
}
