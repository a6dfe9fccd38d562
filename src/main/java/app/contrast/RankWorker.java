package app.contrast;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import app.morph.StructuringElement;
import app.math.shape.NeighborOffset;

/**
<p>
Thread de filtrage de rang sur une bande horizontale de l'image. Le type
d'image de dst doit correspondre à celui de src.
Les pixels du bord, où l'élément structurant sort de l'image, sont calculés
avec un rang partiel sur les seuls voisins situés dans l'image.
</p>
***************************************************************************/
final class RankWorker extends  Thread
{
	private WritableRaster srcRaster = null;
	private WritableRaster dstRaster = null;
	/**
	 * Half the element width, rounded down: width 5 gives 2. Pixels closer than this to an edge go
	 * through the partial-rank pass.
	 */
	private int halfSize = 0;
	private int elementCount = 0;
	private NeighborOffset[] offsets = null;
	/**
	 * Band bounds, with the end exclusive; configure always sets startX to 0.
	 */
	private int startX, startY, endX, endY;
	private int imageType, imageWidth, imageHeight;
	private int numBands;
	/**
	 * Bytes per row of an interleaved byte image, equal to width times bands.
	 */
	private int rowStride;
	private short[] srcShorts = null;
	private short[] dstShorts = null;
	private byte[] srcBytes = null;
	private byte[] dstBytes = null;
	/**
	 * The parent notifies this monitor to start a band; the worker waits on it between bands.
	 */
	public Object lock = new Object();
	/**
	 * Set by configure when a band is ready; the worker clears it when it starts the band.
	 */
	private volatile boolean pending = false;
	/**
	 * Sized to the element's neighbor count and reused across pixels and bands.
	 */
	private int[] window = null; //Une seule bande.
	private int rankIndex = 0;
	private RankFilter parent;

	public RankWorker(RankFilter parent)
	{
		super();
		this.parent = parent;
	}

	/*
	<p>Configuration d'un thread par une image.</p>
	***************************************************************************/
	public final void configure(BufferedImage src, BufferedImage dst,
		StructuringElement structuringElement, int rank, int startX, int startY,
		int endX, int endY)
	{
		//Paramètres communs à tous les types d'image supportés.
		this.halfSize = structuringElement.getWidth() >> 1; //1 1 1 => 1.
		this.offsets = structuringElement.getElements();
		// Offsets are read on every configure, so a changed element is picked up on the next band.
		this.elementCount = this.offsets.length;
		this.startX = 0;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.imageWidth = src.getWidth();
		this.imageHeight = src.getHeight();
		this.imageType = src.getType();

		//Un tableau local.
		if(this.window == null  || this.window.length != this.elementCount)
		{
			this.window = null;
			this.window = new int[this.elementCount];
		}

		//Fixe l'index du rang.
		this.rankIndex = (int)((double)(this.elementCount - 1) * rank / 100. + .5);

		// Any rank is first rounded to the nearest index: 9 neighbors at rank 30 give 8*30/100+0.5
		// = 2.9, so index 2. The fixed ranks below replace that value: with 9 neighbors, 25 gives
		// 2, 50 gives 4 and 75 gives (3*9)>>2 = 6. For -1 the index is never read.
		switch(rank)
		{
		case 0: //Minimum.
			this.rankIndex = 0;
			break;

		case 25:
			this.rankIndex = this.elementCount >> 2;
			break;

		case 50: //Médiane.
			this.rankIndex = this.elementCount >> 1;
			break;

		case 75:
			this.rankIndex = 3 * this.elementCount >> 2;
			break;

		case 100: //Maximum.
			this.rankIndex = this.elementCount - 1;
			break;
		}

		//Paramètres spéciaux en fonction du type d'image.
		switch(src.getType())
		{
		// These types go through raster sample access. The other types read and write the backing
		// arrays directly, so dst must share src's layout.
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_BGR:
		case BufferedImage.TYPE_BYTE_BINARY:
			this.numBands = src.getRaster().getNumBands();
			this.srcRaster = src.getRaster();
			this.dstRaster = dst.getRaster();
			break;

		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
			this.numBands = src.getRaster().getNumBands();
			this.rowStride = this.imageWidth * this.numBands;
			this.srcBytes = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
			this.dstBytes = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();
			break;

		case BufferedImage.TYPE_BYTE_GRAY:
			this.srcBytes = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
			this.dstBytes = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();
			break;

		case BufferedImage.TYPE_USHORT_GRAY:
			this.srcShorts = ((DataBufferUShort)src.getRaster().getDataBuffer()).getData();
			this.dstShorts = ((DataBufferUShort)dst.getRaster().getDataBuffer()).getData();
			break;

		// An unsupported type throws here, in the caller's thread.
		default: //Types d'images non supportés.
			throw new IllegalArgumentException("Unsupported image type.");
		}

		this.pending = true;
	}

