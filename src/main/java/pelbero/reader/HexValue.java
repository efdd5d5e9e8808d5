/*
 * Declares no methods, so implementing it only marks a type.
 */
package pelbero.reader;

public interface HexValue {
}
