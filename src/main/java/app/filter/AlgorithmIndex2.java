package app.filter;

final class AlgorithmIndex2 {
    static final int[] algorithmOrdinals;

    static {
        // One slot per algorithm, indexed by the constant minus one in MorphEngine; each slot
        // holds the dispatch case number.
        algorithmOrdinals = new int[3];
        // each constant is read first, so a missing one leaves its slot at 0
        try {
            int direct = app.filter.Algorithm.DIRECT;
            algorithmOrdinals[1] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            int vanHerk = app.filter.Algorithm.VAN_HERK;
            algorithmOrdinals[2] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            int histogram = app.filter.Algorithm.HISTOGRAM;
            algorithmOrdinals[0] = 3;
        } catch (NoSuchFieldError e) {
        }

    }
}
