package pelbero.reader;

/**
 * Base of the parameters of a tag access.
 */
public class AccessParam {
}
