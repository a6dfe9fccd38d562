package app.filter;

/**
 * <p>
 * Title: EnhancementMode
 * </p>
 * <p>
 * Description: contrast enhancement mode enumeration.
 * </p>
 */
public enum EnhancementMode {
    /**
     * Mode1
     */
    Mode1,
    /**
     * Mode2
     */
    Mode2,
    /**
     * Classic
     */
    Classic,
    /**
     * CLAHE
     */
    CLAHE,
    /**
     * Stretching
     */
    Stretching;

    /**
     * Gets values from Enum.
     * 
     * @return array containing the values of the enumeration.
     */
    public static EnhancementMode[] getValuesCopy() {
        // values() already returns a new array on each call; clone makes a second copy of it.
        return EnhancementMode.values().clone();
    }
}
