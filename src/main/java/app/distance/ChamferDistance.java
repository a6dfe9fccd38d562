package app.distance;

import app.math.shape.NeighborOffset;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import app.morph.StructuringElement;
import util.collections.Queue;
import app.labeling.ComponentLabeler;

/**
 * ChamferDistance
 */
public final class ChamferDistance {
	// Fields
	/** Stored a previous structuring element. */
	private StructuringElement element;

	/** Width of the image. */
	private int width;
	/** Height of the image. */
	private int height;

	/** Holds the distances in a linear array. */
	private int[] distances;
	/**
	 * Distances for the MONTANARI type, built with realWeight. The array is reused across calls of
	 * the same size and is null until the first such call or after reset().
	 */
	private float[] floatDistances;

	/** Auxiliary buffers, released by reset(). */
	private Queue bufferA;
	private Queue bufferB;

	/** Auxiliary helper, released by reset(). */
	private ComponentLabeler queue;


	/** Constructor */
	public ChamferDistance() {
		// Initialization
		this.element = null;

		this.width = 0;
		this.height = 0;

		this.distances = null;
		this.floatDistances = null;

		this.bufferA = new Queue();
		this.bufferB = new Queue();

		this.queue = new ComponentLabeler();
	}


	// Methods
	public final void reset() {
		// Clear the structuring element
		this.element = null;

		// Clear the array of distances
		this.distances = null;
		// Both arrays are reallocated by the next computation, so computeDistance still works
		// after reset(). getFloatDistances() returns null until then.
		this.floatDistances = null;

		// Clear the buffers, or queues
		if (this.bufferA != null) {
			this.bufferA.reset();
		}
		this.bufferA = null;
		if (this.bufferB != null) {
			this.bufferB.reset();
		}
		this.bufferB = null;

		// Clear the auxiliary helper
		if (this.queue != null) {
			this.queue.reset();
		}
		this.queue = null;
	}


