package pelbero.reader;

/**
 * Ordinal 0 is word mode and ordinal 1 is block mode.
 */
public enum WriteMode {
	/**
	 * Word 模式
	 */
	WORD_ONLY,
	/**
	 * Block 模式
	 */
	BLOCK_ONLY
}
