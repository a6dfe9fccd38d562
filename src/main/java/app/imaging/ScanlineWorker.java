/*
 * Runs a one-dimensional level filter along each down-left diagonal of an image on a thread of its
 * own, and writes the result into a second image with the same layout. configure stores the
 * images, the diagonal index range and minRun, sizes the shared level stack and sets busy. run
 * loops forever: it reports to the listener under lock, waits until busy is set, and then filters
 * the diagonals whose index lies in [rangeStart, rangeEnd). Along a diagonal, each rise in value
 * pushes a stack entry. A plateau that lies above the next sample and is shorter than minRun is
 * lowered to that sample, and longer runs are flushed to the destination.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * Worker thread that processes the image diagonals in [rangeStart, rangeEnd)
 * each time it is woken through {@link #lock}.
 */
final class ScanlineWorker extends Thread {

	/**
	 * Set only for TYPE_BYTE_BINARY, whose packed samples are read and written by coordinates
	 * through getSample and setSample rather than through a backing array.
	 */
	private WritableRaster srcRaster = null;
	private WritableRaster dstRaster = null;
	private int bands = 0;
	/**
	 * Shortest run, in pixels along a diagonal, that a plateau lying above the following sample
	 * needs in order to keep its level; shorter plateaus are lowered to that sample.
	 */
	private int minRun = 0;
	/**
	 * Half-open range of diagonal indices this worker filters. Right-edge diagonals count from the
	 * bottom row (0 to height-1), then top-edge ones from the right column (height to
	 * height+width-1); for interleaved multi-band images the count restarts for each channel.
	 */
	private int rangeStart;
	private int rangeEnd;
	/**
	 * Length of the longest diagonal, min(width, height); every diagonal's length is capped by it.
	 */
	private int maxRun;
	private int imageType;
	private int width;
	private int height;

	/**
	 * Backing arrays of source and destination; after configure only the pair that matches the
	 * image type is non-null.
	 */
	private short[] srcShorts = null;
	private short[] dstShorts = null;
	private byte[] srcBytes = null, dstBytes = null;
	/**
	 * Level stack reused for every diagonal. Levels strictly increase from the bottom entry up,
	 * because a push happens only for a sample above the top level, so its depth never exceeds the
	 * number of possible sample values; configure sizes it that way.
	 */
	private WorkerRange2[] stack = null;
	/**
	 * Monitor shared with the caller: configure sets busy under it, and run waits on it for the
	 * next request.
	 */
	public Object lock = new Object();
	/**
	 * True from configure until run takes the request; read and written only while holding lock.
	 */
	private boolean busy = false;
	/**
	 * Receives onWorkerDone once before the first request and again after each finished one.
	 */
	private ThreadedMorphFilterAlt listener;

	public ScanlineWorker(ThreadedMorphFilterAlt listener) {
		super();
		this.listener = listener;
	}

	/**
	 * Prepares one request; the worker proceeds only after this has set busy. Only src is
	 * inspected, so dst must use the same data buffer class and at least the same size. Types
	 * other than the four handled cause an IllegalArgumentException.
	 */
	public final void configure(BufferedImage src, BufferedImage dst, int minRun, int rangeStart, int rangeEnd) {
		this.minRun = minRun;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		imageType = src.getType();
		width = src.getWidth();
		height = src.getHeight();

		maxRun = Math.min(width, height);

		// Clears every buffer reference so that only the pair for the current type stays set.
		srcBytes = dstBytes = null;
		srcShorts = dstShorts = null;
		srcRaster = dstRaster = null;

		switch (src.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:

				srcBytes = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
				dstBytes = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
				bands = src.getRaster().getNumBands();
				// Reallocated only when the required size changes, so requests of the same depth
				// reuse the array and its entry objects.
				if (stack == null || stack.length != 256) {
					stack = null;
					stack = new WorkerRange2[256];
				}
				break;

			case BufferedImage.TYPE_USHORT_GRAY:
				srcShorts = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
				dstShorts = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
				if (stack == null || stack.length != 65536) {
					stack = null;
					stack = new WorkerRange2[65536];
				}
				break;

			case BufferedImage.TYPE_BYTE_BINARY:
				this.srcRaster = src.getRaster();
				this.dstRaster = dst.getRaster();
				// One entry per possible sample value: 2, 4 or 16 for 1, 2 or 4 bits per pixel.
				int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
				if (stack == null || stack.length != binaryLevels) {
					stack = null;
					stack = new WorkerRange2[binaryLevels];
				}
				break;

			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}

		// A freshly allocated array is all null, so a null first slot means its WorkerRange2
		// entries still need creating; a reused array keeps its entries.
		if (stack[0] == null) {
			for (int i = 0; i < stack.length; ++i) {
				stack[i] = new WorkerRange2(this);
			}
		}
		// Setting busy under lock makes the field writes above visible to the worker once it
		// acquires lock in run.
		synchronized (lock) {
			busy = true;
		}
	}

