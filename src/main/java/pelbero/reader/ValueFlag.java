/*
 * A fixed int code paired with a flag saying whether that code is valid.
 */
package pelbero.reader;

public class ValueFlag {

	private int code;
	private boolean valid;

	public ValueFlag(int code, boolean valid) {
		this.code = code;
		this.valid = valid;
	}

	/**
	 * 值是否有效
	 * @return
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * 值
	 * @return
	 */
	public int getCode() {
		return code;
	}

}