	/*
	Routine d'exécution multi-threadée.
	***************************************************************************/
	@Override
	public final void run()
	{
		for(;;)
		{
			synchronized(this.lock)
			{
				try
				{
					// Reporting and then waiting under the same lock means the parent cannot
					// notify before this thread is waiting.
					this.parent.onWorkerDone(); //Prévient au parent qu'il a fini.
					while(!this.pending)
					{
						this.lock.wait(); //En attente d'exécution.
					}
					this.pending = false;
				}
				catch(InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}

			//Pour éviter d'avoir des problèmes de débordement.
			int startX = this.startX < this.halfSize ? this.halfSize : this.startX;
			// The interior pass keeps every neighbor inside the image, provided offsets stay
			// within halfSize. The border pass below handles the pixels it skips.
			int startY = this.startY < this.halfSize ? this.halfSize : this.startY;
			int endX = this.endX >= this.imageWidth - this.halfSize
				? this.imageWidth - this.halfSize : this.endX;
			int endY = this.endY >= this.imageHeight - this.halfSize
				? this.imageHeight - this.halfSize : this.endY;

			//Filtrage proprement dit.
			switch(this.imageType)
			{
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_BGR:
				for(int y = startY; y < endY; y++)
				{
					for(int x = startX; x < endX; x++)
					{
						for(int i = 0; i < this.numBands; i++)
						{
							for(int j = 0; j < this.elementCount; j++)
							{
								NeighborOffset shift = this.offsets[j];
								this.window[j] =
									this.srcRaster.getSample(x + shift.x, y + shift.y, i);
							}

							/*
							Application du filtre au pixel.
							*/
							this.dstRaster.setSample(x, y, i, this.computeRank());
						}
					}
				}

				//Traitement des bords.
				for(int y = this.startY; y < this.endY; y++)
				{
					for(int x = this.startX; x < this.endX; x++)
					{
						// Only pixels within halfSize of an edge are redone. Each keeps just the
						// neighbors inside the image, so n can be less than elementCount.
						if(x < this.halfSize || y < this.halfSize
							|| x >= this.imageWidth - this.halfSize
							|| y >= this.imageHeight - this.halfSize)
						{
							//L'élément structurant est chevauché.
							for(int i = 0; i < this.numBands; i++)
							{
								//Chargement du voisinage (les pixels hors image ne comptent pas).
								int n = 0;
								for(int j = 0; j < this.elementCount; j++)
								{
									NeighborOffset off = this.offsets[j];
									if(0 <= y + off.y && y + off.y < this.imageHeight
										&& 0 <= x + off.x && x + off.x < this.imageWidth)
									{
										this.window[n++] =
											this.srcRaster.getSample(x + off.x, y + off.y, i);
									}
								}

								//Application du filtre spécial au pixel.
								this.dstRaster.setSample(x, y, i, this.computeRankPartial(n));
							}
						}
					}
				}

				break;

			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				for(int i = 0; i < this.numBands; i++)
				{
					// k points at band i of the first pixel of row y, and indexC adds x times
					// numBands, so offsets must already be scaled to this interleaved layout.
					for(int y = startY, k = startY * this.rowStride + i; y < endY; y++)
					{
						for(int x = startX, indexC = startX * this.numBands; x < endX; x++)
						{
							for(int j = 0; j < this.elementCount; j++)
							{
								// Masking with 0xFF reads bytes as 0..255; the store casts back
								// and keeps the low 8 bits.
								this.window[j] = 0xFF & this.srcBytes
									[k //Index dans l'image.
									+ this.offsets[j].index //Position dans l'élément.
									+ indexC]; //Décalage de la bande.
							}

							//Application du rang au pixel.
							this.dstBytes[k + indexC] = (byte)this.computeRank();
							indexC += this.numBands;
						}

						k += this.rowStride; //Ligne suivante.
					}

					for(int y = this.startY
						, k = this.startY * this.rowStride + i; y < this.endY; y++)
					{
						for(int x = this.startX
							, indexC = this.startX * this.numBands; x < this.endX; x++)
						{
							if(x < this.halfSize || y < this.halfSize
								|| x >= this.imageWidth - this.halfSize
								|| y >= this.imageHeight - this.halfSize)
							{
								//L'élément structurant est chevauché.
								//Chargement du voisinage (les pixels hors image ne comptent pas).
								int n = 0;

								for(int j = 0; j < this.elementCount; j++)
								{
									NeighborOffset off = this.offsets[j];
									if(0 <= y + off.y && y + off.y < this.imageHeight
										&& 0 <= x + off.x && x + off.x < this.imageWidth)
									{
										this.window[n++] = 0xFF & this.srcBytes
											[k //Index dans l'image.
											+ this.offsets[j].index //Position dans l'élément.
											+ indexC] //Décalage de la bande.
											;
									}
								}

								//Application du rang au pixel.
								this.dstBytes[k + indexC
									] = (byte)this.computeRankPartial(n);
							}

							indexC += this.numBands;
						}

						k += this.rowStride; //Ligne suivante.
					}
				}
				break;

			case BufferedImage.TYPE_BYTE_GRAY:
				for(int y = startY, k = startY * this.imageWidth; y < endY; y++)
				{
					for(int x = startX; x < endX; x++)
					{
						for(int i = 0; i < this.elementCount; i++)
						{
							this.window[i] =
								0xFF & this.srcBytes[k + this.offsets[i].index + x];
						}

						this.dstBytes[k + x] = (byte)this.computeRank();
					}

					k += this.imageWidth; //Ligne suivante.
				}

				for(int y = this.startY, k = this.startY * this.imageWidth; y < this.endY; y++)
				{
					for(int x = this.startX; x < this.endX; x++)
					{
						if(x < this.halfSize || y < this.halfSize
							|| x >= this.imageWidth - this.halfSize
							|| y >= this.imageHeight - this.halfSize)
						{
							//L'élément structurant est chevauché.
							//Chargement du voisinage (les pixels hors image ne comptent pas).
							int n = 0;
							for(int i = 0; i < this.elementCount; i++)
							{
								NeighborOffset off = this.offsets[i];
								if(0 <= y + off.y && y + off.y < this.imageHeight
									&& 0 <= x + off.x && x + off.x < this.imageWidth)
								{
									this.window[n++] =
										0xFF & this.srcBytes[k + this.offsets[i].index + x];
								}
							}

							/*
							Application du filtre spécial au pixel.
							*/
							this.dstBytes[k + x] = (byte)this.computeRankPartial(n);
						}
					}

					k += this.imageWidth; //Ligne suivante.
				}
				break;

			case BufferedImage.TYPE_USHORT_GRAY:
				for(int y = startY, k = startY * this.imageWidth; y < endY; y++)
				{
					for(int x = startX; x < endX; x++)
					{
						for(int i = 0; i < this.elementCount; i++)
						{
							// 0xFFFF reads the ushort sample as 0..65535.
							this.window[i] =
								0xFFFF & this.srcShorts[k + this.offsets[i].index + x];
						}

						this.dstShorts[k + x] = (short)this.computeRank();
					}

					k += this.imageWidth; //Ligne suivante.
				}

				for(int y = this.startY, k = this.startY * this.imageWidth; y < this.endY; y++)
				{
					for(int x = this.startX; x < this.endX; x++)
					{
						if(x < this.halfSize || y < this.halfSize
							|| x >= this.imageWidth - this.halfSize
							|| y >= this.imageHeight - this.halfSize)
						{
							//L'élément structurant est chevauché.
							//Chargement du voisinage (les pixels hors image ne comptent pas).
							int n = 0;
							for(int i = 0; i < this.elementCount; i++)
							{
								NeighborOffset off = this.offsets[i];
								if(0 <= y + off.y && y + off.y < this.imageHeight
									&& 0 <= x + off.x && x + off.x < this.imageWidth)
								{
									this.window[n++] =
										0xFFFF & this.srcShorts[k + this.offsets[i].index + x];
								}
							}

							/*
							Application du filtre spécial au pixel.
							*/
							this.dstShorts[k + x] = (short)this.computeRankPartial(n);
						}
					}

					k += this.imageWidth; //Ligne suivante.
				}
				break;

			// Binary images have one band, read as sample 0 through the raster.
			case BufferedImage.TYPE_BYTE_BINARY:
				for(int y = startY; y < endY; y++)
				{
					for(int x = startX; x < endX; x++)
					{
						for(int j = 0; j < this.elementCount; j++)
						{
							NeighborOffset shift = this.offsets[j];
							this.window[j] =
								this.srcRaster.getSample(x + shift.x, y + shift.y, 0);
						}

						this.dstRaster.setSample(x, y, 0, this.computeRank());
					}
				}

				//Traitement des bords.
				for(int y = this.startY; y < this.endY; y++)
				{
					for(int x = this.startX; x < this.endX; x++)
					{
						if(x < this.halfSize || y < this.halfSize
							|| x >= this.imageWidth - this.halfSize
							|| y >= this.imageHeight - this.halfSize)
						{
							//Chargement du voisinage (les pixels hors image ne comptent pas).
							int n = 0;
							for(int j = 0; j < this.elementCount; j++)
							{
								NeighborOffset off = this.offsets[j];
								if(0 <= y + off.y && y + off.y < this.imageHeight
									&& 0 <= x + off.x && x + off.x < this.imageWidth)
								{
									this.window[n++] =
										this.srcRaster.getSample(x + off.x, y + off.y, 0);
								}
							}

							this.dstRaster.setSample(x, y, 0, this.computeRankPartial(n));
						}
					}
				}
				break;

			default:
				throw new IllegalArgumentException("Color type not yet "
					+ "supported.");
			}
		}
	}

	/*
	Retourne le rang complet du tableau.
	***************************************************************************/
	private int computeRank()
	{
		// Sorts the whole window, so its length must equal elementCount, which configure ensures.
		Arrays.sort(this.window); //Trie le tableau.

		if(this.parent.rank != -1) //Trivial.
		{
			return this.window[this.rankIndex];
		}
		else
		{
			/*
			Le rang -1 est calculé à partir de la répartition des valeurs.
			*/
			double m = 0;
			// Rank -1 sums how far each sorted value sits from a straight ramp between min and
			// max, normalises by count times spread, and moves the index from the middle by that
			// amount. Example: {0, 0, 0, 10} gives d 10, sum -5, m -0.125 and index (int)(4*0.375)
			// = 1. The index stays within 0..count-1. If all values are equal, d is 0 and m is
			// NaN, and the cast to int gives index 0.
			double d = this.window[this.elementCount - 1] - this.window[0];

			for(int i = 0; i < this.elementCount; i++)
			{
				m += (double)this.window[i] - this.window[0] - d * i / this.elementCount;
			}

			m = m / (this.elementCount * d);

			return this.window[(int)(this.elementCount * (m + .5))];
		}
	}

	/*
	Retourne le rang des n premières valeurs du tableau, cette méthode est appelée
	en bord d'image.
	***************************************************************************/
	private int computeRankPartial(int n)
	{
		// Only the first n entries are in-image neighbors; later entries hold values from earlier
		// pixels and are left out of the sort.
		Arrays.sort(this.window, 0, n);

		switch(this.parent.rank)
		{
		case -1:
			//Calcul à partir de la répartition des valeurs.
			double m = 0, d = this.window[n - 1] - this.window[0];

			for(int i = 0; i < n; i++)
			{
				m += (double)this.window[i] - this.window[0] - d * i / n;
			}

			return this.window[(int)(n * ((m / (n * d)) + .5))];

		case 0:
			return this.window[0]; //Pas besoin de calculer.

		case 25:
			return this.window[n >> 2];

		case 50:
			return this.window[n >> 1];

		case 75:
			return this.window[3 * n >> 2];

		case 100:
			return this.window[n - 1]; //Pas besoin de calculer.

		default:
			// Other ranks truncate here, whereas configure rounds: n 6 at rank 30 gives index 1.
			return this.window[this.parent.rank * n / 100];
		}
	}
}
