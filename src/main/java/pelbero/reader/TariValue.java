/*
 * Three Tari settings, TARI_25US to TARI_6_25US, ordinals 0 to 2.
 */
package pelbero.reader;

public enum TariValue {
	TARI_25US,
	TARI_12_5US,
	TARI_6_25US;
}
