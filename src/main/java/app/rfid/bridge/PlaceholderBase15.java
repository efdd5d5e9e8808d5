/*
 * Declares an empty abstract class with no members or constructors.
 */
package app.rfid.bridge;

public abstract class PlaceholderBase15 {
}
