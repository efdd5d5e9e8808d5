package pelbero.reader;

/**
 * The failure of a reader operation: an error code, an info value and a memo.
 */
public class OpResult extends Exception {

	public enum ErrorCode {
		PARAMS_EORROR, OPFAILED_EORROR
	}

	private final ErrorCode code;
	private final int info;
	private final String memo;

	public OpResult(String memo) {
		// With only a memo, the code is null and info is 0.
		this(null, 0, memo);
	}

	public OpResult(ErrorCode code, int info) {
		this(code, info, null);
	}

	public OpResult(ErrorCode code, String memo) {
		this(code, 0, memo);
	}

	/**
	 * Without a memo the message is code and info, e.g. "OPFAILED_EORROR 3".
	 */
	public OpResult(ErrorCode code, int info, String memo) {
		// the message is never empty: callers rewrap getMessage()
		super(memo != null ? memo : code + " " + info);
		this.code = code;
		this.info = info;
		this.memo = memo;
	}

	/**
	 * The memo when one was given, else the error code's name.
	 */
	public String getDescription() {
		return memo != null ? memo : code.name();
	}

	public ErrorCode getErrorCode() {
		return code;
	}

	public int getInfo() {
		return info;
	}

	public String getDetail() {
		return getDescription();
	}
}
