package softwares.ohsu.cousens;

/**
 * Algorithm codes of TissueSegmentation. The values follow the item order of its algorithm combo
 * box.
 */
final class AlgorithmType
{
    static final int P16_ONLY = 0;
    static final int DISK = 1;
    static final int FIRST = 2;
    static final int SENSITIVE_ROI = 3;
}
