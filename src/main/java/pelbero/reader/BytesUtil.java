/*
 * Static helpers that convert between ints, shorts, byte arrays and uppercase hex text, all
 * big-endian, plus an ordinal-to-enum lookup; malformed input raises ParamException.
 */
package pelbero.reader;

import java.util.ArrayList;
import java.util.List;

public abstract class BytesUtil {
	
	/**
	 * Scans values in order for a matching ordinal; no match, including an empty array, throws
	 * ParamException.
	 */
	public static Enum ordinalToEnum(Enum[] values, int Ordinal) throws ParamException {
		for (int i = 0; i < values.length; i++) {
			if (values[i].ordinal() == Ordinal) {
				return values[i];
			}
		}
		throw new ParamException(OpResult.ErrorCode.PARAMS_EORROR, "Error Data");
	}

	public static List intToByteList(int res) {
		List<Byte> targets = new ArrayList();
		// Most significant byte first: 0x01020304 gives 1, 2, 3, 4.
		targets.add((byte) ((res & 0xff000000) >> 24));
		targets.add((byte) ((res & 0x00ff0000) >> 16));
		targets.add((byte) ((res & 0x0000ff00) >> 8));
		targets.add((byte) (res & 0x000000ff));
		return targets;
	}

	public static byte[] intToBytes(int res) {
		byte[] targets = new byte[4];
		targets[0] = (byte) ((res & 0xff000000) >> 24);
		targets[1] = (byte) ((res & 0x00ff0000) >> 16);
		targets[2] = (byte) ((res & 0x0000ff00) >> 8);
		targets[3] = (byte) (res & 0x000000ff);
		return targets;
	}

	public static final String byteToHex(byte b) {
		// Convert the byte into a hex string
		StringBuffer hexString = new StringBuffer(1);
		// Masking with 0xff avoids sign extension, so byte -1 gives "FF" and 5 gives "05" after
		// padding.
		String plainText = Integer.toHexString(0xff & b);
		if (plainText.length() < 2)
			hexString.append(0);
		hexString.append(plainText.toUpperCase());
		return hexString.toString();
	}
	
	public static final String bytesToHex(byte[] b) {
		// Convert the byte into a hex string
		StringBuffer hexString = new StringBuffer(b.length);
		// An empty array yields an empty string.
		for (int i = 0; i < b.length; i++) {
			String plainText = Integer.toHexString(0xff & b[i]);
			if (plainText.length() < 2)
				hexString.append(0);
			hexString.append(plainText.toUpperCase());
		}
		return hexString.toString();
	}

	public static short bytesToShort(byte[] data, int start) {
		short res = 0;
		// Big-endian: data[start] is the high byte, so start + 1 must be in range.
		res |= (((short) (data[start] & 0xff)) << 8);
		res |= ((short) (data[start + 1] & 0xff));
		return res;
	}

	public static byte[] hexToBytes(String hex) throws ParamException {
		int len = 0;
		if (hex.length() % 2 == 0) {
			len = hex.length() / 2;
		} else {
			len = hex.length() / 2 + 1;
		}
		byte[] targets = new byte[len];
		// Odd length is padded with a trailing zero digit, so "ABC" becomes bytes 0xAB, 0xC0.
		if (hex.length() % 2 != 0) {
			hex = hex + "0";
		}
		for (int i = 0; i < len; i++) {
			// Any pair that is not valid hex becomes a ParamException.
			try {
				targets[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			} catch (Exception e) {
				throw new ParamException(OpResult.ErrorCode.PARAMS_EORROR, "Data Format error");
			}
		}
		return targets;
	}
	
	public static byte[] shortToBytes(short res) {
		byte[] targets = new byte[2];
		// High byte first, matching bytesToShort.
		targets[0] = (byte) ((res & 0xff00) >> 8);
		targets[1] = (byte) (res & 0xff);
		return targets;
	}
	
	public static final String shortsToHex(short[] b) {
		byte[] data = new byte[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			// Each short becomes two bytes, high first, so {0x1234} gives "1234".
			data[i * 2] = (byte) (b[i] >> 8);
			data[i * 2 + 1] = (byte) (b[i] & 0xFF);
		}
		return bytesToHex(data);
	}
}
