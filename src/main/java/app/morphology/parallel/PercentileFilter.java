package app.morphology.parallel;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import app.intensity.ImageOperator;
import imaging.ArrayCompare;

/**
 * Faz o cálculo do percentil.
 * 
 */
public final class PercentileFilter implements ImageOperator
{
	/***************************************************************/
	/*                 INSTANCE VARIABLES                          */
	/***************************************************************/
	private MedianWorker[] workers   = null;
	/**
	 * Number of workers that have reported done since the last reset.
	 */
	private int          completed   = 0;
	/**
	 * width holds the first parameter and height the second; apply passes them on as radius and
	 * percentile.
	 */
	private int width = 0, height;
	
	/***************************************************************/
	/*                 METHODS IMPLEMENTING ImageOperator          */
	/***************************************************************/
	/**
	 * Implementa método apply(BufferedImage, BufferedImage, int)
	 * 
	 * @param source
	 * @param result
	 * @param parallelCount
	 */
	public final void apply(BufferedImage source, BufferedImage result, int parallelCount)
	{
		// width stays 0 until setParameters gives a nonzero first value.
		if (width == 0)  throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		
		applyInParallel(source, width, height, result, parallelCount);
	}
		
	/**
	 * Implementa o método applyInParallel(BufferedImage, int, int, BufferedImage, int).<br>
	 * Filtra de forma concorrente a imagem src, dividindo em N partes, sendo N = parallelCount.
	 * 
	 * @param src          - imagem de origem
	 * @param radius       - primeiro parâmetro do filtro
	 * @param percentile   - segundo parâmetro do filtro
	 * @param dst          - saída
	 * @param parallelCount- número de processos paralelos
	 */
	public final void applyInParallel(BufferedImage src, int radius, int percentile, BufferedImage dst, int parallelCount)
	{
		if (!ArrayCompare.hasSameSize(src, dst))
			throw new IllegalArgumentException("Image source and result have different dimensions.");
		
		// Os valores são inseridos aqui para caso de o usuário definiu o valor do Width e Height de maneiras diferentes
		setParameters(radius, percentile);
		
		// radius is the window size; below 2 the window is the pixel itself, which the workers
		// cannot handle, so the result is a plain copy.
		if (radius < 2)
		{
			src.copyData(dst.getRaster());
			return;
		}
		
		// Worker threads are kept between calls and grown only when parallelCount exceeds the pool.
		// parallelCount must be at least 1.
		if ((workers == null) || (workers.length < parallelCount))
		{
			// Inicialização dos workers
			int started = (workers == null) ? 0 : workers.length;
			completed = 0;
			workers   = (workers == null) ? new MedianWorker[parallelCount] : Arrays.copyOf(workers, parallelCount);
			
			// workers está vazio, preenche com os valores iniciais
		    for (int w = started; w < parallelCount; ++w)
			{
				// Inicializa o worker
				workers[w] = new MedianWorker(this);
				// Each new thread reports done once before its first wait, so the wait below
				// returns only once every worker is ready.
				workers[w].start();
			}
		    
		    // Aguarda até todos threads começarem
		    waitTillAllComplete(parallelCount - started);
		}
		
		// Zera completed, pois os threads começam aqui
		completed = 0;
		
		// Calcula o tamanho de cada fatia da imagem a ser processada pelo thread
		int strip = src.getWidth() / parallelCount;
		
		// Configura e aciona os N-1 primeiros workers
		int r = 0;
		// Each range is strip wide, and the last one takes the remainder. A size of 10 with 3
		// workers gives [0,3), [3,6) and [6,10).
		for (; r < parallelCount - 1; ++r)
		{
			workers[r].configure(src, dst, radius, percentile, r * strip, (r + 1) * strip);
		
			// The worker's lock is free only while it waits, so this notify cannot be lost.
			synchronized (workers[r].lock)
			{
				workers[r].lock.notify();
			}
		}
		
		// Inicia último worker sem impor necessidade de a largura ser exatamente divisível pelo número
		// de processos 
	    workers[r].configure(src, dst, radius, percentile, r * strip, src.getWidth());

		synchronized (workers[r].lock)
		{
			workers[r].lock.notify();
		}
		
		// Aguarda todos threads terminarem. 
		waitTillAllComplete(parallelCount);
	}

	/**
	 * Método chamado pelo MedianWorker após cada thread terminar seu trabalho
	 */
	protected final synchronized void signalWorkerDone()
	{
		// Called once by each worker per job; notify wakes waitTillAllComplete to recheck the
		// count.
		++completed;
		this.notify();
	}
	
	/**
	 * Aguarda os threads terminarem
	 */
	private synchronized void waitTillAllComplete(int count)
	{
		// The count is rechecked after every wake, since each notify stands for a single worker.
		boolean interrupted = false;
		while (completed != count)
		{
			try
			{
				this.wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	@Override
	public void setParameters(Object... params)
	{
		// Both values must be Integers; any other type throws ClassCastException.
		if (params.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameter required.");
		
		this.width  = ((Integer) params[0]).intValue();
		this.height = ((Integer) params[1]).intValue();
	}
}
