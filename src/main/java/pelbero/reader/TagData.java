package pelbero.reader;

/**
 * Data read from a tag, with the memory bank it came from.
 */
public interface TagData {
	/**
	 * Returns Object, so callers cast it to the bank type.
	 */
	Object getBank();
}
