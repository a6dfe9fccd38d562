package app.morphology.parallel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Worker thread that applies a sliding-window percentile filter along each row in [startRow,
 * endRow). It keeps a histogram of the window, so each step adds one sample and removes one. The
 * histogram must be all zeros when a row or band starts, and every pass below leaves it that way.
 * Rows are assumed to be at least 2*radius pixels wide, so the edge passes do not overlap.
 */
final class PercentileWorker extends Thread
{
	/****************************************************************************************************/
	/*                                      VARIÁVEIS DE INSTÂNCIA                                      */
	/****************************************************************************************************/
	private WritableRaster srcRaster = null, dstRaster = null;
	private int             numBands = 0;
	private int              radius  = 0;
	private double       percentile  = 0;
	private int               startRow,
							    endRow;
	private int              imageType;

	private int                  width;

	private short[] srcShorts = null,
				    dstShorts = null;

	private byte[]   srcBytes = null, 
					 dstBytes = null;
	
	private int[] histogram   = null;

	// Objeto utilizado para sincronização
	public  Object           lock  = new Object();
	/**
	 * Value chosen by findPercentile; it is read right after each call.
	 */
	private int              result= -1;
	// Contador usado por findPercentile
	private int              count;
	// Helper variables
	private int  minValue, maxValue;
	
	// Listener da classe pai
	private RowStripRankFilter listener;
	
	/****************************************************************************************************/
	/*                                         CONSTRUTOR                                               */
	/****************************************************************************************************/
	public PercentileWorker(RowStripRankFilter listener)
	{
		super();
		
		this.listener = listener;
	}
	
	/****************************************************************************************************/
	/*                                        MÉTODOS PÚBLICOS                                          */
	/****************************************************************************************************/	
	
	/**
	 * Configura o objeto antes do mesmo ser acionado
	 * 
	 * @param src
	 * @param dst
	 * @param radius
	 * @param percentile
	 * @param startRow
	 * @param endRow
	 */
	public final void configure(BufferedImage src, BufferedImage dst, 
							   int radius, int percentile, 
							   int startRow, int endRow)
	{
		// The argument is the full window width and only half is kept. A width of 5 gives radius 2
		// and a window of 2*2+1 = 5 samples; a width of 4 also gives radius 2.
		this.radius     = radius >> 1;
		// Percent to fraction, e.g. 75 becomes 0.75.
		this.percentile = percentile / 100.0;
		
		this.startRow = startRow;
		this.endRow   = endRow;
		
		// Salva o tipo da imagem
		this.imageType = src.getType();
		this.width     = src.getWidth();
		
		// Define métodos para os buffers da classe, para evitar chamadas constantes a getDataBuffer e getData() de dentro do
		// método run()
		dstBytes = srcBytes = null;
		dstShorts= srcShorts= null;
		dstRaster= srcRaster= null;
		
		// Each type keeps a histogram with one bucket per possible sample value. It is reallocated
		// only when its size changes and is zeroed below, so the worker can be reconfigured
		// between runs.
		switch (src.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				// Works directly on the backing arrays, where the bands of each pixel are
				// interleaved, numBands bytes per pixel.
				srcBytes  = ((DataBufferByte )  src.getRaster ().getDataBuffer()).getData();
				dstBytes  = ((DataBufferByte )  dst.getRaster ().getDataBuffer()).getData();
				numBands  = src.getRaster().getNumBands();
				
				// Reconstroi o histograma, caso seja preciso
				if (histogram == null || histogram.length != 256)
					histogram = new int[256];
				
				break;
			
			case BufferedImage.TYPE_USHORT_GRAY:
				// 16-bit samples need 0x10000 buckets.
				srcShorts = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
				dstShorts = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
				
				// Reconstroi o histograma, caso seja preciso
				if (histogram == null || histogram.length != 0x10000)
					histogram = new int[0x10000];
				
				break;
				
			case BufferedImage.TYPE_BYTE_BINARY:
				// Packed 1-bit pixels are read and written through getSample and setSample in
				// run().
				srcRaster = src.getRaster();
				dstRaster = dst.getRaster();
				
				// Reconstroi o histograma, caso seja preciso
				int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
				if (histogram == null || histogram.length != binaryLevels)
					histogram = new int[binaryLevels];
				
				break;
				
			// run() handles only these four types.
			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}
		
		// Zera o histograma
		Arrays.fill(histogram, 0);
	}

