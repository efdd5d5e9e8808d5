/*
 * Tag memory banks used by SelectParam and TagReadResult.
 */
package pelbero.reader;

public enum MemoryBank {
	RESERVED, EPC, TID, USER
}
