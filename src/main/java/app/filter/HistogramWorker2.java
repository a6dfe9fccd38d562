package app.filter;

import app.math.shape.NeighborOffset;

import java.util.Arrays;

/**
 * Computes a running maximum along each row with a 256-bin histogram of byte values. Entering
 * pixels are counted in and leaving pixels counted out, and the maximum only drops while its bin
 * is empty. Rows and slices near an edge go through computePixel, which also bounds-checks y and
 * z.
 */
final class HistogramWorker2 extends Thread 
{

	private MorphWorkerPool owner=null;

	private int[] histogram=null;
	
	private int rowStart;
	private int rowEnd;
	
	
	/**
	 * The pool synchronizes on this object to wake the worker. The worker holds it from workerDone
	 * until wait, so a wake-up cannot arrive before the worker is waiting.
	 */
	public Object lock=new Object();
	private boolean running=false;


	public HistogramWorker2(MorphWorkerPool owner)
	{
		super();
		this.owner=owner;
	}
	
	public final void setRows(final int rowStart, final int rowEnd)
	{		
		this.rowStart=rowStart;
		this.rowEnd=rowEnd;
		
		// One bin for each unsigned byte value.
		if(histogram==null || histogram.length!=256)
		{
			histogram=null;
			histogram=new int[256];
		}
	}

