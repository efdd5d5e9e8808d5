package pelbero.reader;

/**
 * The read and write power of one antenna port.
 */
public class PowerEntry {
	/**
	 * Holds the values as given, with no range check.
	 */
	public final int port;
	public final int readPower;
	public final int writePower;

	public PowerEntry(int port, int readPower, int writePower) {
		this.port = port;
		this.readPower = readPower;
		this.writePower = writePower;
	}
}
