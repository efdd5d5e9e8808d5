/*
 * A mutable int box whose value callers read and write directly.
 */
package pelbero.reader2;

public class IntHolder
{
    public int value;
}
