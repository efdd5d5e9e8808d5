/*
 * Eight region names with Unknown last; the ordinals follow this order.
 */
package pelbero.reader;

public enum Region {
	NA, China, Europe3, China2, Korea, IN, OPEN, Unknown
}
