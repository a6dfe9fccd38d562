package app.contrast;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import app.morphology.parallel.PercentileFilter;
import app.morphology.parallel.RowStripRankFilter;
import app.morphology.parallel.ThreadedRankFilter;
import app.morphology.parallel.ThreadedRankFilterAlt;
import imaging.ArrayCompare;

/**
<p>
Exécution optimisée d'un filtre de rang quelconque pour des éléments structurants
connus.
</p>
***************************************************************************/
public final class RankFilter implements ImageOperator
{
	private ThreadedRankFilter lineFilter = new ThreadedRankFilter();
	private ThreadedRankFilterAlt tiledFilter = new ThreadedRankFilterAlt();
	private RowStripRankFilter boxFilter = new RowStripRankFilter();
	private PercentileFilter separableFilter = new PercentileFilter();
	private StructuringElement structuringElement = null;
	/**
	 * Worker pools are kept between calls and grown when nbCPU exceeds their size; each array
	 * holds one started thread per band.
	 */
	private RankWorker[] rankWorkers = null;
	private MedianFilterThread[] separableWorkers = null;
	/**
	 * Counts onWorkerDone calls since the last reset; filter waits on this object until the count
	 * equals nbCPU.
	 */
	private int finishedCount = 0;
	/**
	 * Percentile in 0..100, or -1. RankWorker threads read this field directly while they run.
	 */
	int rank = 50;

	/*
	Filtre l'image src en stockant le résultat dans dst. dst doit donc avoir
	les mêmes paramètres que src. nbCPU détermine le niveau de parallélisme.
	*/
	public final void apply(BufferedImage src, BufferedImage dst, int nbCPU)
	{
		//Gestion des exceptions.
		if(nbCPU <= 0)
		{
			throw new IllegalArgumentException("nbCPU < 1.");
		}

		if(this.structuringElement == null)
		{
			throw new IllegalArgumentException("Any structuring element defined.");
		}

		if(!ArrayCompare.hasSameTypeAndSize(src, dst))
		{
			throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
		}

		// USHORT_GRAY images always go through the worker threads; the fast routines are tried
		// only for other types.
		if(src.getType() != BufferedImage.TYPE_USHORT_GRAY)
		{
			//Utilisation des routines spécifiques si elles existent.
			if(this.structuringElement.isFromMask())
			{
				// A kind handled here returns at once without touching the worker pools; any other
				// kind falls through to the general path.
				switch(this.structuringElement.getType())
				{
				case -6:
					this.separableFilter.applyInParallel(src, this.structuringElement.getWidth(),
						this.rank, dst, nbCPU);
					return;

				case -5:
					this.boxFilter.filterParallel(src, this.structuringElement.getWidth(),
						this.rank, dst, nbCPU);
					return;

				case -4:
					this.tiledFilter.filterParallel(src, this.structuringElement.getWidth(),
						this.rank, dst, nbCPU);
					return;

				case -3:
					this.lineFilter.filterParallel(src, this.structuringElement.getWidth(),
						this.rank, dst, nbCPU);
					return;
				}
			}
		}

		/*
		Configuration de l'élément structurant par l'image.
		*/
		this.structuringElement.shiftScaled(
			src.getWidth(), src.getRaster().getNumBands());

		// The element has just been given this image's width and band count, because RankWorker
		// adds its flat offsets straight to array indices.
		if(this.structuringElement.isDecomposed())
		{
			//Élément structurant décomposable.
			this.filterSeparable(src, dst, nbCPU);
		}
		else
		{
			//Utilisation de l'implémentation parallèle dans le cas général.
			this.filterGeneric(src, dst, nbCPU);
		}
	}