	@Override
	public final void run() 
	{	
		while(true)
		{
			synchronized (lock) 
			{
				//tell the owner that we are done and wait to be notified again
				try
				{
					// The first call signals startup to the pool; later calls signal a finished
					// stripe.
					owner.workerDone();
					lock.wait();
				} 
				catch (InterruptedException e) { e.printStackTrace();}
			}
					
			// Parameters are read from the pool only after the wake-up, so each stripe sees the
			// values of the current call.
			final int type=owner.dataType;
			
			final int width=owner.width;
			final int height=owner.height;
			final int depth=owner.step;
			final int pixelCount=owner.pixelCount;
			final int bands=owner.bands;
			final int widthStep=width*bands;
			final int s=owner.kernelShift;
			final int k=owner.kernelOffset;
			final int shift=owner.position;
			// xNorm and yNorm mark where the window stops fitting. x in [s, xNorm) needs no x
			// checks, and rows in [yR, yLMax) take the middle path, which has no y or z checks.
			final int xNorm=owner.width-owner.kernelShift;
			final int yNorm=owner.height-owner.kernelOffset;
			final int zNorm=owner.step-owner.position;
			
			// Example with height 100 and k 2: stripe 0-34 gives yR 2 and yLMax 34, so rows 0-1
			// are checked and rows 2-33 take the fast path. Stripe 68-100 gives yR 68 and yLMax
			// 98, so rows 68-97 take the fast path and rows 98-99 are checked.
			int yL=(rowStart<k)?k:rowStart;
			final int yR=(height<=yL)?height-1:yL;
			
			final int yRMax=rowEnd;
			final int yRNorm=(yRMax>=yNorm)?yNorm:yRMax;
			
			// Clamped at 0, so a kernel taller than the image leaves the middle loop empty.
			final int yLMax=(yRNorm>=0)?yRNorm:0;

			
			int z;
			
			final NeighborOffset[] forward=owner.kernelForward;
			final NeighborOffset[] backward=owner.kernelBackward;
			final NeighborOffset[] center=owner.kernelCenter;
						
			 //initialize array for histogram values with zeros
			Arrays.fill(histogram, 0);
			
			switch(type)
			{
				case Operations.BYTE:
				{
					final byte[] src8=(byte[])owner.source;
					final byte[] dst8=(byte[])owner.destination;
			        
					//first case, just fill in the first couple of slices until the kernel is fully within the array size
					for(z=0;z<shift && z<depth;z++)
					{
						int y=rowStart;
						// Sample (x, y, z, b) sits at (z*pixelCount + y*width)*bands + x*bands +
						// b. For example, width 4, 3 bands, y 2 and z 0 give a row start of 24.
						int rowOffset=(z*pixelCount+y*width)*bands;
						while(y<rowEnd)
						{
							int b=0;
							while(b<bands)
							{
								computePixel(src8,width, height, depth, bands, y, z, rowOffset+(b++), forward, backward, center, s, xNorm, dst8);
							}
							y++;
							rowOffset+=widthStep;
						}
					}		
					
					//second case, just partially fill in the slices in the middle where kernel is fully within the array size
					for(;z<zNorm;z++)
					{
						int rowOffset=(z*pixelCount+rowStart*width)*bands;
						//handle top rows
						int y=rowStart;
						while(y<yR)
						{
							int b=0;
							while(b<bands)
							{
								computePixel(src8,width, height, depth, bands, y, z, rowOffset+(b++), forward, backward, center, s, xNorm, dst8);
							}
							y++;
							rowOffset+=widthStep;
						}
						
						int outer_x;
						int outer_b;
						int outer_pos;
						
						//handle middle rows, here the kernel lies fully within the y and z range
						while(y<yLMax)
						{
							int b=0;
							while(b<bands)
							{
								// Each band runs its own window. Neighbours of the same band lie
								// bands apart in the array, hence the outer_x*bands steps.
								outer_pos=rowOffset+(b++);
								
								int max=0;
										
								//fill the histogram for x-axis offset=0
								outer_b=0;
								while(outer_b<backward.length)
								{
									// At x = 0 only entries with dx >= 0 lie inside the row.
									if(backward[outer_b].x>=0)
									{
										// Masking with 0xFF makes byte values 128-255 index the
										// histogram as unsigned values.
										int pixelValue=src8[outer_pos+backward[outer_b].index]&0xFF;
										
										histogram[pixelValue]++;
										if(max<pixelValue) max=pixelValue;
									}
									outer_b++;
								}
								
								//apply the maximum to output array
								dst8[outer_pos]=(byte)max;								

								//second case, just fill all values until the kernel is fully within the array size
								outer_x=1;
								// Example with width 640 and s 3: x 1-2 check the left edge, x 3
								// up to xNorm 637 read without checks, and x 637-639 check the
								// right edge.
								while(outer_x<s)
								{
									//fill the histogram with the new x coordinate without removing the old one
									outer_b=0;
									while(outer_b<center.length)
									{
										if(0<=outer_x+center[outer_b].x && outer_x+center[outer_b].x<width)
										{
											int pixelValue=src8[outer_pos+center[outer_b].index+outer_x*bands]&0xFF;
											
											histogram[pixelValue]++;
											if(max<pixelValue) max=pixelValue;
										}
										outer_b++;
									}
									
									//remove from histogram what left the kernel (the old the x coordinate)
									outer_b=0;
									while(outer_b<forward.length)
									{
										if(0<=outer_x+forward[outer_b].x)
										{
											// The window must keep at least one count, or the
											// search below would run past bin 0.
											histogram[src8[outer_pos+forward[outer_b].index+outer_x*bands]&0xFF]--;
											
											//find the next highest value that is still present
											while(0 == histogram[max])
											{
												max--;
											}
										}
										outer_b++;
									}
									
									//apply the maximum to output array
									dst8[outer_pos+outer_x*bands]=(byte)max;
									outer_x++;
								}								
								
								//third case, just handle the middle where all cases for yz-axis exclude x-axis just up to right border
								while(outer_x<xNorm)
								{				
									//fill the histogram with the new x coordinate without removing the old one
									outer_b=0;
									while(outer_b<center.length)
									{
										//there are elements on the new x coordinate
										int pixelValue=src8[outer_pos+center[outer_b].index+outer_x*bands]&0xFF;
										
										histogram[pixelValue]++;
										if(max<pixelValue) max=pixelValue;
										outer_b++;
									}
									
									//remove from histogram what left the kernel (the old the x coordinate)
									outer_b=0;
									while(outer_b<forward.length)
									{
										histogram[src8[outer_pos+forward[outer_b].index+outer_x*bands]&0xFF]--;
										
										//find the next highest value that is still present
										while(0 == histogram[max])
										{
											max--;
										}
										outer_b++;
									}

									//apply the maximum to output array
									dst8[outer_pos+outer_x*bands]=(byte)max;
									
									//set up calculation for next x coordinate
									outer_x++;
								}			
	
								//handle the rest of the row up to the right border
								while(outer_x<width)
								{
									//fill the histogram with the new x coordinate where it is still within the row
									outer_b=0;
									while(outer_b<center.length)
									{
										if(outer_x+center[outer_b].x<width)
										{
											//there are elements on the new x coordinate
											int pixelValue=src8[outer_pos+center[outer_b].index+outer_x*bands]&0xFF;
											
											histogram[pixelValue]++;
											if(max<pixelValue) max=pixelValue;
										}
										outer_b++;
									}
									
									//remove from histogram what left the kernel (the old the x coordinate)
									outer_b=0;
									while(outer_b<forward.length)
									{
										if(0<=outer_x+forward[outer_b].x)
										{
											histogram[src8[outer_pos+forward[outer_b].index+outer_x*bands]&0xFF]--;
											
											//find the next highest value that is still present
											while(0 == histogram[max])
											{
												max--;
											}
										}
										outer_b++;
									}
	
									//apply the maximum to output array
									dst8[outer_pos+outer_x*bands]=(byte)max;
									
									//set up calculation for next x coordinate
									outer_x++;
								}
								
								//after x-axis completed, reset the histogram array to 0's to prepare for the next pixel (y position)
								Arrays.fill(histogram, 0);
							}
							y++;
							rowOffset+=widthStep;
						}
											

						//handle bottom rows
						while(y<rowEnd)
						{
							// Rows from yLMax to rowEnd go through the bounds-checked path. When
							// yR exceeds yLMax, every row from yR onward ends up here.
							int b=0;
							while(b<bands)
							{
								computePixel(src8,width, height, depth, bands, y, z, rowOffset+(b++), forward, backward, center, s, xNorm, dst8);
							}
							y++;
							rowOffset+=widthStep;
						}
					}
					
					//third case, fill in the last slices where z axis is partially beyond the size of the array
					for(;z<depth;z++)
					{
						int y=rowStart;
						int rowOffset=(z*pixelCount+y*width)*bands;
						while(y<rowEnd)
						{
							int b=0;
							while(b<bands)
							{
								computePixel(src8,width, height, depth, bands, y, z, rowOffset+(b++), forward, backward, center, s, xNorm, dst8);
							}
							y++;
							rowOffset+=widthStep;
						}						
					}
			        break;
				}
				default:
				{
					// The pool hands only type -2 to this worker.
					throw new IllegalArgumentException("Color type not yet supported.");
				}
			}
		}
	}
	
