/*
 * An abstract class with no members; subclasses supply all behaviour.
 */
package pelbero.reader;

public abstract class MaskBase {
}