	@Override
	public final void run() {

		while (true) {
			synchronized (lock) {
				// Called on each turn while lock is held, including the first turn before any
				// request, so the listener hears each time the worker goes back to waiting.
				listener.onWorkerDone();
				// Only configure sets busy. After an interrupt or a spurious wake-up the stack
				// trace is printed and this thread keeps waiting for the next request.
				while (!busy) {
					try {
						lock.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				// Cleared before lock is released, so the next pass needs another configure.
				busy = false;
			}

			switch (imageType) {
				// All bands are filtered, including alpha for 4BYTE_ABGR.
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR: {
					// Row stride in bytes: samples are interleaved, so one pixel spans bands
					// bytes.
					int size = width * bands;
					for (int chan = 0; chan < bands; ++chan) {
						// diagonals starting on the right edge, bottom row first
						int row = height - 1;
						int diagLen = 1;
						int index = 0;
						// Byte of channel chan in the last pixel of row; for example, width 4,
						// bands 3, row 0 and chan 1 give 12 - 3 + 1 = 10.
						int pos = (row + 1) * size - bands + chan;
						while (row >= 0) {
							if (index >= rangeStart && index < rangeEnd) {
								// The diagonal from row runs height - row pixels, and maxRun caps
								// that at the width.
								if (diagLen > maxRun) {
									diagLen = maxRun;
								}
								// Starts with one base entry holding the first sample at offset 0;
								// top counts the entries in use.
								int top = 1;
								int first = srcBytes[pos] & 0xFF;
								stack[0].start = first;
								stack[0].end = 0;
								stack[0].step = 0;
								int offset = 1;
								// Second pixel of the diagonal: one row below pos and one pixel to
								// the left.
								int srcIdx = (row + 1 + 1) * size - 2 * bands + chan;
								while (offset < diagLen) {
									next: {
										int v;
										push: {
											// A sample not above the top level either extends that
											// level (when equal) or closes the higher entries
											// (when lower); a higher sample skips this block and
											// opens a new entry.
											if ((v = srcBytes[srcIdx] & 0xFF) <= stack[top - 1].start) {
												while (v < stack[top - 1].start) {
													top--;
													// The popped entry is a plateau above v. If it began
													// with a rise (step 0) and spans fewer than minRun
													// samples, it is merged: popping goes on while the
													// entry below is at or above v, otherwise break push
													// relabels the entry to v and keeps its start.
													if (stack[top].step == 0 && offset - stack[top].end < minRun) {
														if (top != 0 && v <= stack[top - 1].start) {
															// Example with minRun 3 and samples 2, 9, 5: the 9
															// entry spans one sample and 5 is above 2, so the
															// entry is relabelled 5 from offset 1.
															continue;
														}
														break push;
													}
													// The popped plateau is long enough, or it is a base
													// opened by a flush, so every sample from the base
													// start up to offset is settled; each entry is
													// written at its own level from its start to the
													// next entry's start.
													for (int s = 0; s < top; s++) {
														int t = stack[s].end;
														// Last pixel of row row + t; subtracting t * bands
														// moves t pixels left, to (width - 1 - t, row + t).
														int dstIdx = (row + t + 1) * size - bands + chan;
														while (t < stack[s + 1].end) {
															dstBytes[dstIdx - t * bands] = (byte) stack[s].start;
															t++;
															dstIdx += size;
														}
													}
													// The popped entry itself fills up to the current
													// sample, not including it.
													int t = stack[top].end;
													int dstIdx = (row + t + 1) * size - bands + chan;
													while (t < offset) {
														dstBytes[dstIdx - t * bands] = (byte) stack[top].start;
														t++;
														dstIdx += size;
													}
													// Restarts with a single base at v from offset. Step
													// 1 marks a base opened by a flush; such a base is
													// flushed rather than relabelled even when short.
													// With minRun 3 and samples 5, 9, 9, 4, offsets 0 to
													// 2 are written as 5 and base 4 starts at 3.
													stack[0].end = offset;
													stack[0].step = 1;
													stack[0].start = v;
													top = 1;
													break;
												}
												// Reached after a flush, or when v equals the level
												// now on top; in both cases nothing is pushed.
												break next;
											}
											// Rise above the top level: the new entry starts at
											// this offset and stays open to merging while it is
											// shorter than minRun.
											stack[top].end = offset;
											stack[top].step = 0;
										}
										// Shared push step. After break push it overwrites the
										// level of the merged entry at index top and keeps that
										// entry's earlier end.
										stack[top++].start = v;
									}
									offset++;
									// Next pixel along the diagonal: one row down (size) and one
									// pixel left (bands).
									srcIdx += size - bands;
								}

								// End of the diagonal. If the base run reaches minRun, the search
								// goes down from the top for the highest entry whose run to the
								// end is at least minRun; the shorter entries above it take its
								// level. The base always qualifies, so the loop ends at a break.
								if (offset - stack[0].end >= minRun) {
									while (top != 0) {
										if (offset - stack[top - 1].end >= minRun) {
											// Entries below the chosen one keep their own levels
											// over their own spans.
											for (int s = 0; s < top - 1; s++) {
												int t = stack[s].end;
												int dstIdx = (row + t + 1) * size - bands + chan;
												while (t < stack[s + 1].end) {
													dstBytes[dstIdx - t * bands] = (byte) stack[s].start;
													t++;
													dstIdx += size;
												}
											}
											// The chosen entry fills from its start to the end of
											// the diagonal, which covers the entries above it.
											int t = stack[top - 1].end;
											int dstIdx = (row + t + 1) * size - bands + chan;
											while (t < offset) {
												dstBytes[dstIdx - t * bands] = (byte) stack[top - 1].start;
												t++;
												dstIdx += size;
											}
											break;
										}
										top--;
									}
								} else {
									// Base shorter than minRun: everything from the base start
									// takes the base level, the lowest on the stack.
									int t = stack[0].end;
									int dstIdx = (row + t + 1) * size - bands + chan;
									while (t < offset) {
										dstBytes[dstIdx - t * bands] = (byte) stack[0].start;
										t++;
										dstIdx += size;
									}
								}
							}
							// Moves one row up; pos follows the first pixel of the next diagonal.
							row--;
							index++;
							diagLen++;
							pos -= size;
						}

						// diagonals starting on the top edge, right column first
						int col = width - 1;
						while (col >= 0) {
							if (index >= rangeStart && index < rangeEnd) {
								// Length min(col + 1, height): for example, width 8, height 5 and
								// col 6 give maxRun 5, and 6 < 5 fails, so len is 5.
								int len = col < maxRun ? col + 1 : maxRun;
								int top = 1;
								// The first sample lies in row 0, so its offset has no row term.
								int first = srcBytes[col * bands + chan] & 0xFF;
								stack[0].start = first;
								stack[0].end = 0;
								stack[0].step = 0;
								int offset = 1;
								// Pixel (col - 1, 1): row 1, one pixel left of the first.
								int srcIdx = 1 * size + (col - 1) * bands + chan;
								while (offset < len) {
									next: {
										int v;
										push: {
											if ((v = srcBytes[srcIdx] & 0xFF) <= stack[top - 1].start) {
												while (v < stack[top - 1].start) {
													top--;
													if (stack[top].step == 0 && offset - stack[top].end < minRun) {
														if (top != 0 && v <= stack[top - 1].start) {
															continue;
														}
														break push;
													}
													for (int s = 0; s < top; s++) {
														int t = stack[s].end;
														// Row t at column col; subtracting t * bands gives
														// the pixel (col - t, t).
														int dstIdx = t * size + col * bands + chan;
														while (t < stack[s + 1].end) {
															dstBytes[dstIdx - t * bands] = (byte) stack[s].start;
															t++;
															dstIdx += size;
														}
													}
													int t = stack[top].end;
													int dstIdx = t * size + col * bands + chan;
													while (t < offset) {
														dstBytes[dstIdx - t * bands] = (byte) stack[top].start;
														t++;
														dstIdx += size;
													}
													stack[0].end = offset;
													stack[0].step = 1;
													stack[0].start = v;
													top = 1;
													break;
												}
												break next;
											}
											stack[top].end = offset;
											stack[top].step = 0;
										}
										stack[top++].start = v;
									}
									offset++;
									srcIdx += size - bands;
								}

								if (offset - stack[0].end >= minRun) {
									while (top != 0) {
										if (offset - stack[top - 1].end >= minRun) {
											for (int s = 0; s < top - 1; s++) {
												int t = stack[s].end;
												int dstIdx = t * size + col * bands + chan;
												while (t < stack[s + 1].end) {
													dstBytes[dstIdx - t * bands] = (byte) stack[s].start;
													t++;
													dstIdx += size;
												}
											}
											int t = stack[top - 1].end;
											int dstIdx = t * size + col * bands + chan;
											while (t < offset) {
												dstBytes[dstIdx - t * bands] = (byte) stack[top - 1].start;
												t++;
												dstIdx += size;
											}
											break;
										}
										top--;
									}
								} else {
									int t = stack[0].end;
									int dstIdx = t * size + col * bands + chan;
									while (t < offset) {
										dstBytes[dstIdx - t * bands] = (byte) stack[0].start;
										t++;
										dstIdx += size;
									}
								}
							}
							col--;
							index++;
						}
					}
					break;
				}

				// Single-band bytes: the same filter, with a row stride of width and one byte per
				// pixel.
				case BufferedImage.TYPE_BYTE_GRAY: {
					int row = height - 1;
					int diagLen = 1;
					int index = 0;
					// Index of (width - 1, row), the last pixel of the row.
					int pos = row * width + width - 1;
					while (row >= 0) {
						if (index >= rangeStart && index < rangeEnd) {
							if (diagLen > maxRun) {
								diagLen = maxRun;
							}
							int top = 1;
							int first = srcBytes[pos] & 0xFF;
							stack[0].start = first;
							stack[0].end = 0;
							stack[0].step = 0;
							int offset = 1;
							// Index of (width - 2, row + 1).
							int srcIdx = (row + 1) * width + width - 1 - 1;
							while (offset < diagLen) {
								next: {
									int v;
									push: {
										if ((v = srcBytes[srcIdx] & 0xFF) <= stack[top - 1].start) {
											while (v < stack[top - 1].start) {
												top--;
												if (stack[top].step == 0 && offset - stack[top].end < minRun) {
													if (top != 0 && v <= stack[top - 1].start) {
														continue;
													}
													break push;
												}
												for (int s = 0; s < top; s++) {
													int t = stack[s].end;
													// (row + t + 1) * width - 1 is the last pixel of row
													// row + t; subtracting t gives column width - 1 - t.
													int dstIdx = (row + t + 1) * width - 1;
													while (t < stack[s + 1].end) {
														dstBytes[dstIdx - t] = (byte) stack[s].start;
														t++;
														dstIdx += width;
													}
												}
												int t = stack[top].end;
												int dstIdx = (row + t + 1) * width - 1;
												while (t < offset) {
													dstBytes[dstIdx - t] = (byte) stack[top].start;
													t++;
													dstIdx += width;
												}
												stack[0].end = offset;
												stack[0].step = 1;
												stack[0].start = v;
												top = 1;
												break;
											}
											break next;
										}
										stack[top].end = offset;
										stack[top].step = 0;
									}
									stack[top++].start = v;
								}
								offset++;
								// Adding width - 1 moves one row down and one pixel left.
								srcIdx += width - 1;
							}

							if (offset - stack[0].end >= minRun) {
								while (top != 0) {
									if (offset - stack[top - 1].end >= minRun) {
										for (int s = 0; s < top - 1; s++) {
											int t = stack[s].end;
											int dstIdx = (row + t + 1) * width - 1;
											while (t < stack[s + 1].end) {
												dstBytes[dstIdx - t] = (byte) stack[s].start;
												t++;
												dstIdx += width;
											}
										}
										int t = stack[top - 1].end;
										int dstIdx = (row + t + 1) * width - 1;
										while (t < offset) {
											dstBytes[dstIdx - t] = (byte) stack[top - 1].start;
											t++;
											dstIdx += width;
										}
										break;
									}
									top--;
								}
							} else {
								int t = stack[0].end;
								int dstIdx = (row + t + 1) * width - 1;
								while (t < offset) {
									dstBytes[dstIdx - t] = (byte) stack[0].start;
									t++;
									dstIdx += width;
								}
							}
						}
						row--;
						index++;
						diagLen++;
						pos -= width;
					}

					// Top-edge pass; index continues from height.
					int col = width - 1;
					while (col >= 0) {
						if (index >= rangeStart && index < rangeEnd) {
							int len = col < maxRun ? col + 1 : maxRun;
							int top = 1;
							int first = srcBytes[col] & 0xFF;
							stack[0].start = first;
							stack[0].end = 0;
							stack[0].step = 0;
							int offset = 1;
							// Index of (col - 1, 1).
							int srcIdx = 1 * width + col - 1;
							while (offset < len) {
								next: {
									int v;
									push: {
										if ((v = srcBytes[srcIdx] & 0xFF) <= stack[top - 1].start) {
											while (v < stack[top - 1].start) {
												top--;
												if (stack[top].step == 0 && offset - stack[top].end < minRun) {
													if (top != 0 && v <= stack[top - 1].start) {
														continue;
													}
													break push;
												}
												for (int s = 0; s < top; s++) {
													int t = stack[s].end;
													// t * width + col - t addresses the pixel (col - t,
													// t).
													int dstIdx = t * width + col;
													while (t < stack[s + 1].end) {
														dstBytes[dstIdx - t] = (byte) stack[s].start;
														t++;
														dstIdx += width;
													}
												}
												int t = stack[top].end;
												int dstIdx = t * width + col;
												while (t < offset) {
													dstBytes[dstIdx - t] = (byte) stack[top].start;
													t++;
													dstIdx += width;
												}
												stack[0].end = offset;
												stack[0].step = 1;
												stack[0].start = v;
												top = 1;
												break;
											}
											break next;
										}
										stack[top].end = offset;
										stack[top].step = 0;
									}
									stack[top++].start = v;
								}
								offset++;
								srcIdx += width - 1;
							}

							if (offset - stack[0].end >= minRun) {
								while (top != 0) {
									if (offset - stack[top - 1].end >= minRun) {
										for (int s = 0; s < top - 1; s++) {
											int t = stack[s].end;
											int dstIdx = t * width + col;
											while (t < stack[s + 1].end) {
												dstBytes[dstIdx - t] = (byte) stack[s].start;
												t++;
												dstIdx += width;
											}
										}
										int t = stack[top - 1].end;
										int dstIdx = t * width + col;
										while (t < offset) {
											dstBytes[dstIdx - t] = (byte) stack[top - 1].start;
											t++;
											dstIdx += width;
										}
										break;
									}
									top--;
								}
							} else {
								int t = stack[0].end;
								int dstIdx = t * width + col;
								while (t < offset) {
									dstBytes[dstIdx - t] = (byte) stack[0].start;
									t++;
									dstIdx += width;
								}
							}
						}
						col--;
						index++;
					}
					break;
				}

				// Unsigned 16-bit samples, with the same indexing as the single-band byte case;
				// the stack needs up to 65536 entries here.
				case BufferedImage.TYPE_USHORT_GRAY: {
					int row = height - 1;
					int diagLen = 1;
					int index = 0;
					int pos = row * width + width - 1;
					while (row >= 0) {
						if (index >= rangeStart && index < rangeEnd) {
							if (diagLen > maxRun) {
								diagLen = maxRun;
							}
							int top = 1;
							int first = srcShorts[pos] & 0xFFFF;
							stack[0].start = first;
							stack[0].end = 0;
							stack[0].step = 0;
							int offset = 1;
							int srcIdx = (row + 1) * width + width - 1 - 1;
							while (offset < diagLen) {
								next: {
									int v;
									push: {
										// Masking with 0xFFFF keeps samples above 32767 positive,
										// so level comparisons follow unsigned order.
										if ((v = srcShorts[srcIdx] & 0xFFFF) <= stack[top - 1].start) {
											while (v < stack[top - 1].start) {
												top--;
												if (stack[top].step == 0 && offset - stack[top].end < minRun) {
													if (top != 0 && v <= stack[top - 1].start) {
														continue;
													}
													break push;
												}
												for (int s = 0; s < top; s++) {
													int t = stack[s].end;
													int dstIdx = (row + t + 1) * width - 1;
													while (t < stack[s + 1].end) {
														// The cast keeps the low 16 bits, which restores the
														// unsigned sample in storage form.
														dstShorts[dstIdx - t] = (short) stack[s].start;
														t++;
														dstIdx += width;
													}
												}
												int t = stack[top].end;
												int dstIdx = (row + t + 1) * width - 1;
												while (t < offset) {
													dstShorts[dstIdx - t] = (short) stack[top].start;
													t++;
													dstIdx += width;
												}
												stack[0].end = offset;
												stack[0].step = 1;
												stack[0].start = v;
												top = 1;
												break;
											}
											break next;
										}
										stack[top].end = offset;
										stack[top].step = 0;
									}
									stack[top++].start = v;
								}
								offset++;
								srcIdx += width - 1;
							}

							if (offset - stack[0].end >= minRun) {
								while (top != 0) {
									if (offset - stack[top - 1].end >= minRun) {
										for (int s = 0; s < top - 1; s++) {
											int t = stack[s].end;
											int dstIdx = (row + t + 1) * width - 1;
											while (t < stack[s + 1].end) {
												dstShorts[dstIdx - t] = (short) stack[s].start;
												t++;
												dstIdx += width;
											}
										}
										int t = stack[top - 1].end;
										int dstIdx = (row + t + 1) * width - 1;
										while (t < offset) {
											dstShorts[dstIdx - t] = (short) stack[top - 1].start;
											t++;
											dstIdx += width;
										}
										break;
									}
									top--;
								}
							} else {
								int t = stack[0].end;
								int dstIdx = (row + t + 1) * width - 1;
								while (t < offset) {
									dstShorts[dstIdx - t] = (short) stack[0].start;
									t++;
									dstIdx += width;
								}
							}
						}
						row--;
						index++;
						diagLen++;
						pos -= width;
					}

					int col = width - 1;
					while (col >= 0) {
						if (index >= rangeStart && index < rangeEnd) {
							int len = col < maxRun ? col + 1 : maxRun;
							int top = 1;
							int first = srcShorts[col] & 0xFFFF;
							stack[0].start = first;
							stack[0].end = 0;
							stack[0].step = 0;
							int offset = 1;
							// Index of (col - 1, 1), as in the byte case.
							int srcIdx = 1 * width + col - 1;
							while (offset < len) {
								next: {
									int v;
									push: {
										if ((v = srcShorts[srcIdx] & 0xFFFF) <= stack[top - 1].start) {
											while (v < stack[top - 1].start) {
												top--;
												if (stack[top].step == 0 && offset - stack[top].end < minRun) {
													if (top != 0 && v <= stack[top - 1].start) {
														continue;
													}
													break push;
												}
												for (int s = 0; s < top; s++) {
													int t = stack[s].end;
													int dstIdx = t * width + col;
													while (t < stack[s + 1].end) {
														dstShorts[dstIdx - t] = (short) stack[s].start;
														t++;
														dstIdx += width;
													}
												}
												int t = stack[top].end;
												int dstIdx = t * width + col;
												while (t < offset) {
													dstShorts[dstIdx - t] = (short) stack[top].start;
													t++;
													dstIdx += width;
												}
												stack[0].end = offset;
												stack[0].step = 1;
												stack[0].start = v;
												top = 1;
												break;
											}
											break next;
										}
										stack[top].end = offset;
										stack[top].step = 0;
									}
									stack[top++].start = v;
								}
								offset++;
								srcIdx += width - 1;
							}

							if (offset - stack[0].end >= minRun) {
								while (top != 0) {
									if (offset - stack[top - 1].end >= minRun) {
										for (int s = 0; s < top - 1; s++) {
											int t = stack[s].end;
											int dstIdx = t * width + col;
											while (t < stack[s + 1].end) {
												dstShorts[dstIdx - t] = (short) stack[s].start;
												t++;
												dstIdx += width;
											}
										}
										int t = stack[top - 1].end;
										int dstIdx = t * width + col;
										while (t < offset) {
											dstShorts[dstIdx - t] = (short) stack[top - 1].start;
											t++;
											dstIdx += width;
										}
										break;
									}
									top--;
								}
							} else {
								int t = stack[0].end;
								int dstIdx = t * width + col;
								while (t < offset) {
									dstShorts[dstIdx - t] = (short) stack[0].start;
									t++;
									dstIdx += width;
								}
							}
						}
						col--;
						index++;
					}
					break;
				}

				// Packed binary samples are read and written by coordinates through the rasters,
				// so x, y arithmetic replaces array offsets; the stack holds one entry per sample
				// value.
				case BufferedImage.TYPE_BYTE_BINARY: {
					int row = height - 1;
					int diagLen = 1;
					int index = 0;
					while (row >= 0) {
						if (index >= rangeStart && index < rangeEnd) {
							if (diagLen > maxRun) {
								diagLen = maxRun;
							}
							int top = 1;
							// Band 0 of (width - 1, row), the first pixel of this diagonal.
							int first = srcRaster.getSample(width - 1, row, 0);
							// Moves in step with offset; it is the distance along the diagonal
							// used for the x and y of the next sample.
							int dist = 1;
							stack[0].start = first;
							stack[0].end = 0;
							stack[0].step = 0;
							int offset = 1;
							while (offset < diagLen) {
								next: {
									int v;
									push: {
										// Sample at (width - 1 - dist, row + dist).
										if ((v = srcRaster.getSample(width - dist - 1, row + dist, 0)) <= stack[top - 1].start) {
											while (v < stack[top - 1].start) {
												top--;
												if (stack[top].step == 0 && offset - stack[top].end < minRun) {
													if (top != 0 && v <= stack[top - 1].start) {
														continue;
													}
													break push;
												}
												for (int s = 0; s < top; s++) {
													for (int t = stack[s].end; t < stack[s + 1].end; t++) {
														// Writes the pixel at (width - 1 - t, row + t),
														// which is position t on this diagonal.
														dstRaster.setSample(width - t - 1, row + t, 0, stack[s].start);
													}
												}
												for (int t = stack[top].end; t < offset; t++) {
													dstRaster.setSample(width - t - 1, row + t, 0, stack[top].start);
												}
												stack[0].end = offset;
												stack[0].step = 1;
												stack[0].start = v;
												top = 1;
												break;
											}
											break next;
										}
										stack[top].end = offset;
										stack[top].step = 0;
									}
									stack[top++].start = v;
								}
								offset++;
								dist++;
							}

							if (offset - stack[0].end >= minRun) {
								while (top != 0) {
									if (offset - stack[top - 1].end >= minRun) {
										for (int s = 0; s < top - 1; s++) {
											for (int t = stack[s].end; t < stack[s + 1].end; t++) {
												dstRaster.setSample(width - t - 1, row + t, 0, stack[s].start);
											}
										}
										for (int t = stack[top - 1].end; t < offset; t++) {
											dstRaster.setSample(width - t - 1, row + t, 0, stack[top - 1].start);
										}
										break;
									}
									top--;
								}
							} else {
								// Short base: the rest of the diagonal takes the base level.
								for (int t = stack[0].end; t < offset; t++) {
									dstRaster.setSample(width - t - 1, row + t, 0, stack[0].start);
								}
							}
						}
						row--;
						index++;
						diagLen++;
					}

					int col = width - 1;
					while (col >= 0) {
						if (index >= rangeStart && index < rangeEnd) {
							// Same length rule as the other top-edge passes: min(col + 1, height).
							int len = col < maxRun ? col + 1 : maxRun;
							int top = 1;
							int first = srcRaster.getSample(col, 0, 0);
							int dist = 1;
							stack[0].start = first;
							stack[0].end = 0;
							stack[0].step = 0;
							int offset = 1;
							while (offset < len) {
								next: {
									int v;
									push: {
										// Sample at (col - dist, dist).
										if ((v = srcRaster.getSample(col - dist, dist, 0)) <= stack[top - 1].start) {
											while (v < stack[top - 1].start) {
												top--;
												if (stack[top].step == 0 && offset - stack[top].end < minRun) {
													if (top != 0 && v <= stack[top - 1].start) {
														continue;
													}
													break push;
												}
												for (int s = 0; s < top; s++) {
													for (int t = stack[s].end; t < stack[s + 1].end; t++) {
														// Writes the pixel at (col - t, t), which is
														// position t on this diagonal.
														dstRaster.setSample(col - t, t, 0, stack[s].start);
													}
												}
												for (int t = stack[top].end; t < offset; t++) {
													dstRaster.setSample(col - t, t, 0, stack[top].start);
												}
												stack[0].end = offset;
												stack[0].step = 1;
												stack[0].start = v;
												top = 1;
												break;
											}
											break next;
										}
										stack[top].end = offset;
										stack[top].step = 0;
									}
									stack[top++].start = v;
								}
								offset++;
								dist++;
							}

							if (offset - stack[0].end >= minRun) {
								while (top != 0) {
									if (offset - stack[top - 1].end >= minRun) {
										for (int s = 0; s < top - 1; s++) {
											for (int t = stack[s].end; t < stack[s + 1].end; t++) {
												dstRaster.setSample(col - t, t, 0, stack[s].start);
											}
										}
										for (int t = stack[top - 1].end; t < offset; t++) {
											dstRaster.setSample(col - t, t, 0, stack[top - 1].start);
										}
										break;
									}
									top--;
								}
							} else {
								for (int t = stack[0].end; t < offset; t++) {
									dstRaster.setSample(col - t, t, 0, stack[0].start);
								}
							}
						}
						col--;
						index++;
					}
					break;
				}

				// Throwing here leaves run and ends the thread, after which onWorkerDone is not
				// called again.
				default:
					throw new IllegalArgumentException("Image type not supported.");
			}
		}
	}
}
