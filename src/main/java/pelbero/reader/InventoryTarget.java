package pelbero.reader;

/**
 * Ordinal order A, B, AB, BA is significant if the value is mapped by ordinal.
 */
public enum InventoryTarget {
	/**
	 * A
	 */
	A,
	/**
	 * B
	 */
	B,
	/**
	 * A -> B
	 */
	AB,
	/**
	 * B -> A
	 */
	BA;

}
