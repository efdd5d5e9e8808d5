/*
 * OpResult subclass for bad parameters; getDetail joins the description, error code and info.
 */
package pelbero.reader;

/**
 * 参数错误
 *
 */
public class ParamException extends OpResult {

	public ParamException(OpResult.ErrorCode code, int info, String memo) {
		super(code, info, memo);

	}

	@Override
	public String getDetail() {
		return "Describe:" + getDescription() + " ErrorCode:" + getErrorCode() + " Info:" + getInfo();
	}

	/**
	 * The memo-only form used by BytesUtil and HexWord.
	 */
	public ParamException(OpResult.ErrorCode code, String memo) {
		super(code, memo);
	}

	public ParamException(OpResult.ErrorCode code, int info) {
		super(code, info);
	}

}