	/**
	 * Same sliding window as the middle-row path, but every neighbour is also checked against the
	 * row, the height and the depth. The shared histogram field must be all zeros on entry and is
	 * left zeroed.
	 */
	private void computePixel(byte[] src8,int width, int height, int depth, int bands, int posY, int posZ, int srcPos, NeighborOffset[] forward, NeighborOffset[] backward, NeighborOffset[] center, int shift, int norm, byte[] dst8)
	{
		int a=0;
		
		int max=0;
		
		int x;
		while(a<backward.length)
		{
			if(backward[a].x>=0 && 0<=posY+backward[a].y && posY+backward[a].y<height && 0<=posZ+backward[a].z && posZ+backward[a].z<depth)
			{
				int pixelValue=src8[srcPos+backward[a].index]&0xFF;
				
				histogram[pixelValue]++;
				if(max<pixelValue) max=pixelValue;
			}
			a++;
		}
		
		//apply the maximum to output array
		dst8[srcPos]=(byte)max;								

		//second case, just fill all values until the kernel is fully within the array size
		x=1;
		while(x<shift)
		{
			//fill the histogram with the new x coordinate without removing the old one
			a=0;
			while(a<center.length)
			{
				// When width is below shift, x can reach width inside this loop, so the right edge
				// is checked here as well.
				if((x+center[a].x)<width && 0<=posY+center[a].y && posY+center[a].y<height && 0<=posZ+center[a].z && posZ+center[a].z<depth)
				{
					int pixelValue=src8[srcPos+center[a].index+x*bands]&0xFF;
					
					histogram[pixelValue]++;
					if(max<pixelValue) max=pixelValue;
				}
				a++;
			}
			
			//remove from histogram what left the kernel (the old the x coordinate)
			a=0;
			while(a<forward.length)
			{
				if(0<=x+forward[a].x && 0<=posY+forward[a].y && posY+forward[a].y<height && 0<=posZ+forward[a].z && posZ+forward[a].z<depth)
				{
					histogram[src8[srcPos+forward[a].index+x*bands]&0xFF]--;
					
					//find the next highest value that is still present
					while(0 == histogram[max])
					{
						max--;
					}
				}
				a++;
			}
			
			//apply the maximum to output array
			dst8[srcPos+x*bands]=(byte)max;
			x++;
		}								
		
		//third case, just handle the middle where all cases for yz-axis exclude x-axis just up to right border
		while(x<norm)
		{				
			//fill the histogram with the new x coordinate without removing the old one
			a=0;
			while(a<center.length)
			{
				//if there are elements in y and z direction
				if(0<=posY+center[a].y && posY+center[a].y<height && 0<=posZ+center[a].z && posZ+center[a].z<depth)
				{
					//there are elements on the new x coordinate
					int pixelValue=src8[srcPos+center[a].index+x*bands]&0xFF;
					
					histogram[pixelValue]++;
					if(max<pixelValue) max=pixelValue;
				}
				a++;
			}
			
			//remove from histogram what left the kernel (the old the x coordinate)
			a=0;
			while(a<forward.length)
			{
				if(0<=x+forward[a].x && 0<=posY+forward[a].y && posY+forward[a].y<height && 0<=posZ+forward[a].z && posZ+forward[a].z<depth)
				{
					histogram[src8[srcPos+forward[a].index+x*bands]&0xFF]--;
					
					//find the next highest value that is still present
					while(0 == histogram[max])
					{
						max--;
					}
				}
				a++;
			}

			//apply the maximum to output array
			dst8[srcPos+x*bands]=(byte)max;
			x++;
		}			

		//handle the rest of the row up to the right border
		while(x<width)
		{
			//fill the histogram with the new x coordinate where it is still within the row
			a=0;
			while(a<center.length)
			{
				if(x+center[a].x<width && 0<=posY+center[a].y && posY+center[a].y<height && 0<=posZ+center[a].z && posZ+center[a].z<depth)
				{
					//there are elements on the new x coordinate
					int pixelValue=src8[srcPos+center[a].index+x*bands]&0xFF;
					
					histogram[pixelValue]++;
					if(max<pixelValue) max=pixelValue;
				}
				a++;
			}
			
			//remove from histogram what left the kernel (the old the x coordinate)
			a=0;
			while(a<forward.length)
			{
				if(0<=x+forward[a].x && 0<=posY+forward[a].y && posY+forward[a].y<height && 0<=posZ+forward[a].z && posZ+forward[a].z<depth)
				{
					histogram[src8[srcPos+forward[a].index+x*bands]&0xFF]--;
					
					//find the next highest value that is still present
					while(0 == histogram[max])
					{
						max--;
					}
				}
				a++;
			}

			//apply the maximum to output array
			dst8[srcPos+x*bands]=(byte)max;
			x++;
		}
		
		//after x-axis completed, reset the histogram array to 0's to prepare for the next pixel (y position)
		Arrays.fill(histogram, 0);
	}	
}
