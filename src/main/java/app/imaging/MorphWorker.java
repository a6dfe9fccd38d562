/*
 * Worker thread that scans each column of its range from top to bottom and writes a result column
 * in which a raised run shorter than window rows is pulled down to a lower level. It keeps a stack
 * of runs whose values rise strictly. When a lower pixel arrives, entries are popped: a short
 * entry is lowered to the new value, while a popped entry that is long enough or flushed causes
 * every pending run to be written to the result. configure must set the images and the range
 * before the thread is woken on lock. run reports to owner.rowDone and sleeps between jobs. Byte
 * images, 16-bit grey images and packed binary images each have their own loop.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

final class MorphWorker extends Thread {
	private WritableRaster srcRaster = null;
	private WritableRaster dstRaster = null;
	
	private int bandCount = 0;
	/**
	 * This is the run length, in rows, that a raised value must reach before it is written
	 * unchanged to the result.
	 */
	private int window = 0;
	
	/**
	 * run uses startRow and endRow as the range of the column index x, with the end excluded.
	 */
	private int startRow;
	private int endRow;
	
	private int imageType;
	private int imageWidth;
	private int imageHeight;
	
	/**
	 * Only the arrays for the current image type are non-null, because configure clears the rest.
	 * These arrays are the images' own data buffers, so writes into the Dst ones change dst
	 * directly.
	 */
	private short shortSrc[] = null;
	private short shortDst[] = null;
	
	private byte byteSrc[] = null;
	private byte byteDst[] = null;

	/**
	 * Entry values rise strictly from stack[0] upward, so the depth never exceeds the number of
	 * sample levels. This is why configure sizes the array to 256, to 65536 or to the binary level
	 * count.
	 */
	private StackEntry2 stack[] = null;
	
	/**
	 * run sleeps on this monitor between jobs; the owner must call configure before notifying it.
	 */
	public Object lock = new Object();
	
	private boolean started = false;
	
	private MorphFilter owner;
	
	public MorphWorker(MorphFilter owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Must run before the worker is woken, because run reads every field set here without locking.
	 * w is the window, and sr and er are the column range.
	 */
	public final void configure(BufferedImage src, BufferedImage dst, int w, int sr, int er) {
		window = w;
		startRow = sr;
		endRow = er;
		
		imageType = src.getType();
		imageWidth = src.getWidth();
		imageHeight = src.getHeight();
		
		// Clean up
		byteDst = null;
		byteSrc = null;
		shortDst = null;
		shortSrc = null;
		dstRaster = null;
		srcRaster = null;
		
		switch(src.getType()) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				byteSrc = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
				byteDst = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();
				bandCount = src.getRaster().getNumBands();
				
				// A length that does not match means the previous job used another type. A fresh
				// array is made, and the loop at the end fills it.
				if(stack==null) {
					stack = new StackEntry2[256];
				}
				else if(stack.length!=256) {
					// Enforce byte array mode
					stack = null;
					stack = new StackEntry2[256];					
				}
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				shortSrc = ((DataBufferUShort)src.getRaster().getDataBuffer()).getData();
				shortDst = ((DataBufferUShort)dst.getRaster().getDataBuffer()).getData();
				if(stack==null) {
					stack = new StackEntry2[65536];				
				}
				else if(stack.length!=65536) {
					// Enforce short mode
					stack = null;
					stack = new StackEntry2[65536];				
				}
				break;
			case BufferedImage.TYPE_BYTE_BINARY:
				// Example: a 1-bit sample gives 1 << 1 = 2 levels, and a 4-bit sample gives 16.
				int binaryLevels = 1 << src.getRaster().getSampleModel().getSampleSize(0);
				if(stack==null) {
					stack = new StackEntry2[binaryLevels];				
				}
				else if(stack.length!=binaryLevels) {
					// Enforce binary mode
					stack = null;
					stack = new StackEntry2[binaryLevels];				
				}
				
				// Binary samples are packed several to a byte, so this type is read and written
				// through the rasters instead of raw arrays.
				srcRaster = src.getRaster();
				dstRaster = dst.getRaster();
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}
		
		// Load
		if(stack[0]==null) {
			for(int i=0;i<stack.length;i++) {
				stack[i] = this.new StackEntry2();
			}
		}
	}

	/**
	 * Never returns. Each pass waits for a job, then processes the configured columns for the
	 * configured image type.
	 */
	public final void run() {
		while(true) {
			synchronized(lock) {
				try {
					// The first pass reports the newly started thread. Each later pass reports the
					// job just finished before the thread sleeps again.
					owner.rowDone();
					lock.wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			
			int currentByte;
			switch(imageType) {
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
					// Rows are taken to lie back to back in the buffer. Example: width 10 with 4
					// bands gives 40 bytes per row, and band 1 of column 3 in row 2 sits at 2*40 +
					// 3*4 + 1 = 93.
					final int rowStride = imageWidth*bandCount;
					
					for(int x=startRow;x<endRow;x++) {
						// Each band of a column is scanned on its own, with the stack started
						// fresh.
						for(int xband=0;xband<bandCount;xband++) {
							int stackCount = 1;
							// Start
							int srcPosition = x*bandCount+xband;
							currentByte = byteSrc[srcPosition]&0xFF;
							
							stack[0].value = currentByte;
							stack[0].position = 0;
							stack[0].flushed = 0;							

							// Top pixel is already on the stack
							srcPosition += bandCount*imageWidth;
							int y=1;
							
							for(;y<imageHeight;y++) {
								currentByte = byteSrc[srcPosition]&0xFF;
								
								// A pixel equal to the top only extends that run, because the pop
								// loop below then does not run. A higher pixel goes to the else
								// branch and opens a new entry.
								if(stack[stackCount-1].value>=currentByte) {
									for(;currentByte<stack[stackCount-1].value;) {
										stackCount--;
										
										// A popped entry that is flushed, or that already spans
										// window rows, keeps its value. Each pending run below it
										// is written from its start up to the next entry's start,
										// and the popped entry is written from its start up to y,
										// which covers the higher entries popped before it. The
										// stack then restarts with the current pixel. Example with
										// window 3 and a column 5, 5, 9, 2: at row 3 the 9 that
										// started at row 2 is too short, so it is popped, and the
										// 5 from row 0 spans 3 rows, so rows 0 to 2 all become 5.
										if(stack[stackCount].flushed!=0 || (y - stack[stackCount].position)>=window) {
											// Fill in from stack
											for(int i=0;i<stackCount;i++) {
												int positionOffset = stack[i].position;
												int maxLength = stack[i+1].position;
												
												// The row offset times the row stride, plus the
												// column and band offset. The loop then moves down
												// one row with each write.
												int targetPosition = positionOffset*imageWidth*bandCount+x*bandCount+xband;
												
												for(;positionOffset<maxLength;positionOffset++,targetPosition+=rowStride) {
													byteDst[targetPosition] = (byte)stack[i].value;
												}
											}

											// Value now written, fill in current
											int positionOffset = stack[stackCount].position;
											int maxLength = y;
											
											int targetPosition = positionOffset*imageWidth*bandCount+x*bandCount+xband;
											
											for(;positionOffset<maxLength;positionOffset++,targetPosition+=rowStride) {
												byteDst[targetPosition] = (byte)stack[stackCount].value;
											}
											
											stack[0].position = y;
											// A flushed base is always written out, never lowered,
											// when it is popped later.
											stack[0].flushed = 1;
											stack[0].value = currentByte;
											stackCount = 1;
											break;
										}
										else if(stackCount==0 || stack[stackCount-1].value < currentByte) {
											// We stop here and put this pixel's value
											// on the popped entry, keeping its position
											stack[stackCount++].value = currentByte;
											break;
										}
									}
								}
								else {
									// Fill top of stack
									stack[stackCount].position = y;
									stack[stackCount].flushed = 0;
									stack[stackCount++].value = currentByte;
								}
							
								// Next line
								srcPosition+=rowStride;
							}
							
							// Bottom, let's fill writeb ack
							if((y-stack[0].position)>=window) {
								// Cannot fill back first position, clean up stack
								for(;stackCount!=0;stackCount--) {
									// Here y equals imageHeight. The search starts at the top
									// entry and stops at the first one whose run to the bottom
									// spans window rows. stack[0] passes the test that led here,
									// so a write always happens. Entries above the one found take
									// its value.
									if(((y-stack[stackCount-1].position))>=window) {
										// Fill in from stack
										for(int i=0;i<stackCount-1;i++) {
											int positionOffset = stack[i].position;
											int maxLength = stack[i+1].position;
											
											int targetPosition = positionOffset*imageWidth*bandCount+x*bandCount+xband;
											
											for(;positionOffset<maxLength;positionOffset++,targetPosition+=rowStride) {
												byteDst[targetPosition] = (byte)stack[i].value;
											}
										}

										int positionOffset = stack[stackCount-1].position;
										int maxLength = y;
										
										int targetPosition = positionOffset*imageWidth*bandCount+x*bandCount+xband;
										
										for(;positionOffset<maxLength;positionOffset++,targetPosition+=rowStride) {
											byteDst[targetPosition] = (byte)stack[stackCount-1].value;
										}
										
										break;
									}
								}
							}
							else {
								// Simple fill
								int positionOffset = stack[0].position;
								// The base run is shorter than window, so the whole pending span
								// from its start gets the base value. That value is the lowest on
								// the stack, so every higher entry is flattened.
								int maxLength = y;
								
								int targetPosition = positionOffset*imageWidth*bandCount+x*bandCount+xband;
								
								for(;positionOffset<maxLength;positionOffset++,targetPosition+=rowStride) {
									byteDst[targetPosition] = (byte)stack[0].value;
								}
							}
						}
					}
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
					// Single-band bytes use the same scan as above with bandCount 1. The row
					// stride is imageWidth, and column x starts at index x.
					for(int x=startRow;x<endRow;x++) {
						int stackCount = 1;
						// Start
						int srcPosition = x;
						currentByte = byteSrc[srcPosition]&0xFF;
						
						stack[0].value = currentByte;
						stack[0].position = 0;
						stack[0].flushed = 0;							

						// Top pixel is already on the stack
						srcPosition += imageWidth;
						int y=1;
						
						for(;y<imageHeight;y++) {
							currentByte = byteSrc[srcPosition]&0xFF;
							
							if(stack[stackCount-1].value>=currentByte) {
								for(;currentByte<stack[stackCount-1].value;) {
									stackCount--;
									
									if(stack[stackCount].flushed!=0 || (y - stack[stackCount].position)>=window) {
										// Fill in from stack
										for(int i=0;i<stackCount;i++) {
											int positionOffset = stack[i].position;
											int maxLength = stack[i+1].position;
											
											int targetPosition = positionOffset*imageWidth+x;
											
											for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
												byteDst[targetPosition] = (byte)stack[i].value;
											}
										}

										// Value now written, fill in current
										int positionOffset = stack[stackCount].position;
										int maxLength = y;
										
										int targetPosition = positionOffset*imageWidth+x;
										
										for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
											byteDst[targetPosition] = (byte)stack[stackCount].value;
										}
										
										stack[0].position = y;
										stack[0].flushed = 1;
										stack[0].value = currentByte;
										stackCount = 1;
										break;
									}
									else if(stackCount==0 || stack[stackCount-1].value < currentByte) {
										// We stop here and put this pixel's value
										// on the popped entry, keeping its position
										stack[stackCount++].value = currentByte;
										break;
									}
								}
							}
							else {
								// Fill top of stack
								stack[stackCount].position = y;
								stack[stackCount].flushed = 0;
								stack[stackCount++].value = currentByte;
							}
						
							// Next line
							srcPosition+=imageWidth;
						}
						
						// Bottom, let's fill writeb ack
						if((y-stack[0].position)>=window) {
							// Cannot fill back first position, clean up stack
							for(;stackCount!=0;stackCount--) {
								if(((y-stack[stackCount-1].position))>=window) {
									// Fill in from stack
									for(int i=0;i<stackCount-1;i++) {
										int positionOffset = stack[i].position;
										int maxLength = stack[i+1].position;
										
										int targetPosition = positionOffset*imageWidth+x;
										
										for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
											byteDst[targetPosition] = (byte)stack[i].value;
										}
									}

									int positionOffset = stack[stackCount-1].position;
									int maxLength = y;
									
									int targetPosition = positionOffset*imageWidth+x;
									
									for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
										byteDst[targetPosition] = (byte)stack[stackCount-1].value;
									}
									
									break;
								}
							}
						}
						else {
							// Simple fill
							int positionOffset = stack[0].position;
							int maxLength = y;
							
							int targetPosition = positionOffset*imageWidth+x;
							
							for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
								byteDst[targetPosition] = (byte)stack[0].value;
							}
						}
					}					
					break;
					
				case BufferedImage.TYPE_USHORT_GRAY:
					for(int x=startRow;x<endRow;x++) {
						int stackCount = 1;
						// Start
						int srcPosition = x;
						// Samples are 16-bit unsigned. The mask keeps values in 0 to 65535, which
						// matches the stack size set in configure.
						currentByte = shortSrc[srcPosition]&0xFFFF;
						
						stack[0].value = currentByte;
						stack[0].position = 0;
						stack[0].flushed = 0;							

						// Top pixel is already on the stack
						srcPosition += imageWidth;
						int y=1;
						
						for(;y<imageHeight;y++) {
							currentByte = shortSrc[srcPosition]&0xFFFF;
							
							if(stack[stackCount-1].value>=currentByte) {
								for(;currentByte<stack[stackCount-1].value;) {
									stackCount--;
									
									if(stack[stackCount].flushed!=0 || (y - stack[stackCount].position)>=window) {
										// Fill in from stack
										for(int i=0;i<stackCount;i++) {
											int positionOffset = stack[i].position;
											int maxLength = stack[i+1].position;
											
											int targetPosition = positionOffset*imageWidth+x;
											
											for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
												shortDst[targetPosition] = (short)stack[i].value;
											}
										}

										// Value now written, fill in current
										int positionOffset = stack[stackCount].position;
										int maxLength = y;
										
										int targetPosition = positionOffset*imageWidth+x;
										
										for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
											shortDst[targetPosition] = (short)stack[stackCount].value;
										}
										
										stack[0].position = y;
										stack[0].flushed = 1;
										stack[0].value = currentByte;
										stackCount = 1;
										break;
									}
									else if(stackCount==0 || stack[stackCount-1].value < currentByte) {
										// We stop here and put this pixel's value
										// on the popped entry, keeping its position
										stack[stackCount++].value = currentByte;
										break;
									}
								}
							}
							else {
								// Fill top of stack
								stack[stackCount].position = y;
								stack[stackCount].flushed = 0;
								stack[stackCount++].value = currentByte;
							}
						
							// Next line
							srcPosition+=imageWidth;
						}
						
						// Bottom, let's fill writeb ack
						if((y-stack[0].position)>=window) {
							// Cannot fill back first position, clean up stack
							for(;stackCount!=0;stackCount--) {
								if(((y-stack[stackCount-1].position))>=window) {
									// Fill in from stack
									for(int i=0;i<stackCount-1;i++) {
										int positionOffset = stack[i].position;
										int maxLength = stack[i+1].position;
										
										int targetPosition = positionOffset*imageWidth+x;
										
										for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
											shortDst[targetPosition] = (short)stack[i].value;
										}
									}

									int positionOffset = stack[stackCount-1].position;
									int maxLength = y;
									
									int targetPosition = positionOffset*imageWidth+x;
									
									for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
										shortDst[targetPosition] = (short)stack[stackCount-1].value;
									}
									
									break;
								}
							}
						}
						else {
							// Simple fill
							int positionOffset = stack[0].position;
							int maxLength = y;
							
							int targetPosition = positionOffset*imageWidth+x;
							
							for(;positionOffset<maxLength;positionOffset++,targetPosition+=imageWidth) {
								shortDst[targetPosition] = (short)stack[0].value;
							}
						}
					}					
					break;

				case BufferedImage.TYPE_BYTE_BINARY:
					for(int x=startRow;x<endRow;x++) {
						int stackCount = 1;
						// Start
						int y=0;
						// Only band 0 is read, and y++ leaves y at 1 for the scan that follows.
						currentByte = srcRaster.getSample(x, y++, 0);
						
						stack[0].value = currentByte;
						stack[0].position = 0;
						stack[0].flushed = 0;							

						// Top pixel is already on the stack
						fillStack:
						for(;y<imageHeight;y++) {
							currentByte = srcRaster.getSample(x, y, 0);
							
							if(stack[stackCount-1].value>=currentByte) {
								for(;currentByte<stack[stackCount-1].value;) {
									stackCount--;
									
									if(stack[stackCount].flushed!=0 || (y - stack[stackCount].position)>=window) {
										// Fill in from stack
										for(int i=0;i<stackCount;i++) {
											int positionOffset = stack[i].position;
											int maxLength = stack[i+1].position;
											
											for(;positionOffset<maxLength;positionOffset++) {
												dstRaster.setSample(x, positionOffset, 0, stack[i].value);
											}
										}

										// Value now written, fill in current
										int positionOffset = stack[stackCount].position;
										int maxLength = y;
										
										for(;positionOffset<maxLength;positionOffset++) {
											dstRaster.setSample(x, positionOffset, 0, stack[stackCount].value);
										}
										
										stack[0].position = y;
										stack[0].flushed = 1;
										stack[0].value = currentByte;
										stackCount = 1;
										// The labelled continue moves straight on to the next row,
										// as break does in the other loops, where the source index
										// still has to advance.
										continue fillStack;
									}
									else if(stackCount==0 || stack[stackCount-1].value < currentByte) {
										// We stop here and put this pixel's value
										// on the popped entry, keeping its position
										stack[stackCount++].value = currentByte;
										break;
									}
								}
							}
							else {
								// Fill top of stack
								stack[stackCount].position = y;
								stack[stackCount].flushed = 0;
								stack[stackCount++].value = currentByte;
							}
						}
						
						// Bottom, let's fill writeb ack
						if((y-stack[0].position)>=window) {
							// Cannot fill back first position, clean up stack
							for(;stackCount!=0;stackCount--) {
								// This is the same bottom search as in the byte case, but it
								// writes through setSample.
								if(((y-stack[stackCount-1].position))>=window) {
									// Fill in from stack
									for(int i=0;i<stackCount-1;i++) {
										int positionOffset = stack[i].position;
										int maxLength = stack[i+1].position;
										
										for(;positionOffset<maxLength;positionOffset++) {
											dstRaster.setSample(x, positionOffset, 0, stack[i].value);
										}
									}

									int positionOffset = stack[stackCount-1].position;
									int maxLength = y;
									
									for(;positionOffset<maxLength;positionOffset++) {
										dstRaster.setSample(x, positionOffset, 0, stack[stackCount-1].value);
									}
									
									break;
								}
							}
						}
						else {
							// Simple fill
							int positionOffset = stack[0].position;
							int maxLength = y;
							
							for(;positionOffset<maxLength;positionOffset++) {
								dstRaster.setSample(x, positionOffset, 0, stack[0].value);
							}
						}
					}					
					break;
					
				default:
					// Nothing in run catches this exception, so throwing it ends the worker
					// thread.
					throw new IllegalArgumentException("Image type not supported.");
			}
		}
	}
	
	/**
	 * value is the run's sample level, and position is the row where the run starts. flushed is
	 * nonzero only for a base placed right after a committed write.
	 */
	private final class StackEntry2 {
		public int value=0;
		public int position=0;
		public int flushed = 0;
	}
}