	/**
	 * Método filha do Thread
	 */
	@Override
	public final void run()
	{
		// Each pass does one job: report done, wait for notify, then filter the configured range.
		for (;;)
		{
			// Simplesmente aguarda até uma tarefa a ser realizada
			synchronized (lock)
			{
				// onWorkerDone is called while holding lock, and wait() releases it. The parent
				// must take the same lock to notify, so its notify cannot arrive before this
				// thread is waiting. configure() must run before that notify. The first pass
				// reports done without any work, which tells the parent the thread is ready.
				try
				{
					// Avisa a classe-mãe que terminou sua parte do trabalho
					listener.onWorkerDone();
					
					// Aguarda até a classe mãe chamar o método notify()
					lock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// algorithm variables
		    int  rnk, rr, wd;
			
			// Executa o algoritmo de acordo com o tipo da imagem
            switch (imageType)
			{
                // Each band is filtered on its own. diff = radius * numBands steps radius pixels
                // within the same band, e.g. 3 bands and radius 2 give 6.
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:

					// Varre as linhas da imagem
					for (int row = startRow, rowOffset, rowOffset2, index, index2, numDataElemsHalfWindow; row < endRow; ++row)
					{
						rowOffset  =  row * width;
						// Varre os bandas da imagem
						for (int b = 0, diff; b < numBands; ++b)
						{
							// Inicia o algoritmo			
							maxValue = 0;
							minValue = 255;
							
							index             = (rowOffset * numBands) + b;
							// End of the first radius samples of this band. For rowOffset 0,
							// radius 2, 3 bands and b 1: (0+2)*3+1 = 7, covering byte indices 1
							// and 4.
							numDataElemsHalfWindow = (rowOffset + radius) * numBands + b;
							diff = radius * numBands;							
							
							// Inicialização do histograma
							while (index < numDataElemsHalfWindow)
							{
								// Atualiza head element
								++histogram[(srcBytes[index] & 0xFF)];
								
								if (maxValue < (srcBytes[index] & 0xFF))
									maxValue  = (srcBytes[index] & 0xFF);								
								if ((srcBytes[index] & 0xFF) < minValue)
									minValue  = (srcBytes[index] & 0xFF);
								
								// Avança o índice
								index        += numBands;
							}
							
							// Calcula os primeiros pixeis
							index  = (rowOffset * numBands) + b;
							// Left edge: the window is clipped. It grows from radius+1 samples at
							// the first pixel to 2*radius at pixel radius-1, and rr counts them.
							rr     = radius;
							rowOffset2 = numDataElemsHalfWindow;
							
							while (index < rowOffset2)
							{
								++histogram[(srcBytes[index + diff] & 0xFF)];
								
								if (maxValue < (srcBytes[index + diff] & 0xFF))
									maxValue  = (srcBytes[index + diff] & 0xFF);
								
								if ((srcBytes[index + diff] & 0xFF) < minValue)
									minValue  = (srcBytes[index + diff] & 0xFF);
								
								++rr;
								// Edge ranks are truncated, while the middle rank is rounded.
								rnk = (int)(percentile * rr);
								
								findPercentile(rnk, rr);
					
								// Atualiza resultado
								dstBytes[index] = (byte) result;
								
								// Incrementa o índice e varre o resto da linha
								index += numBands;
							}
							
							// Calcula os pixeis do meio
							rr     = (radius << 1);
							// Full window of 2*radius+1 samples with a rounded rank. Radius 2 and
							// percentile 0.75 give (int)(0.75*4 + 0.5) = 3, the fourth smallest of
							// 5.
							rnk = (int)(percentile * rr + 0.5D);
							wd     = (radius << 1) + 1;
							numDataElemsHalfWindow  = rowOffset2;
							// The middle stops radius pixels before the row end, so the head index
							// never leaves the row.
							rowOffset2 = (rowOffset + width - radius) * numBands + b;
							while (numDataElemsHalfWindow < rowOffset2)
							{
								// Atualiza head element
								++histogram[(srcBytes[numDataElemsHalfWindow + diff] & 0xFF)];
								
								if (maxValue < (srcBytes[numDataElemsHalfWindow + diff] & 0xFF))
									maxValue  = (srcBytes[numDataElemsHalfWindow + diff] & 0xFF);
								
								if ((srcBytes[numDataElemsHalfWindow + diff] & 0xFF) < minValue)
									minValue  = (srcBytes[numDataElemsHalfWindow + diff] & 0xFF);
								
								// The head is added before the query and the tail removed after
								// it, so the window holds exactly wd samples centered on this
								// pixel. After the tail is removed, minValue and maxValue move
								// inward to the nearest non-empty bucket. The window is empty only
								// when radius is 0, and then those loops are skipped.
								findPercentile(rnk, wd);
								
								// Atualiza resultado
								dstBytes[numDataElemsHalfWindow] = (byte) result;

								// Atualiza o tail element
								--histogram[(srcBytes[numDataElemsHalfWindow - diff] & 0xFF)];
								while (radius > 0 && histogram[maxValue] == 0)  --maxValue;
								while (radius > 0 && histogram[minValue] == 0)  ++minValue;
									
								// Avança para o próximo elemento						
								numDataElemsHalfWindow += numBands;
							}
							
							// Calcula últimos pixeis
							rr     = radius << 1;
							// Right edge: there are no more head samples, and the window shrinks
							// by one from 2*radius as tails are removed.
							index  = rowOffset2;
							index2 = (rowOffset + width) * numBands + b;
							
							while (index < index2)
							{
								rnk = (int)(percentile * rr);
								
								findPercentile(rnk, rr); 
					
								// Atualiza resultado
								dstBytes[index] = (byte) result;

								// Atualiza o tail element
								--histogram[srcBytes[index - diff] & 0xFF];
								while (histogram[maxValue] == 0)  --maxValue;
								while (histogram[minValue] == 0)  ++minValue;
									
								// Avança o índice
								index  += numBands;
								--rr;
							}
							
							// Remove os resquícios do histograma para o próximo banda (recomeço)
							for (index = rowOffset2; index < index2; index += numBands)	--histogram[srcBytes[index] & 0xFF];
						}
					}
							
					break;
					
				// Same three-pass scheme with one sample per pixel, so offsets count pixels and
				// radius takes the place of diff.
				case BufferedImage.TYPE_BYTE_GRAY:
					
					// Varre as linhas da imagem
					for (int row = startRow, rowOffset, rowOffset2, index, index2, numDataElemsHalfWindow; row < endRow; ++row)
					{
						rowOffset  = row * width;
						rowOffset2 = rowOffset + radius;
						
						// Inicia o algoritmo								
						maxValue = 0;
						minValue = 255;
						
						index             = rowOffset;
						numDataElemsHalfWindow = rowOffset2;
						
						// Inicialização do histograma
						while (index < numDataElemsHalfWindow)
						{
							// Atualiza head element
							++histogram[(srcBytes[index] & 0xFF)];
							
							if (maxValue < (srcBytes[index] & 0xFF))
								maxValue  = (srcBytes[index] & 0xFF);								
							if ((srcBytes[index] & 0xFF) < minValue)
								minValue  = (srcBytes[index] & 0xFF);
							
							// Avança o índice
							++index;
						}
						
						// Calcula os primeiros pixeis
						index  = rowOffset;
						rr     = radius;
						
						while (index < rowOffset2)
						{
							++histogram[(srcBytes[index + radius] & 0xFF)];
							
							if (maxValue < (srcBytes[index + radius] & 0xFF))
								maxValue  = (srcBytes[index + radius] & 0xFF);
							
							if ((srcBytes[index + radius] & 0xFF) < minValue)
								minValue  = (srcBytes[index + radius] & 0xFF);
							
							++rr;
							rnk = (int)(percentile * rr);
							
							findPercentile(rnk, rr);
				
							// Atualiza resultado
							dstBytes[index] = (byte) result;
							
							// Incrementa o índice e varre o resto da linha
							++index;
						}
						
						// Calcula os pixeis do meio
						rr     = (radius << 1);
						rnk = (int)(percentile * rr + 0.5D);
						wd     = (radius << 1) + 1;
						numDataElemsHalfWindow  = rowOffset2;
						rowOffset2 = rowOffset + width - radius;
						while (numDataElemsHalfWindow < rowOffset2)
						{
							// Atualiza head element
							++histogram[(srcBytes[numDataElemsHalfWindow + radius] & 0xFF)];
							
							if (maxValue < (srcBytes[numDataElemsHalfWindow + radius] & 0xFF))
								maxValue  = (srcBytes[numDataElemsHalfWindow + radius] & 0xFF);
							
							if ((srcBytes[numDataElemsHalfWindow + radius] & 0xFF) < minValue)
								minValue  = (srcBytes[numDataElemsHalfWindow + radius] & 0xFF);
							
							findPercentile(rnk, wd);								
							
							// Atualiza resultado
							dstBytes[numDataElemsHalfWindow] = (byte) result;

							// Atualiza o tail element
							--histogram[(srcBytes[numDataElemsHalfWindow - radius] & 0xFF)];
							while (radius > 0 && histogram[minValue] == 0)  ++minValue;
							while (radius > 0 && histogram[maxValue] == 0)  --maxValue;
								
							// Avança para o próximo elemento						
							++numDataElemsHalfWindow;
						}
						
						// Calcula últimos pixeis
						rr     = radius << 1;
						index2 = rowOffset + width;
						
						for (index = rowOffset2; index < index2; ++index)
						{
							rnk = (int)(percentile * rr);
							
							findPercentile(rnk, rr); 
				
							// Atualiza resultado
							dstBytes[index] = (byte) result;

							// Atualiza o tail element
							--histogram[srcBytes[index - radius] & 0xFF];
							while (histogram[maxValue] == 0)  --maxValue;
							while (histogram[minValue] == 0)  ++minValue;
								
							// Avança o índice
							--rr;
						}
						
						// Remove os resquícios do histograma para a próxima linha (recomeço)
						for (index = rowOffset2; index < index2; ++index) --histogram[srcBytes[index] & 0xFF];
					}
					break;
					
				// Same scheme for 16-bit samples, masked with 0xFFFF so they are read unsigned.
				case BufferedImage.TYPE_USHORT_GRAY:
					
					// Varre as linhas da imagem
					for (int row = startRow, rowOffset, rowOffset2, index, index2, numDataElemsHalfWindow; row < endRow; ++row)
					{
						rowOffset  = row * width;
						rowOffset2 = rowOffset + radius;
						
							// Inicia o algoritmo								
							maxValue = 0;
							minValue = 0xFFFF;
							
							index             = rowOffset;
							numDataElemsHalfWindow = rowOffset2;
							
							// Inicialização do histograma
							while (index < numDataElemsHalfWindow)
							{
								// Atualiza head element
								++histogram[(srcShorts[index] & 0xFFFF)];
								
								if (maxValue < (srcShorts[index] & 0xFFFF))
									maxValue  = (srcShorts[index] & 0xFFFF);								
								if ((srcShorts[index] & 0xFFFF) < minValue)
									minValue  = (srcShorts[index] & 0xFFFF);
								
								// Avança o índice
								++index;
							}
							
							// Calcula os primeiros pixeis
							index  = rowOffset;
							rr     = radius;
							rowOffset2 = numDataElemsHalfWindow;
	
							
							while (index < rowOffset2)
							{
								++histogram[(srcShorts[index + radius] & 0xFFFF)];
								
								if (maxValue < (srcShorts[index + radius] & 0xFFFF))
									maxValue  = (srcShorts[index + radius] & 0xFFFF);
								
								if ((srcShorts[index + radius] & 0xFFFF) < minValue)
									minValue  = (srcShorts[index + radius] & 0xFFFF);
								
								++rr;
								rnk = (int)(percentile * rr);
								
								findPercentile(rnk, rr);
					
								// Atualiza resultado
								dstShorts[index] = (short) result;
								
								// Incrementa o índice e varre o resto da linha
								++index;
							}
							
							// Calcula os pixeis do meio
							rr     = (radius << 1);
							rnk = (int)(percentile * rr + 0.5D);
							wd     = (radius << 1) + 1;
							numDataElemsHalfWindow  = rowOffset2;
							rowOffset2 = rowOffset + width - radius;
							while (numDataElemsHalfWindow < rowOffset2)
							{
								// Atualiza head element
								++histogram[(srcShorts[numDataElemsHalfWindow + radius] & 0xFFFF)];
								
								if (maxValue < (srcShorts[numDataElemsHalfWindow + radius] & 0xFFFF))
									maxValue  = (srcShorts[numDataElemsHalfWindow + radius] & 0xFFFF);
								
								if ((srcShorts[numDataElemsHalfWindow + radius] & 0xFFFF) < minValue)
									minValue  = (srcShorts[numDataElemsHalfWindow + radius] & 0xFFFF);
								
								findPercentile(rnk, wd);								
								
								// Atualiza resultado
								dstShorts[numDataElemsHalfWindow] = (short) result;

								// Atualiza o tail element
								--histogram[(srcShorts[numDataElemsHalfWindow - radius] & 0xFFFF)];
								while (radius > 0 && histogram[minValue] == 0)  ++minValue;
								while (radius > 0 && histogram[maxValue] == 0)  --maxValue;
									
								// Avança para o próximo elemento						
								++numDataElemsHalfWindow;
							}
							
							// Calcula últimos pixeis
							rr     = radius << 1;
							index2 = rowOffset + width;
							
							for (index = rowOffset2; index < index2; ++index)
							{
								rnk = (int)(percentile * rr);
								
								findPercentile(rnk, rr); 
					
								// Atualiza resultado
								dstShorts[index] = (short) result;

								// Atualiza o tail element
								--histogram[srcShorts[index - radius] & 0xFFFF];
								while (histogram[maxValue] == 0)  --maxValue;
								while (histogram[minValue] == 0)  ++minValue;
									
								// Avança o índice
								--rr;
							}
							
							// Remove os resquícios do histograma para a próxima linha (recomeço)
							for (index = rowOffset2; index < index2; ++index) --histogram[srcShorts[index] & 0xFFFF];
					}
					break;
					
				// Samples are 0 or 1 on band 0, and index is the x position within the row.
				case BufferedImage.TYPE_BYTE_BINARY: // Imagem BINÁRIA (1-bit)
					// Varre as linhas da imagem
					for (int row = startRow, sample, index; row < endRow; ++row)
					{
						// Percorre pela primeira vez, para montar histograma incial e calcular os primeiros pixeis
						maxValue = 0;
						minValue = 1;
						
						index  =   0;
						// Preload the first radius samples of the row.
						for (; index < radius; ++index)
						{
							sample = srcRaster.getSample(index, row, 0);
							++histogram[sample];
							
							if (maxValue < sample)
								maxValue  = sample;
							
							if (sample < minValue)
								minValue  = sample;
						}
						
						index       = 0;
						
						rr          = radius;

						for (; index < radius; ++index)
						{
							sample = srcRaster.getSample(index + radius, row, 0); 
							++histogram[sample];
							
							if (maxValue < sample)
								maxValue  = sample;
							
							if (sample < minValue)
								minValue  = sample;
							
							++rr;
							rnk = (int)(percentile * rr);
							
							findPercentile(rnk, rr);
							
							// Atualiza resultado
							dstRaster.setSample(index, row, 0, result);
						}
						
						// Calcula os pixeis do meio
						rr  = radius << 1;
						rnk = (int)(percentile * rr + 0.5D);
						wd  = (radius << 1) + 1;
						while (index < width - radius)
						{
							// Atualiza head element
							sample = srcRaster.getSample(index + radius, row , 0);
							++histogram[sample];
								
							if (maxValue < sample)
								maxValue  = sample;
								
							if (sample < minValue)
								minValue  = sample;
							
							findPercentile(rnk, wd);
							
							// Atualiza resultado
							dstRaster.setSample(index, row, 0, result);

							// Atualiza o tail element
							--histogram[srcRaster.getSample(index - radius, row, 0)];
							
							while (radius > 0 && histogram[minValue] == 0)  ++minValue;
							while (radius > 0 && histogram[maxValue] == 0)  --maxValue;
									
							// Avança para o próximo elemento						
							++index;
						}
							
						// Calcula últimos pixeis
						rr          = radius << 1;
						
						// Right edge: the last radius pixels of the row.
						for (index = width - radius; index < width; ++index)
						{
							rnk = (int)(percentile * rr);
							
							findPercentile(rnk, rr);
							
							// Atualiza resultado
							dstRaster.setSample(index, row, 0, result);

							// Atualiza o tail element
							--histogram[srcRaster.getSample(index - radius, row, 0)];
							while (histogram[maxValue] == 0)  --maxValue;
							while (histogram[minValue] == 0)  ++minValue;
									
							// Avança o índice
							--rr;
						}
							
						// Remove os resquícios do histograma para a próxima linha (recomeço)
						for (index = width - radius; index < width; ++index) --histogram[srcRaster.getSample(index, row, 0)];
					}
					break;
					
					
				default:
					throw new IllegalArgumentException("Image type not supported.");
			}
		}
	}
	
	/**
	 * Procura no histograma o valor de posição rank, partindo do menor valor quando o percentil é
	 * menor que 0.5 e do maior valor caso contrário. O valor encontrado é guardado em result.
	 * 
	 * @param rank
	 * @param windowSize
	 */
	private void findPercentile(int rank, int windowSize)
	{
		// rank is a 0-based position in ascending order, so the result is the value at position
		// rank of the sorted window. For {3,5,5,9} and rank 2, 3 takes position 0 and 5 takes
		// positions 1 and 2, giving 5. Scanning down from maxValue gives the same value and only
		// changes how many buckets are visited. Both scans rely on minValue and maxValue bounding
		// the window.
		int      sum;
		
		sum = -1;
		
		if (percentile < 0.5D)
		{
		    // Starting at minValue skips the empty buckets below the window. sum is the position
		    // of the last sample counted.
		    result = minValue;
		    
		    while (true)
		    {
		    	if (histogram[result] == 0)
		    	{
		    		++result;
		    		continue;
		    	}
		    	else
		    	{
		    		count = 1;
		    		++sum;
		    		
		    		while ((count < histogram[result]) && (sum < rank)) {++count; ++sum;}
		    		
		    		if (sum >= rank)  break;
		    		else ++result;
		    	}
		    }
		}
		else
		{
			// windowSize counts down to each sample's position from the top and stops at rank. For
			// {3,5,5,9}, size 4 and rank 2, 9 takes position 3 and 5 takes position 2, giving 5.
			result = maxValue;
		    
		    while (true)
		    {
		    	if (histogram[result] == 0)
		    	{
		    		--result;
		    		continue;
		    	}
		    	else
		    	{
		    		count = 1;
		    		--windowSize;
		    		
		    		while ((count < histogram[result]) && (rank < windowSize)) {++count; --windowSize;}
		    		if (rank >= windowSize)  break;
		    		else                     --result;
		    	}
		    }
		}
	}
}
