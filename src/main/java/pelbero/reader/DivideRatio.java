package pelbero.reader;

/**
 * Ordinal order, DR8 = 0 and DR64_3 = 1, matters if callers map by ordinal.
 */
public enum DivideRatio {
	/**
	 * DR=8
	 */
	DR8,
	/**
	 * DR=64/3
	 */
	DR64_3;
}
