package app.filter;

/**
 * Algorithm codes of the morphological passes. Each pass selects its worker pool with one of
 * them. The codes 1 to 3 of a pass index AlgorithmIndex2 and AlgorithmMap2 (code minus one).
 */
final class Algorithm {
	static final int HISTOGRAM = 1;
	static final int DIRECT = 2;
	static final int VAN_HERK = 3;
	static final int ARITHMETIC = 2;
	static final int MAX = 3;
	static final int SLIDING_EXTREMA = 3;
	static final int TILES = 1;
	static final int STRIPS = 2;
	static final int BANDS = 3;
	static final int HUANG_ROW = 1;
	static final int SIMPLE_ROW = 2;
	static final int MEDIAN = 1;
	static final int DILATION = 2;
}
