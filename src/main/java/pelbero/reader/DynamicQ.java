/*
 * Q setting with no number of its own; prints as "DynamicQ".
 */
package pelbero.reader;

public class DynamicQ extends QValue{
	@Override
	public String toString(){
		return String.format("DynamicQ");
	}
}