	/*
	À utiliser lorsque l'élément structurant est décomposable.
	*/
	private void filterSeparable(BufferedImage src, BufferedImage dst, int nbCPU)
	{
		//Création des threads.
		if(this.separableWorkers == null || this.separableWorkers.length < nbCPU)
		{
			// The pool only grows. Each new thread reports once before its first band, so the count
			// must start from zero.
			int started = this.separableWorkers == null ? 0 : this.separableWorkers.length;
			this.finishedCount = 0;
			this.separableWorkers = this.separableWorkers == null ? new MedianFilterThread[nbCPU]
				: Arrays.copyOf(this.separableWorkers, nbCPU);

			for(int i = started; i < nbCPU; i++)
			{
				this.separableWorkers[i] = new MedianFilterThread(this);
				this.separableWorkers[i].start();
			}

			//Attente de l'initialisation des threads.
			synchronized(this)
			{
				// Until every new worker has reported, a notify could reach a thread that is not yet
				// waiting and be lost.
				while(this.finishedCount != nbCPU - started)
				{
					try
					{
						this.wait();
					}
					catch(InterruptedException ex)
					{
						// An interrupt is only logged; the loop keeps waiting until the count is
						// reached.
						ex.printStackTrace();
					}
				}
			}
		}

		// Reset before any worker is woken, so that only the reports for this image are counted.
		this.finishedCount = 0;
		// Band height rounds down and the last band takes the remainder: height 100 with 3 CPUs
		// gives rows 0-33, 33-66 and 66-100. With fewer rows than CPUs, h is 0 and only the last
		// band has rows.
		int h = src.getHeight() / nbCPU;

		//Traitement des bandes horizontales.
		int i;
		for(i = 0; i < nbCPU - 1; i++)
		{
			this.separableWorkers[i].prepare(src, dst, this.structuringElement,
				this.rank, 0, i * h, src.getWidth(), (i + 1) * h);

			synchronized(this.separableWorkers[i].lock)
			{
				this.separableWorkers[i].lock.notify();
			}
		}

		this.separableWorkers[i].prepare(src, dst, this.structuringElement,
				this.rank, 0, i * h, src.getWidth(), src.getHeight());

		synchronized(this.separableWorkers[i].lock)
		{
			this.separableWorkers[i].lock.notify();
		}

		//Attente de la fin des threads.
		synchronized(this)
		{
			while(this.finishedCount != nbCPU)
			{
				try
				{
					this.wait();
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/*
	À utiliser dans le cas général (cf. filterSeparable).
	*/
	private void filterGeneric(BufferedImage src, BufferedImage dst, int nbCPU)
	{
		//Instanciation.
		{
			if(this.rankWorkers == null || this.rankWorkers.length < nbCPU)
			{
				int started = this.rankWorkers == null ? 0 : this.rankWorkers.length;
				this.finishedCount = 0;
				this.rankWorkers = this.rankWorkers == null ? new RankWorker[nbCPU]
					: Arrays.copyOf(this.rankWorkers, nbCPU);

				for(int i = started; i < nbCPU; i++)
				{
					this.rankWorkers[i] = new RankWorker(this);
					this.rankWorkers[i].start();
				}

				synchronized(this)
				{
					// A RankWorker calls onWorkerDone while holding its lock and keeps that lock
					// until lock.wait(), so once the count is reached every notify below finds its
					// thread waiting.
					while(this.finishedCount != nbCPU - started)
					{
						try
						{
							this.wait();
						}
						catch(InterruptedException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}

		this.finishedCount = 0;
		// Same banding as filterSeparable; the last band ends at the image height.
		int h = src.getHeight() / nbCPU;

		//Traitement par bandes.
		int i;
		for(i = 0; i < nbCPU - 1; i++)
		{
			this.rankWorkers[i].configure(src, dst, this.structuringElement,
				this.rank, 0, i * h, src.getWidth(), (i + 1) * h);

			synchronized(this.rankWorkers[i].lock)
			{
				this.rankWorkers[i].lock.notify();
			}
		}

		this.rankWorkers[i].configure(src, dst, this.structuringElement,
			this.rank, 0, i * h, src.getWidth(), src.getHeight());

		//Réveil du dernier thread.
		synchronized(this.rankWorkers[i].lock)
		{
			this.rankWorkers[i].lock.notify();
		}

		//Attente des threads.
		synchronized(this)
		{
			// dst is complete only after all nbCPU bands have reported.
			while(this.finishedCount != nbCPU)
			{
				try
				{
					this.wait();
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/*
	Fixe l'élément structurant à utiliser. Il est aussi possible de le changer
	via le tableau de paramètres de setParameters(), qui prend :
	--l'élément structurant;
	--le rang.
	*/
	public final void setStructuringElement(StructuringElement structuringElement)
	{
		this.structuringElement = structuringElement;
	}

	/*
	Utilisée par les threads pour avertir la classe qu'ils sont prêts.
	*/
	protected final synchronized void onWorkerDone()
	{
		// Each worker calls this once at start and once after every band; notify wakes the filter
		// call waiting on this object.
		this.finishedCount++;
		this.notify();
	}

	public final void setParameters(Object... parameters)
	{
		if(parameters.length != 2)
		{
			throw new IllegalArgumentException("Exactly 2 parameters required.");
		}

		if(parameters[0] instanceof StructuringElement)
		{
			this.setStructuringElement((StructuringElement)parameters[0]);
		}
		else if(!(parameters[0] instanceof StructuringElement2))
		{
			throw new IllegalArgumentException("The first parameter must be a "
				+ "structuring element.");
		}

		// A rank that is not an Integer throws ClassCastException.
		int rank = ((Integer)parameters[1]).intValue();

		// Accepted ranks are -1 and 0..100. -1 is the only negative value allowed, and it selects
		// the spread-based rank in RankWorker.
		switch(rank)
		{
		case -1:
		case 0:
		case 25:
		case 50:
		case 75:
		case 100:
			this.rank = rank;
			break;

		default:
			if(rank < 0)
			{
				throw new IllegalArgumentException("Unknown or bad value of rank (< 0).");
			}
			else if(100 < rank)
			{
				throw new IllegalArgumentException("Unknown or bad value of rank (> 100).");
			}

			//Valeur de rang valide.
			this.rank = rank;
		}
	}
}
