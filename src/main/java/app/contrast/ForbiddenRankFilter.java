package app.contrast;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.morphology.parallel.PercentileFilter;
import app.morphology.parallel.RowStripRankFilter;
import app.morphology.parallel.ThreadedRankFilter;
import app.morphology.parallel.ThreadedRankFilterAlt;
import imaging.ArrayCompare;

/**
<p>
Filtre de rang quelconque interdisant une certaine valeur dans la génération
du tableau.
</p>
***************************************************************************/
public final class ForbiddenRankFilter implements ImageOperator
{
	private ThreadedRankFilter lineFilter = new ThreadedRankFilter();
	private ThreadedRankFilterAlt tiledFilter = new ThreadedRankFilterAlt();
	private RowStripRankFilter boxFilter = new RowStripRankFilter();
	private PercentileFilter separableFilter = new PercentileFilter();
	private StructuringElement structuringElement = null;
	private RankWorker2[] rankWorkers = null;
	private RankWorker2[] separableWorkers = null;
	private int finishedCount = 0;
	/**
	 * Defaults to 100, the maximum, unlike RankFilter's 50.
	 */
	int rank = 100;
	/**
	 * setParameters rejects negatives, so -1 can only remain from construction.
	 */
	int forbiddenValue = -1;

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

		// The fast routines receive only the width and the rank; forbiddenValue is not passed to
		// them.
		if(src.getType() != BufferedImage.TYPE_USHORT_GRAY)
		{
			//Utilisation des routines spécifiques si elles existent.
			if(this.structuringElement.isFromMask())
			{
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
			// Same pool protocol as RankFilter: the pool only grows, new threads report once, and the
			// loop below waits until all of them have reported before any band is dispatched.
			int started = this.separableWorkers == null ? 0 : this.separableWorkers.length;
			this.finishedCount = 0;
			this.separableWorkers = this.separableWorkers == null ? new RankWorker2[nbCPU]
				: Arrays.copyOf(this.separableWorkers, nbCPU);

			for(int i = started; i < nbCPU; i++)
			{
				this.separableWorkers[i] = new RankWorker2(this);
				this.separableWorkers[i].start();
			}

			//Attente de l'initialisation des threads.
			synchronized(this)
			{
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

		this.finishedCount = 0;
		// Band height rounds down, and the last band runs to the full image height.
		int h = src.getHeight() / nbCPU;

		//Traitement des bandes horizontales.
		int i;
		for(i = 0; i < nbCPU - 1; i++)
		{
			this.separableWorkers[i].setup(src, dst, this.structuringElement,
				this.rank, 0, i * h, src.getWidth(), (i + 1) * h);

			synchronized(this.separableWorkers[i].lock)
			{
				this.separableWorkers[i].lock.notify();
			}
		}

		this.separableWorkers[i].setup(src, dst, this.structuringElement,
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
			// The pool only grows when nbCPU exceeds its size; otherwise the running workers are
			// reused.
			if(this.rankWorkers == null || this.rankWorkers.length < nbCPU)
			{
				int started = this.rankWorkers == null ? 0 : this.rankWorkers.length;
				this.finishedCount = 0;
				this.rankWorkers = this.rankWorkers == null ? new RankWorker2[nbCPU]
					: Arrays.copyOf(this.rankWorkers, nbCPU);

				for(int i = started; i < nbCPU; i++)
				{
					this.rankWorkers[i] = new RankWorker2(this);
					this.rankWorkers[i].start();
				}

				synchronized(this)
				{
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
		int h = src.getHeight() / nbCPU;

		//Traitement par bandes.
		int i;
		for(i = 0; i < nbCPU - 1; i++)
		{
			this.rankWorkers[i].setup(src, dst, this.structuringElement,
				this.rank, 0, i * h, src.getWidth(), (i + 1) * h);

			synchronized(this.rankWorkers[i].lock)
			{
				this.rankWorkers[i].lock.notify();
			}
		}

		this.rankWorkers[i].setup(src, dst, this.structuringElement,
			this.rank, 0, i * h, src.getWidth(), src.getHeight());

		//Réveil du dernier thread.
		synchronized(this.rankWorkers[i].lock)
		{
			this.rankWorkers[i].lock.notify();
		}

		//Attente des threads.
		synchronized(this)
		{
			// Interrupts are logged and waiting resumes until every band has reported.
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
	Utilisée par les threads pour avertir la classe qu'ils sont prêts.
	*/
	protected final synchronized void onWorkerDone()
	{
		// Counts the start-up and end-of-band reports from workers; notify wakes the filter call
		// waiting on this object.
		this.finishedCount++;
		this.notify();
	}

	/*
	Fixe l'élément structurant à utiliser. Il est aussi possible de le changer
	via le tableau de paramètres de setParameters(), qui prend :
	--l'élément structurant;
	--le rang;
	--la valeur interdite.
	*/
	public final void setStructuringElement(StructuringElement structuringElement)
	{
		this.structuringElement = structuringElement;
	}

	public final void setParameters(Object... parameters)
	{
		if(parameters.length != 3)
		{
			throw new IllegalArgumentException("Exactly 3 parameters required.");
		}

		// Anything but a StructuringElement throws ClassCastException. The element is replaced
		// before the rank is validated, so a rejected rank still leaves the new element set.
		this.structuringElement = (StructuringElement)parameters[0];

		int rank = ((Integer)parameters[1]).intValue();

		// -1 and 0..100 are accepted, as in RankFilter.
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
				throw new IllegalArgumentException("Unknown or bad value of rank "
					+ "(< 0).");
			}
			else if(100 < rank)
			{
				throw new IllegalArgumentException("Unknown or bad value of rank "
					+ "(> 100).");
			}

			//Valeur de rang valide.
			this.rank = rank;
		}

		// The rank is already stored when this is checked. A negative forbidden value therefore
		// throws with the new rank kept, and forbiddenValue still holds the rejected number.
		this.forbiddenValue = ((Integer)parameters[2]).intValue();

		if(this.forbiddenValue < 0)
		{
			throw new IllegalArgumentException("ForbiddenValue < 0.");
		}
	}
}
