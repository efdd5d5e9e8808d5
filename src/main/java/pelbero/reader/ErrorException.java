package pelbero.reader;

/**
 * 运行时错误
 * 
 *
 */
public class ErrorException extends OpResult {

	/**
	 * 构造函数
	 * @param code 错误编码
	 * @param info 错误信息
	 */
	public ErrorException(OpResult.ErrorCode code, int info) {
		super(code, info);
	}

	@Override
	public String getDetail() {
		// The detail string joins the description, the error code and the info value.
		return "Describe:" + getDescription() + " ErrorCode:" + getErrorCode() + " Info:" + getInfo();
	}

}