	/**
	 * Computes the linear distances through the binary image for the given structuring element.
	 * 
	 * @param img the binary image
	 * @param se the structuring element
	 */
	public final void computeDistance(final BufferedImage img, final StructuringElement se) {
		// Push the reference to the structuring element
		this.element = se;

		// Adapts the structuring element to the image width
		this.element.shift(img.getWidth());

		// Chose which one we are going to use
		switch (this.element.getType()) {
			// Dispatch on the element type: -15 runs the float pass with realWeight, -14 the
			// integer pass with weight. se must not be null, since it is dereferenced above.
			case -15: { // MONTANARI
				this.computeFloatDistance(img);

				break;
			}
			case -14: { // CHAMFER
				// Calculates the image size
				this.width = img.getWidth();
				// Recorded for each call. The scans and bounds tests use these fields, not the
				// raster.
				this.height = img.getHeight();
				// Both passes assume one array element per pixel in row-major order, so index = i
				// * width + j. For a 4x3 image, pixel (j = 2, i = 1) is index 6.
				final int n = this.width * this.height;

				// Allocate the array of distances the first time
				if ((this.distances == null) || (this.distances.length != n)) {
					// The array is reused when the pixel count is unchanged, so a 4x3 and a 3x4
					// image share it. It is zeroed after this check because every zero pixel
					// relies on keeping distance 0.
					this.distances = null;
					this.distances = new int[n];
				}
				// Clear the array of distances
				Arrays.fill(this.distances, 0);

				// Select the image type
				switch (img.getType()) {
					case BufferedImage.TYPE_CUSTOM: {
						// Selects the data type
						switch (img.getRaster().getDataBuffer().getDataType()) {
							// Only an int-backed custom raster is handled. Every other data type
							// of a custom image is rejected.
							case DataBuffer.TYPE_INT: {
								// Get the array of data
								final int[] input = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();

								// First scan
								int i, j;

								// Fill in the initial conditions of the distances array
								for (i = 0; i < input.length; i++) {
									// Zero pixels keep distance 0 and act as seeds, and every
									// nonzero pixel starts at Integer.MAX_VALUE and is lowered by
									// the two passes. This loop runs over input.length, so the
									// buffer must hold exactly width * height elements.
									if (input[i] != 0x00) {
										this.distances[i] = Integer.MAX_VALUE;
									}
								}

								// Obtains the forward front of the current structuring element
								final NeighborOffset[] front = this.element.getForward();
								// The forward pass must only read neighbors that precede the pixel
								// in raster order, so each value read was already updated in this
								// pass. The backward pass then covers the neighbors that follow.
								final int l = front.length;

								// Linear pixel index
								int index = 0;

								// Let's start the scanning
								for (i = 0; i < this.height; i++) {
									// Example with a horizontal weight of 3 on the row 0 1 1: the
									// forward pass gives 0 3 6. A zero to the right of those
									// pixels would only be picked up by the backward pass.
									for (j = 0; j < this.width; j++, index++) {
										// Tests if the point is background
										if (input[index] != 0x00) {
											// Stores the initial distance
											int min = this.distances[index];

											// Forward convolution
											int k;
											int x, y;
											int value;
											NeighborOffset neighbor;
											for (k = 0; k < l; k++) {
												neighbor = front[k];
												// Bounds are checked on dx and dy, while the read
												// uses offset, which must address the same neighbor
												// at this image width. Without the x test, at j = 0
												// a neighbor with dx = -1 would read the last pixel
												// of the previous row.
												if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
													if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
														// A neighbor that is a zero pixel contributes just
														// its weight, since its distance is 0.
														if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
															min = value;
														}
													}
												}
											}
											// Written back in place so that later pixels in the
											// same pass build on this value.
											this.distances[index] = min;
										}
									}
								}

								// Obtain the backward front of the current structuring element
								final NeighborOffset[] back = this.element.getBackward();
								final int len = back.length;

								// Start the backward scanning
								index = n - 1;

								// Runs from the last pixel to the first, so index and (i, j) move
								// together from n - 1 down to 0. It must come after the forward
								// pass, since it refines the values that pass left behind.
								for (i = this.height - 1; i >= 0; i--) {
									for (j = this.width - 1; j >= 0; j--, index--) {
										// Tests if the point is background
										if (input[index] != 0x00) {
											int min = this.distances[index];
											int k;
											NeighborOffset neighbor;
											for (k = 0; k < len; k++) {
												neighbor = back[k];

												int x, y;
												int value;
												if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
													if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
														if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
															min = value;
														}
													}
												}
											}
											this.distances[index] = min;
										}
									}
								}
								break;
							}
							default: {
								throw new IllegalArgumentException("DataBuffer type not supported (yet).");
							}
						}

						break;
					}
					// Assumes the raster's byte array starts at pixel (0, 0) with one byte per
					// pixel and no padding between rows.
					case BufferedImage.TYPE_BYTE_GRAY: {
						// Gets the underlying raw data
						final byte[] input = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();

						// First scan
						int i, j;

						// Fill in the initial conditions
						for (i = 0; i < input.length; i++) {
							// The mask reads the byte as 0..255. It does not change which pixels
							// count as zero.
							if ((input[i] & 0x00FF) != 0) {
								this.distances[i] = Integer.MAX_VALUE;
							}
						}

						// Obtains the forward front of the current structuring element
						final NeighborOffset[] front = this.element.getForward();
						final int l = front.length;

						// Linear pixel index
						int index = 0;

						// Forward scanning
						for (i = 0; i < this.height; i++) {
							for (j = 0; j < this.width; j++, index++) {
								// Tests if the point is background
								if ((input[index] & 0x00FF) != 0) {
									// Stores the initial distance
									int min = this.distances[index];

									// Forward scanning of the front
									int k;
									int x, y;
									int value;
									NeighborOffset neighbor;
									for (k = 0; k < l; k++) {
										neighbor = front[k];
										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
													min = value;
												}
											}
										}
									}
									this.distances[index] = min;
								}
							}
						}

						// Obtains the backward front of the current structuring element
						final NeighborOffset[] back = this.element.getBackward();
						final int len = back.length;

						// Backward scanning
						index = n - 1;

						for (i = this.height - 1; i >= 0; i--) {
							for (j = this.width - 1; j >= 0; j--, index--) {
								// the point is background ?
								if ((input[index] & 0x00FF) != 0) {
									int min = this.distances[index];
									int k;
									NeighborOffset neighbor;
									for (k = 0; k < len; k++) {
										neighbor = back[k];

										int x, y;
										int value;
										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
													min = value;
												}
											}
										}
									}
									this.distances[index] = min;
								}
							}
						}
						break;
					}
					case BufferedImage.TYPE_USHORT_GRAY: {
						// Gets the underlying raw data
						final short[] input = ((DataBufferUShort)img.getRaster().getDataBuffer()).getData();

						// First scan
						int i, j;

						// Fill in the initial conditions
						for (i = 0; i < input.length; i++) {
							// Samples are 16-bit unsigned, and only zero versus nonzero matters
							// here.
							if ((input[i] & 0x0000FFFF) != 0) {
								this.distances[i] = Integer.MAX_VALUE;
							}
						}

						// Obtains the forward front of the structuring element
						final NeighborOffset[] front = this.element.getForward();
						final int l = front.length;

						// Linear pixel index
						int index = 0;

						// Forward scanning
						for (i = 0; i < this.height; i++) {
							for (j = 0; j < this.width; j++, index++) {
								// Tests if the point is background
								if ((input[index] & 0x0000FFFF) != 0) {
									// Stores the initial distance
									int min = this.distances[index];

									// Forward scanning of the front
									int k;
									int x, y;
									int value;
									NeighborOffset neighbor;
									for (k = 0; k < l; k++) {
										neighbor = front[k];
										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
													min = value;
												}
											}
										}
									}
									this.distances[index] = min;
								}
							}
						}

						// Obtain the backward front of the structuring element
						final NeighborOffset[] back = this.element.getBackward();
						final int len = back.length;

						// Backward scanning
						index = n - 1;

						for (i = this.height - 1; i >= 0; i--) {
							for (j = this.width - 1; j >= 0; j--, index--) {
								// Tests if the point is background
								if ((input[index] & 0x0000FFFF) != 0) {
									int min = this.distances[index];
									int k;
									NeighborOffset neighbor;
									for (k = 0; k < len; k++) {
										neighbor = back[k];

										int x, y;
										int value;
										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
													min = value;
												}
											}
										}
									}
									this.distances[index] = min;
								}
							}
						}
						break;
					}
					// Binary images pack several pixels per byte, so samples are read through the
					// raster rather than the data array, and index is counted separately.
					case BufferedImage.TYPE_BYTE_BINARY: {
						// Get the writable raster of the image
						final WritableRaster raster = img.getRaster();

						int index = 0;
						int i, j;
						// Fill in the initial conditions
						for (i = 0; i < this.height; i++) {
							for (j = 0; j < this.width; j++, index++) {
								// Reads band 0, the only band of this image type.
								if (raster.getSample(j, i, 0x00000000) != 0) {
									this.distances[index] = Integer.MAX_VALUE;
								}
							}
						}

						// Obtains the forward front of the structuring element
						NeighborOffset[] front = this.element.getForward();
						final int l = front.length;

						// Forward scanning
						index = 0;

						int value;
						int x, y;
						for (i = 0; i < this.height; i++) {
							for (j = 0; j < this.width; j++, index++) {
								if (raster.getSample(j, i, 0x00000000) != 0) {
									int min = this.distances[index];

									int k;
									NeighborOffset neighbor;
									for (k = 0; k < l; k++) {
										neighbor = front[k];
										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
													min = value;
												}
											}
										}
									}
									this.distances[index] = min;
								}
							}
						}

						// Obtains the backward front of the structuring element
						NeighborOffset[] back = this.element.getBackward();
						final int len = back.length;

						// Backward scanning
						index = n - 1;

						for (i = this.height - 1; i >= 0; i--) {
							for (j = this.width - 1; j >= 0; j--, index--) {
								if (raster.getSample(j, i, 0x00000000) != 0) {
									int min = this.distances[index];
									int k;
									NeighborOffset neighbor;
									for (k = 0; k < len; k++) {
										neighbor = back[k];

										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((this.distances[index + neighbor.index] != Integer.MAX_VALUE) && ((value = (this.distances[index + neighbor.index] + neighbor.level)) < min)) {
													min = value;
												}
											}
										}
									}
									this.distances[index] = min;
								}
							}
						}
						break;
					}
					default: {
						throw new IllegalArgumentException("Image type not supported (yet).");
					}
				}

				break;
			}
			// Any other type stops here, leaving distances and floatDistances as they were, though
			// element already refers to se.
			default: {
				throw new IllegalArgumentException("The StructuringElement type must be CHAMFER or MONTANARI.");
			}
		}
	}


	/**
	 * Float counterpart of the CHAMFER pass, with the same seeds, scan order and bounds rules.
	 * Neighbors add realWeight instead of weight, and nonzero pixels start at Float.MAX_VALUE.
	 */
	private void computeFloatDistance(BufferedImage img) {
		// Calculates the size of the image
		this.width = img.getWidth();
		this.height = img.getHeight();
		final int n = this.width * this.height;
		// Allocate the distances array the first time
		if ((this.floatDistances == null) || (this.floatDistances.length != n)) {
			this.floatDistances = null;
			this.floatDistances = new float[n];
		}
		// Clear the distances
		Arrays.fill(this.floatDistances, 0f);

		// Select the image type
		switch (img.getType()) {
			case BufferedImage.TYPE_CUSTOM: {
				// Selects the data type
				switch (img.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT: {
						// Gets the underlying raw data
						final int[] input = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();

						// First scan
						int i, j;

						// Initial conditions
						for (i = 0; i < input.length; i++) {
							if (input[i] != 0) {
								// If the image has no zero pixel, every entry stays at
								// Float.MAX_VALUE. Adding a small weight to it rounds back to
								// Float.MAX_VALUE, so the comparison never succeeds.
								this.floatDistances[i] = Float.MAX_VALUE;
							}
						}

						// Obtains the forward front of the current structuring element
						final NeighborOffset[] front = this.element.getForward();
						final int l = front.length;

						// Index for the array of data
						int index = 0;

						// Forward scanning
						for (i = 0; i < this.height; i++) {
							for (j = 0; j < this.width; j++, index++) {
								// Tests if the point is background
								if (input[index] != 0) {
									// Retrieves the initial distance
									float min = this.floatDistances[index];

									// Calculates the front distances
									int k;
									int x, y;
									float value;
									NeighborOffset neighbor;
									for (k = 0; k < l; k++) {
										neighbor = front[k];
										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
													min = value;
												}
											}
										}
									}
									this.floatDistances[index] = min;
								}
							}
						}

						// Obtains the backward front of the structuring element
						final NeighborOffset[] back = this.element.getBackward();
						// The backward front must hold only neighbors that follow the pixel in
						// raster order, mirroring the forward front.
						final int len = back.length;

						// Backward scanning
						index = n - 1;

						for (i = this.height - 1; i >= 0; i--) {
							for (j = this.width - 1; j >= 0; j--, index--) {
								// Tests if the point is background
								if (input[index] != 0) {
									// Retrieves the initial distance
									float min = this.floatDistances[index];
									// Calculates the backward distances
									int k;
									NeighborOffset neighbor;
									for (k = 0; k < len; k++) {
										neighbor = back[k];

										int x, y;
										float value;
										if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
											if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
												if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
													min = value;
												}
											}
										}
									}
									this.floatDistances[index] = min;
								}
							}
						}
						break;
					}
					default: {
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
					}
				}
				break;
			}
			case BufferedImage.TYPE_BYTE_GRAY: {
				// Gets the underlying raw data
				final byte[] input = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();

				// First scan
				int i, j;

				// Fill in the initial conditions
				for (i = 0; i < input.length; i++) {
					// Compared without a mask, which for a zero test gives the same result as
					// masking with 0xFF.
					if (input[i] != 0) {
						this.floatDistances[i] = Float.MAX_VALUE;
					}
				}

				// Obtains the forward front of the current structuring element
				final NeighborOffset[] front = this.element.getForward();
				final int l = front.length;

				// Data buffer index
				int index = 0;
				// Forward scanning of the front
				for (i = 0; i < this.height; i++) {
					for (j = 0; j < this.width; j++, index++) {
						// Tests if the point is background
						if (input[index] != 0) {
							// Retrieves the initial distance
							float min = this.floatDistances[index];

							int k;
							int x, y;
							float value;
							NeighborOffset neighbor;
							for (k = 0; k < l; k++) {
								neighbor = front[k];
								if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
									if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
										if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
											min = value;
										}
									}
								}
							}
							this.floatDistances[index] = min;
						}
					}
				}

				// Obtains the backward front of the current structuring element
				final NeighborOffset[] back = this.element.getBackward();
				final int len = back.length;

				// Backward scanning of the back
				index = n - 1;

				for (i = this.height - 1; i >= 0; i--) {
					for (j = this.width - 1; j >= 0; j--, index--) {
						if (input[index] != 0) {
							float min = this.floatDistances[index];
							int k;
							NeighborOffset neighbor;
							for (k = 0; k < len; k++) {
								neighbor = back[k];

								int x, y;
								float value;
								if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
									if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
										if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
											min = value;
										}
									}
								}
							}
							this.floatDistances[index] = min;
						}
					}
				}
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY: {
				// Retrieves the underlying raw data
				final short[] input = ((DataBufferUShort)img.getRaster().getDataBuffer()).getData();

				// First scan
				int i, j;

				// Initial conditions
				for (i = 0; i < input.length; i++) {
					if (input[i] != 0) {
						this.floatDistances[i] = Float.MAX_VALUE;
					}
				}

				// Obtains the forward front of the current structuring element
				final NeighborOffset[] front = this.element.getForward();
				final int l = front.length;

				// Data buffer index
				int index = 0;

				// Forward scanning
				for (i = 0; i < this.height; i++) {
					for (j = 0; j < this.width; j++, index++) {
						if (input[index] != 0) {
							// Retrieves the initial distance
							float min = this.floatDistances[index];

							// Calculates the front distance
							int k;
							int x, y;
							float value;
							NeighborOffset neighbor;
							for (k = 0; k < l; k++) {
								neighbor = front[k];
								if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
									if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
										if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
											min = value;
										}
									}
								}
							}
							this.floatDistances[index] = min;
						}
					}
				}

				// Obtains the backward front of the structuring element
				final NeighborOffset[] back = this.element.getBackward();
				final int len = back.length;

				// Back scanning
				index = n - 1;

				for (i = this.height - 1; i >= 0; i--) {
					for (j = this.width - 1; j >= 0; j--, index--) {
						// Tests if the point is background
						if (input[index] != 0) {
							// Retrieves the initial distance
							float min = this.floatDistances[index];
							int k;
							NeighborOffset neighbor;
							for (k = 0; k < len; k++) {
								neighbor = back[k];

								int x, y;
								float value;
								if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
									if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
										if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
											min = value;
										}
									}
								}
							}
							this.floatDistances[index] = min;
						}
					}
				}
				break;
			}
			case BufferedImage.TYPE_BYTE_BINARY: {
				// Retrieves the writable raster of the image
				final WritableRaster raster = img.getRaster();

				int index = 0;
				// First scan
				int i, j;

				// Fill in the initial conditions
				for (i = 0; i < this.height; i++) {
					for (j = 0; j < this.width; j++, index++) {
						if (raster.getSample(j, i, 0x00000000) != 0) {
							this.floatDistances[index] = Float.MAX_VALUE;
						}
					}
				}

				// Obtains the forward front of the current structuring element
				NeighborOffset[] front = this.element.getForward();
				int l = front.length;

				index = 0;

				float value;
				int k;
				int x, y;
				// Forward scanning
				for (i = 0; i < this.height; i++) {
					for (j = 0; j < this.width; j++, index++) {
						if (raster.getSample(j, i, 0x00000000) != 0) {
							float min = this.floatDistances[index];

							// Forward scanning
							NeighborOffset neighbor;
							for (k = 0; k < l; k++) {
								neighbor = front[k];
								if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
									if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
										if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
											min = value;
										}
									}
								}
							}
							this.floatDistances[index] = min;
						}
					}
				}

				// Obtains the backward front of the structuring element
				NeighborOffset[] back = this.element.getBackward();
				int len = back.length;

				index = n - 1;
				// Backward scanning
				for (i = this.height - 1; i >= 0; i--) {
					for (j = this.width - 1; j >= 0; j--, index--) {
						if (raster.getSample(j, i, 0x00000000) != 0) {
							float min = this.floatDistances[index];
							NeighborOffset neighbor;
							for (k = 0; k < len; k++) {
								neighbor = back[k];

								if (((x = j + neighbor.x) >= 0) && (this.width > x)) {
									if (((y = i + neighbor.y) >= 0) && (this.height > y)) {
										if ((value = (this.floatDistances[index + neighbor.index] + (float) neighbor.distance)) < min) {
											min = value;
										}
									}
								}
							}
							this.floatDistances[index] = min;
						}
					}
				}
				break;
			}
			default: {
				throw new IllegalArgumentException("Image type not supported (yet).");
			}
		}
	}


	// Getters
	public final int[] getDistances() {
		// The CHAMFER counterpart of getFloatDistances, with the same sharing and lifetime.
		return this.distances;
	}

	public final float[] getFloatDistances() {
		// Returns the internal array itself. The next MONTANARI call overwrites it in place and
		// reset() drops it, so callers that keep values must copy them. It is null before the
		// first MONTANARI call.
		return this.floatDistances;
	}
}
