/*
 * Empty base type for Q settings, extended by StaticQ and DynamicQ.
 */
package pelbero.reader;

public abstract class QValue {
}
