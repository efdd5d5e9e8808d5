/*
 * Holds a 32-bit value given as an int or as hex text; only the hex constructor also keeps the
 * decoded bytes.
 */
package pelbero.reader;

public class HexWord implements HexValue{
	int value;
	byte[] bytes;

	public HexWord(int value){
		this.value = value;
	}

	public HexWord(String hex) throws ParamException{
		try{
			byte[] bs = BytesUtil.hexToBytes(hex);
			bytes = bs;
			value = ((bs[0] & 0xff) << 24) |
					((bs[1] & 0xff) << 16) |
					((bs[2] & 0xff) << 8) |
					((bs[3] & 0xff));
		}catch (Exception e) {
			// Hex shorter than four bytes, or invalid, ends here.
			throw new ParamException(OpResult.ErrorCode.PARAMS_EORROR, "8 hex chars");
		}
	}
}
