package pelbero.reader;

/**
 * Further facts about a detected module.
 */
public class ExtraInfo {
}
