package pelbero.reader;

/**
 * Ordinals 0 to 3 follow the session number, as needed for ordinal lookups.
 */
public enum GenSession {

	/**
	 * Session0
	 */
	Session0,
	/**
	 * Session1
	 */
	Session1,
	/**
	 * Session2
	 */
	Session2,
	/**
	 * Session3
	 */
	Session3;

}
