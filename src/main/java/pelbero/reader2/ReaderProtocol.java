/*
 * Builds, sends and decodes serial frames for an RFID reader module, and parses tag reports that
 * arrive in a stream. buildPacket assembles an outgoing request: the ten-byte framePrefix, a
 * two-byte opcode, the parameter bytes, a one-byte sum and the 0xBB trailer. buildFrame wraps that
 * in a 0xFF, length and frame-type head with a CRC-16 tail, and sendAndReceive writes it and fills
 * a ByteBuffer2 through receiveFrame for Response.parseFrame. The typed getters and setters each
 * encode one command and decode the reply with parseResponse or Response.getValue, while readParam
 * and writeParam share the params map, clearing and refilling it on every call. Tag data is
 * decoded by TagFrame, by TagResponse from one payload, or by TagResponse from a growing
 * RegionTable.ReadBuffer, with FlagSet deciding which metadata each TagRecord carries; startRead
 * and stopRead bracket a quick read through the executing flag.
 */
package pelbero.reader2;

import com.honeywell.rfidservice.utils.Log;

import pelbero.reader.BytesUtil;
import pelbero.reader.OpResult.ErrorCode;
import pelbero.reader.ParamException;
import pelbero.reader.Region;
import rfid.logging.Logger;
import rfid.transport.ReaderTransport;
import rfid.transport.TransportException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Holds per-instance state shared by all calls (params, executing and transport), and only
 * receiveFrame is synchronized, so command methods on one instance are meant to run one at a time.
 */
public class ReaderProtocol
{
	/**
	 * Frame-type byte that buildFrame writes at index 2; receiveFrame compares the reply's byte 2
	 * against the value that was sent, and the parameter and quick-read methods use SLRMO_OP
	 * (0xAA).
	 */
	public enum FrameType
	{
		SLRMO_OP(0xAA), BOOTLOADER(0x9), WRITEFLASH(0x1), READFLASH(0x2), CarrytoProgram(0x4), CHECKFIRMWARE(0x8),BOOLOADORAPP(0xC) ;
		int code;
		FrameType(int code)
		{
			this.code = code;
		}
		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Command byte sent as the first parameter byte after the 0xAA40 opcode; parseResponse reads
	 * it back from data[12] to pick the decoder.
	 */
	public enum Command
	{
		RUNTOAPP(0x04), BAUDRATE(0x06), ANTNPOWER(0x91), FRENQENCY(0x95), REGION(0x97),READERCONFIG(0x9A),PROTOCOL(0x9B), RESET(0xAA),READYUPDATE(0xAB);
		int code;
		Command(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Reverse lookup used by parseResponse; any byte not listed gives null.
		 */
		public static Command fromCode(int value)
		{
			switch (value)
			{
				case 0x04:
					return RUNTOAPP;
				case 0x06:
					return BAUDRATE;
				case 0x91:
					return ANTNPOWER;
				case 0x95:
					return FRENQENCY;
				case 0x97:
					return REGION;
				case 0x9A:
					return READERCONFIG;
				case 0x9B:
					return PROTOCOL;
				case 0xAA:
					return RESET;
				case 0xAB:
					return READYUPDATE;
			}
			return null;
		}
	}

	/**
	 * Two-byte opcode that buildPacket writes big-endian right after the prefix. OEM_READ and
	 * OEM_WRITE drive readParam and writeParam, QuicklyRead and QuicklyStop drive startRead and
	 * stopRead, and TagResponse compares the opcode found in reply frames against those last two.
	 */
	public enum Opcode
	{
		OEM_FORMAT(0xAA2A), OEM_WRITE(0xAA02), OEM_READ(0xAA03),QuicklyRead(0xAA48),QuicklyStop(0xAA49),
		KUNRUI_ChangeAreaPwd(0xAAE8),KUNRUI_ChangeAreaLock(0xAAE9),KUNRUI_ChangeAreaLockwithoutPwd(0xAAEA);
		int code;

		Opcode(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Two-byte parameter addresses; in write payloads each address is followed by a four-byte
	 * big-endian value, so one entry spans six bytes. FREQUENCY, SELECT_FILTER_DATA and BLUE_NAME
	 * use several consecutive addresses starting at their code, e.g. frequency slot index 2 is
	 * 0x0413 + 2 = 0x0415.
	 */
	public enum ParamId
	{
		APP_SIGN(0x0400),
		WORK_MODE(0x0401),
		TIMEOUT(0x0402),
		SELECT_OPTION(0x0403),
		SELECT_ADDRESS(0x0404),
		SELECT_LENGTH(0x0405),
		SELECT_FILTER_DATA(0x0406),
		RFU(0x040E),
		XBUPDA(0x040F),
		POWER(0x0410),
		REGION(0x0411),
		RFU2(0x0412),
		FREQUENCY(0x0413),
		HIGH_RSSI(0x0445),
		SESSION(0x0446),
		TARGET(0x0447),
		SENDTIME(0x0448),
		Q_VALUE(0x0449),
		READ_BANK(0x044A),
		READ_ADDRESS(0x044B),
		READ_LENGTH(0x044C),
		READ_PASSWORD(0x044D),
		READ_MODE(0x0450),
		BLUE_NAME(0x0500);
		int code;

		ParamId(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Maps an address back to its constant; follow-on slot addresses and unknown codes give
		 * null.
		 */
		public static ParamId fromCode(int value)
		{
			switch (value)
			{
				case 0x0400:
					return ParamId.APP_SIGN;
				case 0x0401:
					return ParamId.WORK_MODE;
				case 0x0402:
					return ParamId.TIMEOUT;
				case 0x0403:
					return ParamId.SELECT_OPTION;
				case 0x0404:
					return ParamId.SELECT_ADDRESS;
				case 0x0405:
					return ParamId.SELECT_LENGTH;
				case 0x0406:
					return ParamId.SELECT_FILTER_DATA;
				case 0x040E:
					return ParamId.RFU;
				case 0x040F:
					return ParamId.XBUPDA;
				case 0x0410:
					return ParamId.POWER;
				case 0x0411:
					return ParamId.REGION;
				case 0x0412:
					return ParamId.RFU2;
				case 0x0413:
					return ParamId.FREQUENCY;
				case 0x0445:
					return ParamId.HIGH_RSSI;
				case 0x0446:
					return ParamId.SESSION;
				case 0x0447:
					return ParamId.TARGET;
				case 0x0448:
					return ParamId.SENDTIME;
				case 0x0449:
					return ParamId.Q_VALUE;
				case 0x044A:
					return ParamId.READ_BANK;
				case 0x044B:
					return ParamId.READ_ADDRESS;
				case 0x044C:
					return ParamId.READ_LENGTH;
				case 0x044D:
					return ParamId.READ_PASSWORD;
				case 0x0450:
					return ParamId.READ_MODE;
				case 0x0500:
					return ParamId.BLUE_NAME;
			}
			return null;
		}
	}

	/**
	 * Setting index sent after the command byte by getReaderConfig and setReaderConfig.
	 */
	public enum ReaderSetting
	{
		Antenna_Identifier(0x0), Transmit_Mode(0x1), Maximum_EPC_Length(0x2), GPIO_Antenna_Switch(0x3), Check_Antenna_Connection(0x4), Record_highest_RSSI(0x6), TagData_Identifier(0x8);
		int code;

		ReaderSetting(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Gen2 parameter index sent by getProtocolParam and setProtocolParam and decoded from data[15]
	 * in parseResponse.
	 */
	public enum Gen2Param
	{
		Gen2_Session(0x0), Gen2_Target(0x1), Gen2_M(0x2), Gen2_Q(0x12);
		int code;

		Gen2Param(int code)
		{
			this.code = code;
		}

		/**
		 * Any other index gives null.
		 */
		public static Gen2Param fromCode(int value)
		{
			switch (value)
			{
				case 0x0:
					return Gen2_Session;
				case 0x1:
					return Gen2_Target;
				case 0x2:
					return Gen2_M;
				case 0x12:
					return Gen2_Q;
			}
			return null;
		}

		public int getCode()
		{
			return code;
		}
	}

	/**
	 * Nibble table for crc16: entry i is the XOR of 0x1021 shifted left by the position of each
	 * set bit of i, so entry 3 = 0x1021 ^ 0x2042 = 0x3063, which equals four single-bit steps on a
	 * register whose top nibble is i.
	 */
	private static int[] crcTable =
		{
			0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef
		};

	/**
	 * Reply frame split into header fields and a data section; sendAndReceive builds it and
	 * readParam returns it so callers can decode it with getValue.
	 */
	public class Response
	{

		private int header;
		private int length;
		/**
		 * Stays -1 until parseFrame runs, so an unparsed Response reports a failed status.
		 */
		private int errorCode = -1;
		private int opcode;
		private byte[] crcBytes;
		private byte[] data;

		/**
		 * Concatenates the given bytes onto the current data, treating a null on either side as
		 * empty; readParam uses it to join the entry lists of several chunk replies.
		 */
		void appendData(byte[] data)
		{
			List<Byte> list = new ArrayList<Byte>();
			if (this.data != null)
			{
				for (int x = 0; x < this.data.length; x++)
				{
					list.add(this.data[x]);
				}
			}
			if (data != null)
			{
				for (int x = 0; x < data.length; x++)
				{
					list.add(data[x]);
				}
			}
			this.data = new byte[list.size()];
			for (int x = 0; x < list.size(); x++)
			{
				this.data[x] = list.get(x);
			}
		}

		public byte[] getData()
		{
			return data;
		}

		/**
		 * Expects the layout receiveFrame leaves at index 0: 0xFF, data length, opcode, two status
		 * bytes, the data, then two CRC bytes.
		 */
		public void parseFrame(byte[] frame)
		{
			crcBytes = new byte[2];
			this.header = frame[0];
			this.length = (frame[1] & 0xFF);
			this.opcode = frame[2];
			this.errorCode = (frame[3] << 8 | frame[4]);
			// Rejects a length byte pointing past the array before copying, so the arraycopy below
			// cannot run off the end.
			if (5 + this.length > frame.length)
			{
				throw new IllegalArgumentException("Frame length " + this.length + " exceeds frame size " + frame.length);
			}
			this.data = new byte[this.length];
			System.arraycopy(frame, 5, this.data, 0, length);
			// The CRC pair is taken from the last two positions of the array passed in.
			this.crcBytes[0] = frame[frame.length - 2];
			this.crcBytes[1] = frame[frame.length - 1];
		}

		/**
		 * Decodes the first parameter entry of a successful read reply. data holds the ten-byte
		 * prefix and two-byte opcode, then six-byte entries of address (2) and value (4), so the
		 * first address sits at 12-13 and its value at 14-17; a non-zero status gives null.
		 */
		public Object getValue()
		{
			if (errorCode != 0)
			{
				return null;
			}
			else
			{
				switch (ParamId.fromCode((data[12] << 8 | data[13])))
				{
					// value is an byte array
					case BLUE_NAME:
					{
						// Character count from the low two bytes of the first value, which
						// buildWriteChunks writes as 0xA5A50000 | length.
						int len = (data[16] & 0xFF) << 8 | data[17] & 0xFF;
						List<Byte> plist = new ArrayList<Byte>();
						// at most 16 name bytes, split over four 4-byte records
						for (int n = 0; n < len; n++)
						{
							if (n >= 0 && n < 4)
							{
								// Each later record adds two address bytes, so the offset grows by
								// 2 per record: n = 0 reads data[20], n = 4 reads 26, n = 12 reads
								// 38. Counts above 16 fall through every branch and add nothing.
								plist.add(data[n + 12 + 8]);
								continue;
							}
							if (n >= 4 && n < 8)
							{
								plist.add(data[n + 12 + 10]);
								continue;
							}
							if (n >= 8 && n < 12)
							{
								plist.add(data[n + 12 + 12]);
								continue;
							}
							if (n >= 12 && n < 16)
							{
								plist.add(data[n + 12 + 14]);
								continue;
							}
						}
						// Unboxes the collected Byte list into a primitive array.
						Byte[] t = new Byte[plist.size()];
						byte[] temp = new byte[plist.size()];
						plist.toArray(t);
						for (int i = 0; i < temp.length; i++)
						{
							temp[i] = t[i];
						}
						return temp;

					}
						// value is Hex string
					case SELECT_FILTER_DATA:
					{
						// One four-byte group per six-byte entry after the 12-byte head; integer
						// division ignores trailing bytes that don't complete an entry, e.g. 12 +
						// 48 + 2 bytes gives 8 groups. The groups are returned as upper-case hex
						// through bytesToHex.
						int dLen = (data.length - 12) / 6;
						List<Byte> list = new ArrayList<Byte>();
						for (int n = 1; n <= dLen; n++)
						{
							list.add(data[(n - 1) * 6 + 14]);
							list.add(data[(n - 1) * 6 + 15]);
							list.add(data[(n - 1) * 6 + 16]);
							list.add(data[(n - 1) * 6 + 17]);
						}
						Byte[] t = new Byte[list.size()];
						byte[] temp = new byte[list.size()];
						list.toArray(t);
						for (int i = 0; i < temp.length; i++)
						{
							temp[i] = t[i];
						}
						return bytesToHex(temp);
					}
						// frequencies are saved in integer array
					case FREQUENCY:
					{
						List<Integer> list = new ArrayList<Integer>();
						// Scans 50 entries, so data must reach index 311; a slot counts only when
						// its first value byte is 0xA5, and the other three bytes form the
						// frequency, e.g. A5 0D F7 32 gives 0x0DF732 = 915250. Slots that
						// buildWriteChunks left all-zero are skipped.
						for (int n = 1; n <= 50; n++)
						{
							if ((data[(n - 1) * 6 + 14] & 0xFF) == 0xA5)
							{
								list.add((data[(n - 1) * 6 + 15] & 0xFF) << 16 | (data[(n - 1) * 6 + 16] & 0xFF) << 8 | (data[(n - 1)
										* 6
										+ 17] & 0xFF));
							}
						}
						Integer[] t = new Integer[list.size()];
						list.toArray(t);
						return t;
					}
					// target is integer
					case TARGET:
					{
						// Bit 16 is the flag buildWriteChunks sets for targets 0 and 1, and bit 0
						// the low value: 0x10001 decodes to 1, 0x00000 to 2 and 0x00001 to 3.
						int result = data[14] << 24 | data[15] << 16 | data[16] << 8 | data[17];
						int ret = 0;
						if ((result & 0x10000) != 0)
						{
							if ((result & 0x01) != 0)
								ret = 1;
							else
								ret = 0;
						}
						else
						{
							if ((result & 0x01) != 0)
								ret = 3;
							else
								ret = 2;
						}
						return ret;
					}
						// q value is integer
					case Q_VALUE:
					{
						// A zero value reads back as -1; otherwise only the low byte is kept, so
						// 0x00010004 gives 4, dropping the 1 << 16 that buildWriteChunks adds.
						int ret = data[14] << 24 | data[15] << 16 | data[16] << 8 | data[17];
						if (ret == 0)
							return -1;
						return ret & 0xFF;
					}
					default:
					{
						// Big-endian int; the top byte needs no mask because shifting it by 24
						// pushes any sign extension out of the int.
						int ret = data[14] << 24 | (data[15] & 0xFF) << 16 | (data[16] & 0xFF) << 8 | (data[17] & 0xFF);
						return ret;
					}
				}
			}
		}

		/**
		 * The big-endian status from parseFrame: 0 on success, -1 if the frame was never parsed.
		 */
		public int getStatus()
		{
			return errorCode;
		}

	}

	/**
	 * Decodes a tag-report payload that starts with two FlagSet bytes and a type byte. Type 0 is a
	 * list of tags, each with metadata, an EPC bit length and PC/EPC/CRC bytes; any other type is
	 * an operation result with a handle, a word count and one tag followed by read-back words.
	 */
	public class TagFrame
	{
		int type;
		TagRecord[] tags;
		FlagSet flags;
		int handle;
		int wordCount;
		byte[] pc;
		byte[] epc;
		byte[] extraData;

		public int getTagCount()
		{
			return this.tags.length;
		}

		/**
		 * Throws, for example from arraycopy or bytesToInt, when data is shorter than the lengths
		 * it declares.
		 */
		public TagFrame(byte[] data) throws Exception
		{
			byte[] flagData = new byte[2];
			System.arraycopy(data, 0, flagData, 0, 2);
			flags = new FlagSet(flagData);
			type = data[2];
			if (type == 0)
			{
				tags = new TagRecord[data[3]];
				if (tags.length > 0)
				{
					int pos = 4;
					for (int n = 0; n < tags.length; n++)
					{
						short userDataSize = 0;
						if (flags.userDataFlag)
						{
							byte[] len = new byte[2];
							// With user data present, its two-byte bit length is the last two
							// metadata bytes (at pos + extraLength - 2) and must be read first to
							// size the metadata copy.
							System.arraycopy(data, pos - 2 + flags.extraLength, len, 0, 2);
							userDataSize = reverseToShort(len);
						}
						// Metadata bytes for this tag: the fixed FlagSet size plus the user data,
						// e.g. flag bits 0x0083 give 1 + 1 + 2 = 4 bytes plus 64 bits / 8 = 8
						// more.
						int epcLen = flags.getLength() + userDataSize / 8;

						byte[] epcAndFlags = new byte[epcLen];
						System.arraycopy(data, pos, epcAndFlags, 0, epcLen);

						pos += epcLen;
						// epc length in bits
						byte[] crc = new byte[2];
						System.arraycopy(data, pos, crc, 0, 2);
						pos += 2;
						// Two big-endian bytes give the PC + EPC + CRC length in bits.
						int epcLengthInBit = reverseToShort(crc);

						// Converts bits to bytes while reserving 4 bytes for PC and CRC: 128 bits
						// gives 4 + 96 / 8 = 16 bytes, which TagRecord splits into 2 PC, 12 EPC
						// and 2 CRC bytes.
						int pcEpcDataLength = 4 + (epcLengthInBit - 32) / 8; // pc
																				// is 16
																				// bit,
																				// crc-16
						// ,epc is by bit
						byte[] pcEpcCrcData = new byte[pcEpcDataLength];
						System.arraycopy(data, pos, pcEpcCrcData, 0, pcEpcDataLength);
						pos += pcEpcDataLength;

						tags[n] = new TagRecord(pcEpcCrcData, pcEpcDataLength, epcAndFlags, flags);
					}
				}
			}
			else
			{
				// Operation-result layout: handle at 3-6, word count at 7, tag count at 8,
				// metadata from 9.
				handle = bytesToInt(data, 3);
				wordCount = data[7];
				// The array is only sized here; this branch leaves its entries unset and keeps the
				// single tag's PC, EPC and read words in pc, epc and extraData.
				tags = new TagRecord[data[8]];

				if (tags.length > 0)
				{
					int pos = 9;
					int extraLength = flags.getLength();
					byte[] extra = new byte[extraLength];
					System.arraycopy(data, pos, extra, 0, extra.length);
					pos += extra.length;
					// One length byte covers PC plus EPC, so the EPC gets pcEpcLength - 2 bytes.
					int pcEpcLength = data[pos];
					pc = new byte[2];
					epc = new byte[pcEpcLength - 2];
					pos += 1;
					System.arraycopy(data, pos, pc, 0, pc.length);
					pos += pc.length;
					System.arraycopy(data, pos, epc, 0, epc.length);
					pos += epc.length;
					// The read-back data is wordCount 16-bit words.
					extraData = new byte[2 * wordCount];
					System.arraycopy(data, pos, extraData, 0, 2 * wordCount);
				}
			}
		}

		public byte[] getExtraData()
		{
			return extraData;
		}

		public byte[] getEpc()
		{
			return epc;
		}

		public int getType()
		{
			return type;
		}

		/**
		 * Returns null for an index past the end, and for entries the type-nonzero branch left
		 * unset.
		 */
		public TagRecord getTag(int index)
		{
			if (index >= tags.length)
				return null;
			else
			{
				return tags[index];
			}
		}

	}

	/**
	 * Optional per-tag metadata filled by TagRecord in FlagSet bit order; a field stays null or 0
	 * when its flag is clear.
	 */
	private class TagExtra
	{
		public byte[] antenna;
		public byte rssi;
		public byte count;
		public byte[] tid;
		public byte[] timestamp;
		public byte[] phase;

		public TagExtra()
		{

		}

		public byte[] flags;
		public byte[] userData;
	}

	/**
	 * Result of parsing tag reports. Reply frames whose data begins with the framePrefix bytes
	 * record their opcode in tagId, which sets hasQuickRead or hasQuickStop in the stream parser;
	 * frames with the second four-byte marker set isSpecial; all others are decoded as tag
	 * records. Failures are stored in error and hasError rather than thrown.
	 */
	@SuppressWarnings("unused")
	public class TagResponse
	{
		TagRecord[] tags;
		FlagSet flags;
		Exception error;
		boolean hasError = false;
		boolean isSpecial = false;
		boolean hasTags = false;
		// quick read
		boolean hasQuickRead;
		boolean hasQuickStop;
		short tagId;

		/**
		 * null and empty both count as zero tags.
		 */
		public int getTagCount()
		{
			if ((tags == null) || (tags.length == 0))
				return 0;
			return this.tags.length;
		}

		public TagRecord getTag(int index)
		{
			if (tags == null)
				return null;
			if (index >= tags.length)
				return null;
			else
			{
				return tags[index];
			}
		}

		/**
		 * Decodes a single payload with framing already removed; its offsets match the data
		 * section of a stream frame.
		 */
		public TagResponse(byte[] data)
		{
			try
			{
				// These four bytes equal the start of framePrefix, so the payload is a command
				// reply and bytes 10-11, just past the ten-byte prefix, hold its opcode.
				if (data[0] == 0x4d && data[1] == 0x6f && data[2] == 0x64 && data[3] == 0x75)
				{
					tagId = (short) ((data[10] & 0xFF) << 8 | (data[11]));
					return;
				}
				else if (data[0] == 0x58 && data[1] == 0x54 && data[2] == 0x53 && data[3] == 0x4a)
				{
					isSpecial = true;
					return;
				}
				else
				{
					hasTags = true;
				}
				byte[] flagData = new byte[2];
				System.arraycopy(data, 0, flagData, 0, 2);
				flags = new FlagSet(flagData);
				// Exactly one tag per payload in this form.
				tags = new TagRecord[1];
				if (tags.length > 0)
				{
					int pos = 2;
					for (int n = 0; n < tags.length; n++)
					{
						short userDataSize = 0;
						if (flags.userDataFlag)
						{
							byte[] len = new byte[2];
							System.arraycopy(data, pos - 2 + flags.extraLength, len, 0, 2);
							userDataSize = reverseToShort(len);
						}
						// Same metadata sizing as TagFrame, but the PC/EPC/CRC length that follows
						// is a one-byte count of bytes instead of a bit count.
						int pcEpcLength = flags.getLength() + userDataSize / 8;

						byte[] pcEpc = new byte[pcEpcLength];
						System.arraycopy(data, pos, pcEpc, 0, pcEpcLength);
						pos += pcEpcLength;

						int pcEpcCrcDataLength = data[pos];
						pos += 1;
						byte[] pcEpcCrcData = new byte[pcEpcCrcDataLength];
						System.arraycopy(data, pos, pcEpcCrcData, 0, pcEpcCrcDataLength);
						pos += pcEpcCrcDataLength;
						tags[n] = new TagRecord(pcEpcCrcData, pcEpcCrcDataLength, pcEpc, flags);
					}
				}
			}
			catch (Exception ex)
			{
				// Any exception, including short input, leaves hasError set and keeps whatever
				// fields were filled before the failure.
				hasError = true;
				error = ex;
			}
		}

		/**
		 * Consumes as many complete frames as the shared ReadBuffer holds between readIndex and
		 * writeIndex. A frame is 0xFF, length, command, two status bytes, length data bytes and a
		 * two-byte CRC, so length + 7 bytes in all. Indexes are updated in place and an incomplete
		 * tail is moved to the buffer start, so the caller passes the same buffer again after
		 * appending more bytes.
		 */
		public TagResponse(RegionTable.ReadBuffer readbuffer)
		{
			String temp = " ";
			List<TagRecord> tagRecords = new ArrayList<TagRecord>();
			int startPos = readbuffer.readIndex;
			int pos = startPos;
			int tempPos = 0;
			int length = 0;
			Logger.log("readindex:" + readbuffer.readIndex + "  writeIndex:" + readbuffer.writeIndex);
			hasError = false;
			isSpecial = false;
			hasTags = false;
			try
			{
				for (; pos < readbuffer.writeIndex;)
				{

					String temp1 = "st pos:" + pos;
					byte opcode = readbuffer.data[pos];
					// If the current byte is not the 0xFF start marker, the buffer is scanned
					// forward to the next 0xFF and the bytes passed over are dropped.
					if ((byte) (opcode & 0xFF) != (byte) (0xFF))
					{
						tempPos = pos + 1;
						boolean foundsofpass = false;
						for (; tempPos < readbuffer.writeIndex; tempPos++)
						{
							if (readbuffer.data[tempPos] != (byte) 0xFF)
							{
								continue;
							}
							else
							{
								foundsofpass = true;
								readbuffer.readIndex = tempPos;
								Logger.log("FF is not first,pos is " + tempPos + " but at:" + tempPos);
								break;
							}

						}
						if (foundsofpass)
						{
							pos = tempPos;
						}
						else
						{
							// No start marker anywhere: in error-recovery mode the whole buffer is
							// discarded and the call returns, unless the buffer's error counter
							// has overflowed; otherwise the call fails.
							if (readbuffer.errorRecovery)
							{
								if (readbuffer.isErrorOverflow())
								{
									Logger.log("errdata too many 1++++++++++++");
								}
								else
								{
									readbuffer.writeIndex = 0;
									readbuffer.readIndex = 0;
									Logger.log("errdata pass no sof found");
									return;
								}
							}
							// The sum only tells an all-zero buffer apart, which gets its own
							// exception message.
							int xx = 0;
							for (int z = 0; z < readbuffer.writeIndex; z++)
							{
								xx += (readbuffer.data[z] & 0xFF);
							}
							temp1 = temp1 + "=" + BytesUtil.byteToHex(readbuffer.data[pos]);
							Logger.log(temp1 + " sofFound not");

							if (xx == 0)
							{
								throw new ReaderMessageException("blue set happend error，reboot");
							}
							throw new ReaderMessageException("No FF Found");
						}
					}

					pos += 1;

					boolean isLengthError = false;

					if (pos < readbuffer.writeIndex)
					{
						// frame checks are made from the length byte on
						startPos = pos;
						// startPos marks the length byte, the first byte the CRC covers; the 0xFF
						// marker is at startPos - 1.
						length = readbuffer.data[pos++] & 0xFF;
					}
					else
					{
						isLengthError = true;
					}

					// pos is now just past the length byte, so writeIndex - pos + 2 counts the
					// bytes from the marker to the end; fewer than length + 7 means the frame is
					// incomplete, e.g. length 20 needs 27 bytes from the marker.
					if (length + 7 > (readbuffer.writeIndex - pos + 2) || isLengthError)
					{

						// Waiting for the rest is allowed only until timeout milliseconds have
						// passed since startTime; after that the BusyException handler below
						// clears the buffer.
						if ((System.currentTimeMillis() - readbuffer.startTime) > readbuffer.timeout)
						{
							Logger.log("length not enough and time out");
							throw new BusyException("length not enough and time out");
						}
						// Tags parsed before the incomplete frame are still published.
						if (hasTags)
						{
							tags = new TagRecord[tagRecords.size()];
							tagRecords.toArray(tags);
							Logger.log("get tag:" + tags.length);
						}
						// keep the incomplete frame at the start of the buffer
						if (pos > 2)
						{
							// pos - 2 is the 0xFF marker, so the marker and everything after it
							// shift to index 0 and the indexes are rebased onto that partial
							// frame.
							System.arraycopy(readbuffer.data, pos - 2, readbuffer.data, 0, readbuffer.writeIndex - pos + 2);
							readbuffer.readIndex = 0;
							readbuffer.writeIndex = readbuffer.writeIndex - pos + 2;
							Logger.log("move rest bytes first rdx:" + readbuffer.readIndex + "  wdx:" + readbuffer.writeIndex + " "
									+ bytesToHexRange(readbuffer.data, 0, readbuffer.writeIndex));
						}
						return;
					}
					else
					{
						// get command
						int cmd = readbuffer.data[pos++] & 0xFF;

						boolean errRecvEx = false;
						// In error-recovery mode the CRC is checked before the frame is
						// interpreted, and a failing frame is skipped instead of aborting the
						// call.
						if (readbuffer.errorRecovery)
						{
							int i = startPos - 1;
							// Looks inside the frame span for an 0xFF with 0xAA two bytes later,
							// the head of another type-0xAA frame, leaving its position in i.
							for (i += 2; i < length + 7 + startPos; i++)
							{
								if ((readbuffer.data[i] & 0xFF) == 0xff)
								{
									if (i + 2 < length + 7 + startPos)
									{
										if ((readbuffer.data[i + 2] & 0xFF) == 0xaa)
										{
											errRecvEx = true;
											break;
										}
									}
								}
							}
							try
							{
								checkCrc(readbuffer, startPos, length);
							}
							catch (Exception e)
							{

								if (readbuffer.isErrorOverflow())
								{
									Logger.log("errdata too many 2++++++++++++++");
									throw e;
								}
								if (errRecvEx)
								{
									// Resume at the frame head found inside the failing frame.
									pos = i;
									Logger.log("pass the errdata1:"
											+ bytesToHexRange(readbuffer.data, startPos - 1, pos - startPos + 1) + " and go on");
								}
								else
								{
									// Otherwise pos moves forward length + 5 bytes from just after
									// the command byte, and the scan at the top of the loop
									// continues from there.
									length = length + 5;
									pos = pos + length;
									Logger.log("pass the errdata2:"
											+ bytesToHexRange(readbuffer.data, startPos - 1, pos - startPos + 1) + " and go on");
								}
								continue;
							}

						}

						// Status is the two bytes after the command byte.
						int status = readbuffer.readShort(pos);
						// Other frame types fail on any non-zero status here; for 0xAA frames a
						// high byte of 0x7F becomes ReaderAssertException and any other non-zero
						// status ReaderCodeException.
						if (cmd != FrameType.SLRMO_OP.getCode() && status != 0)
						{
							throw new ReaderCodeException(status);
						}
						if ((status & 0x7F00) == 0x7F00)
						{
							Logger.log("7FXX 7FXX pos:" + pos + "=" + String.format("%x", status));
							throw new ReaderAssertException(String.format("Reader assert 0x%x", status));
						}
						if (status != 0)
						{
							Logger.log("!TM_SUCCESS pos:" + pos + "=" + String.format("%x", status));
							throw new ReaderCodeException(status);
						}

						// The data begins at pos + 2; data starting with the framePrefix bytes is
						// a command reply whose opcode is at data offset 10-11.
						if (readbuffer.data[pos + 2] == 0x4D
								&& readbuffer.data[pos + 3] == 0x6f
								&& readbuffer.data[pos + 4] == 0x64
								&& readbuffer.data[pos + 5] == 0x75)
						{
							tagId = (short) ((readbuffer.data[pos + 6 + 6] & 0xFF) << 8 | (readbuffer.data[pos + 6 + 7]));
							// Steps 16 bytes past the status position; the 0xFF scan at the top of
							// the loop then searches on from there.
							pos += (17 - 1);
							if (!readbuffer.errorRecovery)
								checkCrc(readbuffer, startPos, length);
							// A QuicklyRead reply confirms the read started and a QuicklyStop
							// reply that it ended; other opcodes are passed over.
							if ((tagId & 0xFFFF) == Opcode.QuicklyRead.getCode())
							{
								hasQuickRead = true;
								continue;
							}
							if ((tagId & 0xFFFF) == Opcode.QuicklyStop.getCode())
							{
								hasQuickStop = true;
							}
							continue;
						}
						else
						{
							if (readbuffer.data[pos + 2] == 0x58
									&& readbuffer.data[pos + 3] == 0x54
									&& readbuffer.data[pos + 4] == 0x53
									&& readbuffer.data[pos + 5] == 0x4A)
							{
								// Frames whose data starts with the second marker only set
								// isSpecial and are stepped over by ten bytes.
								isSpecial = true;
								pos += (9 - 1);
								pos = pos + 2;
								if (!readbuffer.errorRecovery)
									checkCrc(readbuffer, startPos, length);
								continue;
							}
							else
							{
								byte[] flagData = new byte[2];

								// Tag frame: the first two data bytes are the FlagSet word,
								// followed by the metadata, a one-byte PC/EPC/CRC length and those
								// bytes, then the frame CRC.
								System.arraycopy(readbuffer.data, pos + 2, flagData, 0, 2);
								pos = pos + 4;
								flags = new FlagSet(flagData);

								short userDataSize = 0;
								if (flags.userDataFlag)
								{
									byte[] len = new byte[2];
									System.arraycopy(readbuffer.data, pos - 2 + flags.extraLength, len, 0, 2);
									userDataSize = reverseToShort(len);
								}
								int pcEpcLength = flags.getLength() + userDataSize / 8;

								byte[] pcEpc = new byte[pcEpcLength];
								System.arraycopy(readbuffer.data, pos, pcEpc, 0, pcEpcLength);
								pos += pcEpcLength;
								// Leaving the loop here keeps a tag cut off at writeIndex out of
								// tagRecords.
								if (pos >= readbuffer.writeIndex)
									break;
								int pcEpcCrcDataLength = readbuffer.data[pos++];
								byte[] pcEpcCrcData = new byte[pcEpcCrcDataLength];
								System.arraycopy(readbuffer.data, pos, pcEpcCrcData, 0, pcEpcCrcDataLength);
								pos += pcEpcCrcDataLength;

								TagRecord tt = new TagRecord(pcEpcCrcData, pcEpcCrcDataLength, pcEpc, flags);

								if (pos >= readbuffer.writeIndex)
									break;
								// Steps over the frame CRC; in recovery mode it was already
								// checked above.
								pos = pos + 2;// crc
								if (!readbuffer.errorRecovery)
									checkCrc(readbuffer, startPos, length);

								tagRecords.add(tt);
								hasTags = true;
								length = 0;
								continue;
							}
						}
					}
				}
				// When everything was consumed the buffer is reset to empty; otherwise readIndex
				// is left at the stop position.
				if (pos >= readbuffer.writeIndex)
				{
					readbuffer.readIndex = 0;
					readbuffer.writeIndex = 0;
				}
				else
				{
					// move read pointer;
					readbuffer.readIndex = pos;
					// move write pointer;
					readbuffer.writeIndex = (readbuffer.writeIndex - pos);
				}
				tags = new TagRecord[tagRecords.size()];
				tagRecords.toArray(tags);
				Logger.log("ok tag:" + tags.length);
			}
			catch (BusyException be)
			{
				// Busy failures are logged, and a "length not enough" message resets both indexes
				// so the stale partial frame is dropped; tags found before the failure are still
				// kept.
				Logger.log("A1-- " + be.getMessage());
				if (be.getMessage().contains("failed crc check"))
				{
					readbuffer.readIndex = pos;
				}
				if (be.getMessage().contains("length not enough"))
				{
					readbuffer.writeIndex = 0;
					readbuffer.readIndex = 0;
				}
				if (hasTags)
				{
					tags = new TagRecord[tagRecords.size()];
					tagRecords.toArray(tags);
				}
				Logger.logError("revd data:" + bytesToHexRange(readbuffer.data, 0, readbuffer.writeIndex));
				hasError = true;
				error = be;
				return;
			}
			catch (Exception ex)
			{
				// Other failures are logged with their stack trace and the received bytes, then
				// stored rather than thrown.
				StackTraceElement[] arrs = ex.getStackTrace();
				for (int x = 0; x < arrs.length; x++)
				{
					temp += arrs[x].toString() + "\r\n";
				}
				Logger.log("A2-- " + ex.getMessage() + temp);
				Logger.logError("revd data:"  + bytesToHexRange(readbuffer.data, 0, readbuffer.writeIndex));
				hasError = true;
				error = ex;
				return;
			}

		}

		/**
		 * Same CRC-16 as receiveFrame: length + 4 bytes from the length byte at startPos (length,
		 * command, two status bytes, data), compared big-endian with the two bytes that follow.
		 */
		private void checkCrc(RegionTable.ReadBuffer readBuffer, int startPos, int length) throws ReaderMessageException
		{
			short crc = crc16(readBuffer.data, startPos, length + 4);
			byte metaCrcBytes0 = (byte) (readBuffer.data[length + startPos + 4] & 0xFF);
			byte dataCrcByte0 = (byte) ((crc >> 8) & 0xFF);

			byte metaCrcBytes1 = (byte) (readBuffer.data[length + startPos + 5] & 0xFF);
			byte dataCrcByte1 = (byte) ((crc) & 0xFF);

			if (metaCrcBytes0 != dataCrcByte0 || metaCrcBytes1 != dataCrcByte1)
			{
				Logger.log("crc failed pos :" + startPos + " len:" + (length + 7) + " check data:" + bytesToHexRange(readBuffer.data, startPos
						- 1, length + 7));
				String format = "failed crc check.  Message crc 0x%X%X data crc 0x%X%X";
				throw new ReaderMessageException(String.format(format, readBuffer.data[startPos + length + 4], readBuffer.data[startPos
						+ length + 5], dataCrcByte0 & 0xFF, dataCrcByte1 & 0xFF));
			}
		}

	}

	public class TagRecord
	{
		public TagRecord(byte[] data, int length, byte[] pcEpcBytes, FlagSet flags) throws Exception
		{
			// length is the PC + EPC + CRC byte count, so the EPC is 4 bytes shorter: 16 gives a
			// 12-byte EPC at offset 2 and the CRC at 14-15.
			this.length = length - 4;
			pc = new byte[2];
			System.arraycopy(data, 0, pc, 0, 2);
			epc = new byte[this.length];
			System.arraycopy(data, 2, epc, 0, this.length);
			crc = new byte[2];
			System.arraycopy(data, this.length + 2, crc, 0, 2);
			// Metadata is packed in FlagSet bit order with no gaps, so each present field starts
			// after the sizes of the present fields before it; with antenna, RSSI and TID set, the
			// TID starts at byte 2.
			int pos = 0;
			if (flags.hasAntenna())
			{
				extra.antenna = new byte[1];
				System.arraycopy(pcEpcBytes, 0, extra.antenna, 0, 1);
				pos += 1;
			}
			if (flags.hasRssi())
			{
				extra.rssi = pcEpcBytes[pos];
				pos += 1;
			}
			if (flags.hasCount())
			{
				// Only the low four bits carry the count.
				extra.count = (byte) (pcEpcBytes[pos] & 0x0F);
				pos += 1;
			}
			if (flags.hasTid())
			{
				extra.tid = new byte[3];
				System.arraycopy(pcEpcBytes, pos, extra.tid, 0, 3);
				pos += 3;
			}
			if (flags.hasTimestamp())
			{
				extra.timestamp = new byte[4];
				System.arraycopy(pcEpcBytes, pos, extra.timestamp, 0, 4);
				pos += 4;
			}
			if (flags.hasPhase())
			{
				extra.phase = new byte[2];
				System.arraycopy(pcEpcBytes, pos, extra.phase, 0, 2);
				pos += 2;
			}
			if (flags.hasFlags())
			{
				extra.flags = new byte[1];
				extra.flags[0] = pcEpcBytes[pos];
				pos += 1;
			}
			if (flags.hasUserData())
			{
				byte[] len = new byte[2];
				System.arraycopy(pcEpcBytes, pos, len, 0, 2);
				// The user data length is given in bits, so 64 bits gives 8 bytes; a zero length
				// leaves userData null.
				int size = (int) reverseToShort(len) / 8;
				pos += 2;
				if (size > 0)
				{
					extra.userData = new byte[size];
					System.arraycopy(pcEpcBytes, pos, extra.userData, 0, extra.userData.length);
					pos += extra.userData.length;
				}
			}
		}

		public int getCount()
		{
			return extra.count;
		}

		public byte[] getCrc()
		{
			return crc;
		}

		/**
		 * Never returns null: absent user data yields an empty array.
		 */
		public byte[] getUserData()
		{
			if (extra.userData != null)
				return extra.userData;
			else
			{
				return new byte[0];
			}
		}

		int length;
		public byte[] epc;
		public byte[] pc;
		public byte[] crc;

		TagExtra extra = new TagExtra();

		public byte[] getEpc()
		{
			return epc;
		}

		/**
		 * The 3 TID bytes and 4 timestamp bytes are read big-endian, e.g. TID 01 02 03 gives
		 * 0x010203; an absent field gives 0.
		 */
		public int getTid()
		{
			return (extra.tid == null ? 0 : (int) reverseToInt(extra.tid));
		}

		public byte[] getPc()
		{
			return pc;
		}

		public int getRssi()
		{
			// RSSI is returned as a signed byte, or 0 when the flag was clear.
			return extra.rssi;
		}

		public int getAntenna()
		{
			return (extra.antenna == null ? 0 : extra.antenna[0]);
		}

		public int getTimestamp()
		{
			return (extra.timestamp == null ? 0 : (int) reverseToInt(extra.timestamp));
		}

	}

	/**
	 * Decodes the two-byte option word before tag metadata: bit n enables field n and adds its
	 * size to extraLength.
	 */
	private class FlagSet
	{
		boolean antennaFlag;
		boolean rssiFlag;
		boolean countFlag;
		boolean tidFlag;
		boolean timestampFlag;
		boolean phaseFlag;
		boolean flagsFlag;
		boolean userDataFlag;
		int bits;
		int extraLength;

		public FlagSet(byte[] data) throws Exception
		{
			// Big-endian word; parseFlags examines only bits 0-7.
			bits = reverseToShort(data);
			parseFlags();
		}

		private void parseFlags()
		{
			extraLength = 0;
			// Size per bit: 0 antenna 1, 1 RSSI 1, 2 count 1, 3 TID 3, 4 timestamp 4, 5 phase 2, 6
			// flags 1, 7 user-data length 2; bits 0x001F total 1 + 1 + 1 + 3 + 4 = 10.
			for (int n = 0; n < 8; n++)
			{
				int current = 0;
				current = ((1 << n)) & bits;
				switch (n)
				{
					case 0:
					{
						if (current > 0)
						{
							antennaFlag = true;
							extraLength += 1;
							;
						}
						else
							antennaFlag = false;
						break;
					}

					case 1:
					{
						if (current > 0)
						{
							rssiFlag = true;
							extraLength += 1;
							;
						}
						else
							rssiFlag = false;
						break;
					}

					case 2:
					{
						if (current > 0)
						{
							countFlag = true;
							extraLength += 1;
							;
						}
						else
							countFlag = false;
						break;
					}
					case 3:
					{
						if (current > 0)
						{
							tidFlag = true;
							extraLength += 3;
							;
						}
						else
							tidFlag = false;
						break;
					}

					case 4:
					{
						if (current > 0)
						{
							timestampFlag = true;
							extraLength += 4;
						}
						else
							timestampFlag = false;
						break;
					}
					case 5:
					{
						if (current > 0)
						{
							phaseFlag = true;
							extraLength += 2;
							;
						}
						else
							phaseFlag = false;
						break;
					}
					case 6:
					{
						if (current > 0)
						{
							flagsFlag = true;
							extraLength += 1;
						}
						else
							flagsFlag = false;
						break;
					}
					case 7:
					{
						if (current > 0)
						{
							userDataFlag = true;
							extraLength += 2;
						}
						else
							userDataFlag = false;
						break;
					}
				}
			}
		}

		public boolean hasCount()
		{
			return countFlag;
		}

		public boolean hasUserData()
		{
			return userDataFlag;
		}

		public boolean hasTid()
		{
			return tidFlag;
		}

		public int getLength()
		{
			return extraLength;
		}

		public boolean hasFlags()
		{
			return flagsFlag;
		}

		public boolean hasPhase()
		{
			return phaseFlag;
		}

		public boolean hasRssi()
		{
			return rssiFlag;
		}

		public boolean hasAntenna()
		{
			return antennaFlag;
		}

		public boolean hasTimestamp()
		{
			return timestampFlag;
		}

	}

	/**
	 * Folds one byte into the CRC register a bit at a time, most significant bit first: the
	 * register shifts left, the data bit enters at bit 0, and 0x1021 is XORed in when the bit
	 * shifted out of bit 15 was 1.
	 */
	private short crcStep(short value, byte data)
	{
		byte[] lofByte = new byte[8];
		boolean[] bits = new boolean[16];
		boolean bit15 = false;
		byte mask = (byte) 0x80;
		short lof = value;

		// The bits array is rebuilt for every bit; after the swaps below, bits[0] holds bit 15 of
		// lof, the only entry used.
		for (int i = 0; i < 8; i++)
		{
			lofByte[0] = (byte) ((0xFF00 & lof) >> 8);
			lofByte[1] = (byte) (lof & 0xFF);
			for (int j = 0; j < 8; j++)
			{
				if (((lofByte[0] >> j) & 0x1) == 1)
				{
					bits[j] = true;
				}
				else
				{
					bits[j] = false;
				}
			}
			for (int k = 8; k < 16; k++)
			{
				if (((lofByte[1] >> (k - 8)) & 0x1) == 1)
				{
					bits[k] = true;
				}
				else
				{
					bits[k] = false;
				}
			}

			boolean tempBoolean = false;
			for (int m = 0; m < 4; m++)
			{
				tempBoolean = bits[m];
				bits[m] = bits[7 - m];
				bits[7 - m] = tempBoolean;
			}

			for (int m = 8; m < 12; m++)
			{
				tempBoolean = bits[m];
				bits[m] = bits[23 - m];
				bits[23 - m] = tempBoolean;
			}

			bit15 = bits[0];
			lof <<= 1;

			// mask walks from 0x80 down to 0x01, taking data bits MSB first.
			byte dataAnd = (byte) (data & mask);
			if (dataAnd != 0)
			{
				lof++;
			}

			if (bit15)
			{
				lof = (short) (lof ^ 0x1021);
			}

			// & 0x7F clears the sign bits that shifting the negative 0x80 byte copies in, so 0x80
			// becomes 0x40 and not 0xC0.
			mask = (byte) (((mask >> 1) & 0x7F));

		}

		return lof;
	}

	/**
	 * Start marker written at frame index 0 by buildFrame.
	 */
	private byte frameHeader = (byte) 0xFF;
	private final byte frameTrailer = (byte) 0xBB;
	/**
	 * Holds the one parameter and value string for the pending read or write; readParam and
	 * writeParam clear it and add one entry before building chunks, so their calls must not
	 * overlap.
	 */
	private Map<ParamId, String> params = new HashMap<ParamId, String>();
	public ReaderTransport transport;
	private final int maxRetries = 10;
	int readSize = 64;
	int maxReadSize = 220;
	int blockSize = 128;
	private final byte frameOpcode = (byte) 0xAA;
	private final short commandOpcode = (short) 0xAA40;
	private final byte readFlag = 0;
	private final byte writeFlag = 1;
	private final int runToAppSign = 0xA5A55A5A;

	public ReaderProtocol(ReaderTransport transport)
	{

		this.transport = transport;
	}

	/**
	 * CRC for an outgoing frame: starting from 0xFFFF, it feeds the length byte, the frame-type
	 * byte and then the packet bytes, skipping the 0xFF marker and the two CRC slots. The loop
	 * runs arrays.length - 5 times, which is the packet length; with a zero length byte only the
	 * two header bytes are covered.
	 */
	private byte[] computeChecksum(byte[] arrays)
	{
		// -1 as a short is 0xFFFF, the same start value crc16 uses.
		short temp = -1;
		temp = crcStep(temp, arrays[1]);
		temp = crcStep(temp, arrays[2]);
		if (arrays[1] != 0)
			for (int x = 0; x < arrays.length - 5; x++)
			{
				temp = crcStep(temp, arrays[x + 3]);
			}
		byte[] crcByte = new byte[2];

		crcByte[0] = (byte) ((0xFF00 & temp) >> 8);
		crcByte[1] = (byte) (temp & 0xFF);
		return crcByte;
	}

	// table-driven CRC-16 (polynomial 0x1021) over number bytes from offset
	private static short crc16(byte[] data, int offset, int number)
	{
		int crcResult = 0xffff;
		for (int index = offset; index < offset + number; index++)
		{
			// Each byte is taken as two nibbles, high first: the register shifts left four, the
			// nibble enters at the bottom, and the table entry for the four bits shifted out is
			// XORed in, the same result as four crcStep iterations.
			crcResult = ((crcResult << 4 | ((data[index] >> 4) & 0x0f)) ^ crcTable[crcResult >> 12]) & 0xffff;
			crcResult = ((crcResult << 4 | ((data[index]) & 0x0f)) ^ crcTable[crcResult >> 12]) & 0xffff;
		}
		crcResult = crcResult & 0xffff;
		return (short) crcResult;
	}

	/**
	 * Fixed ten-byte prefix that starts every request payload; TagResponse recognises command
	 * replies by its first four bytes.
	 */
	private Byte[] framePrefix()
	{
		return new Byte[]
		{
			(byte) 'M', (byte) 'o', (byte) 'd', (byte) 'u', (byte) 'l', (byte) 'e', (byte) 't', (byte) 'e', (byte) 'c', (byte) 'h'
		};
	}

	/**
	 * Byte array with read and write positions for one reply frame, with big-endian readers;
	 * receiveFrame rejects frames longer than the array.
	 */
	static class ByteBuffer2
	{
		byte[] data;
		int writeIndex;
		int readIndex;

		int readShort(int readPox)
		{
			return (data[readPox] & 0xFF) << 8 | (data[readPox + 1] & 0xFF);
		}

		int readInt(int readPox)
		{
			return (data[readPox] & 0xFF) << 24 | (data[readPox + 1] & 0xFF) << 16 | (data[readPox + 2] & 0xFF) << 8 | (data[readPox + 3] & 0xFF);
		}

		ByteBuffer2()
		{
			this(256);
		}

		ByteBuffer2(int size)
		{
			data = new byte[size];
			// writeIndex starts at 2 and is overwritten by receiveFrame.
			writeIndex = 2;
		}
	}

	/**
	 * Reads one reply into buf: it waits for the 0xFF marker, completes the seven-byte head, reads
	 * the rest, checks CRC, type byte and status, and then points readIndex and writeIndex at the
	 * data. Synchronized so two replies are not read at once on this instance.
	 */
	private synchronized void receiveFrame(int timeout, ByteBuffer2 buf, int txOpcode) throws ReaderCodeException, ReaderMessageException, ReaderAssertException
	{

		long sofMil = 0L;
		long elapsedTime = 0L;
		sofMil = System.currentTimeMillis();
		boolean SFO = false;
		// Polls every 20 ms, reading seven bytes each time, until a marker is found or timeout
		// milliseconds pass.
		while (elapsedTime < timeout)
		{
			// Find start of first packet, which is indicated by 0xFF.
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
				Thread.currentThread().interrupt();
				throw new ReaderMessageException("Interrupted while waiting for a reply");
			}
			try
			{
				// Seven bytes cover the marker, length, type, two status bytes and two more bytes,
				// which are data or, for an empty data section, the CRC.
				transport.read(buf.data, 0, 1 + 6);
			}
			catch (TransportException e)
			{
				throw new ReaderMessageException(e.getErrorMessage());
			}

			Log.d("honRfid", "FirmwareLoad_5300 bytes_Hexstr dataA:" + String.format("%02x", (byte) (buf.data[0] & 0xff)));
			if ((byte) (buf.data[0] & 0xff) == (byte) 0XFF)
			{
				SFO = true;
				break;
			}
			else
			{

				// sof is not at the first,so copy forward;
				for (int i = 1; i < 7; i++)

				{
					Log.e("honRfid", "FirmwareLoad_5300 bytes_Hexstr data:" + String.format("%02x", buf.data[i]));
					// The marker arrived late: the bytes from it on shift to the front and i more
					// are read to make seven again, e.g. a marker at index 2 moves 5 bytes and
					// reads 2.
					if (buf.data[i] == (byte) 0xFF)
					{
						System.arraycopy(buf.data, i, buf.data, 0, 7 - i);
						// the i bytes that complete the 7-byte header; the data section is read below
						int iLen = i;
						if (7 - i + iLen > buf.data.length)
						{
							transport.clearInput();
							throw new ReaderMessageException("Frame length exceeds buffer size");
						}
						try
						{
							transport.read(buf.data, 7 - i, iLen);
							SFO = true;
							break;
						}
						catch (TransportException e)
						{
							throw new ReaderMessageException(e.getErrorMessage());
						}
					}
				}
				if (SFO)
					break;
			}
			elapsedTime = System.currentTimeMillis() - sofMil;
		}
		// Clears pending input so the next exchange starts fresh.
		if (!SFO)
		{
			transport.clearInput();
			throw new ReaderMessageException(String.format("No FF Found"));
		}
		// Full frame size: marker, length, type, status (2), data (length), CRC (2).
		int frameLen = 7 + (buf.data[1] & 0xFF);
		if (frameLen > buf.data.length)
		{
			transport.clearInput();
			throw new ReaderMessageException(String.format("Frame length %d exceeds buffer size %d", frameLen, buf.data.length));
		}
		// An empty data section is already complete after the seven-byte head.
		if ((buf.data[1] & 0xFF) != 0)
		{
			try
			{
				transport.read(buf.data, 7, (buf.data[1] & 0xFF));
			}
			catch (TransportException e)
			{
				throw new ReaderMessageException(e.getErrorMessage());
			}
		}

		// validate crc
		int dataSectionLen = (buf.data[1] & 0xFF);
		// The CRC covers length + 4 bytes from index 1 (length, type, both status bytes and the
		// data); the received CRC follows at length + 5 and length + 6.
		short crc = crc16(buf.data, 1, dataSectionLen + 4);
		byte metaCrcBytes0 = buf.data[dataSectionLen + 5];
		byte dataCrcByte0 = (byte) ((crc >> 8) & 0xFF);
		byte metaCrcBytes1 = buf.data[dataSectionLen + 6];
		byte dataCrcByte1 = (byte) ((crc) & 0xFF);
		if (metaCrcBytes0 != dataCrcByte0 || metaCrcBytes1 != dataCrcByte1)
		{

			String format = "Reader failed crc check.  Message crc %x %x data crc %x %x";
			throw new ReaderMessageException(String.format(format, buf.data[dataSectionLen + 5], buf.data[dataSectionLen + 6],
					dataCrcByte0 & 0xFF, dataCrcByte1 & 0xFF));
		}

		// The reply type must match the sent type byte; 0x2F is accepted as well.
		if ((buf.data[2]) != (byte) txOpcode && (buf.data[2]) != 0x2F)
		{
			String format = "Device was reset externally.  Response opcode (%02x) did not match command (%02x)";
			throw new ReaderMessageException(String.format(format, txOpcode, buf.data[2]));
		}
		// Check the response for an assert.
		int status = buf.readShort(3);
		// A status with high byte 0x7F carries assert details: a four-byte number at 5 and text
		// from index 9.
		if ((status & 0x7F00) == 0x7F00)
		{
			int file = buf.readInt(5);
			throw new ReaderAssertException(String.format("Reader assert 0x%x at %s:%d", status,
					new String(buf.data, 9, dataSectionLen - 4), file));
		}
		if (status != 0)
		{
			throw new ReaderCodeException(status);
		}

		// readIndex 5 is the first data byte and writeIndex the end of the data, excluding the
		// CRC.
		buf.writeIndex = 5 + (buf.data[1] & 0xff);
		buf.readIndex = 5;

	}

	/**
	 * Frame = 0xFF, packet length as one byte (so a packet must stay under 256 bytes), frame type,
	 * packet, CRC; a 16-byte one-address read packet gives a 21-byte frame.
	 */
	private byte[] buildFrame(int opcode, Byte[] packet)
	{
		byte[] sendBytes = new byte[packet.length + 5];
		sendBytes[0] = frameHeader;
		sendBytes[1] = (byte) packet.length;
		sendBytes[2] = (byte) opcode;
		for (int x = 0; x < packet.length; x++)
		{
			sendBytes[x + 3] = packet[x];
		}
		byte[] crcBytes = computeChecksum(sendBytes);
		sendBytes[sendBytes.length - 2] = crcBytes[0];
		sendBytes[sendBytes.length - 1] = crcBytes[1];
		return sendBytes;
	}

	/**
	 * Payload = framePrefix, big-endian opcode, params, an eight-bit sum of opcode and params
	 * (prefix excluded), and the 0xBB trailer.
	 */
	private Byte[] buildPacket(int opcode, Byte[] params)
	{
		List<Byte> list = new ArrayList<Byte>();
		List<Byte> sendBytes = new ArrayList<Byte>();
		list.add((byte) ((opcode & 0xFF00) >> 8));
		list.add((byte) (opcode & 0xFF));
		list.addAll(Arrays.asList(params));
		Byte[] tempArray = new Byte[list.size()];
		list.toArray(tempArray);
		// The sum is taken from the snapshot so it covers only opcode and params, not itself or
		// the trailer.
		list.add(sumChecksum(tempArray));
		list.add(frameTrailer);
		sendBytes.addAll(Arrays.asList(framePrefix()));
		sendBytes.addAll(list);
		Byte[] bytes = new Byte[sendBytes.size()];
		return sendBytes.toArray(bytes);
	}

	/**
	 * Big-endian int from four bytes at startIndex; throws a plain Exception when fewer than four
	 * remain.
	 */
	private int bytesToInt(byte[] arrays, int startIndex) throws Exception
	{
		if (arrays.length < startIndex + 4)
		{
			throw new Exception("BytesToInt");
		}
		int temp = 0;
		temp = (arrays[startIndex] & 0xFF) << 24 | (arrays[startIndex + 1] & 0xFF) << 16 | (arrays[startIndex + 2] & 0xFF) << 8
				| (arrays[startIndex + 3] & 0xFF);
		return temp;
	}

	/**
	 * Lists the two-byte addresses to read for the entry in params, expanding multi-slot
	 * parameters into count consecutive addresses, then cuts the list into chunks of at most 60
	 * bytes (30 addresses). FREQUENCY's 50 slots give 100 bytes: one chunk of 60 and one of 40.
	 */
	private List buildReadChunks()
	{
		List chunks = new ArrayList();
		List bts = new ArrayList();
		if (params.size() > 0)
		{
			Iterator it = params.entrySet().iterator();
			while (it.hasNext())
			{
				Entry kv = (Entry) it.next();
				ParamId paramId = (ParamId) kv.getKey();
				// Here the stored string is the slot count that readParam puts in as a decimal
				// number.
				int count = Integer.parseInt(params.get(paramId));
				switch (paramId)
				{
					case SELECT_FILTER_DATA:
					{
						for (int n = 0; n < count; n++)
						{
							bts.add((byte) (((ParamId.SELECT_FILTER_DATA.getCode() + n & 0xFF00) >> 8)));
							bts.add((byte) (ParamId.SELECT_FILTER_DATA.getCode() + n & 0xFF));
						}
						break;

					}
					case FREQUENCY:
					{
						for (int n = 0; n < count; n++)
						{
							bts.add((byte) (((ParamId.FREQUENCY.getCode() + n & 0xFF00) >> 8)));
							bts.add((byte) (ParamId.FREQUENCY.getCode() + n & 0xFF));
						}
						break;
					}
					case APP_SIGN:
					case HIGH_RSSI:
					case Q_VALUE:
					case READ_ADDRESS:
					case READ_BANK:
					case READ_LENGTH:
					case READ_MODE:
					case READ_PASSWORD:
					case REGION:
					case RFU:
					case RFU2:
					case SELECT_ADDRESS:
					case SELECT_LENGTH:
					case SELECT_OPTION:
					case TIMEOUT:
					case SESSION:
					case TARGET:
					case POWER:
					case SENDTIME:
					case WORK_MODE:
					case XBUPDA:
					{
						bts.add((byte) ((paramId.getCode() & 0xFF00) >> 8));
						bts.add((byte) (paramId.getCode() & 0xFF));
						break;
					}
					case BLUE_NAME:
					{
						for (int n = 0; n < count; n++)
						{
							bts.add((byte) (((ParamId.BLUE_NAME.getCode() + n & 0xFF00) >> 8)));
							bts.add((byte) (ParamId.BLUE_NAME.getCode() + n & 0xFF));
						}
						break;

					}
				}
			}
		}
		int mtu = bts.size();
		Byte[] btStaticArray = new Byte[mtu];
		bts.toArray(btStaticArray);
		// Full 60-byte chunks first, then one chunk for the remainder; an empty params map gives
		// no chunks.
		int x = mtu / 60;
		for (int n = 0; n < x; n++)
		{
			Byte[] chunk = new Byte[60];
			System.arraycopy(btStaticArray, n * (60), chunk, 0, chunk.length);
			chunks.add(chunk);
		}
		int rest = mtu % 60;
		if (rest != 0)
		{
			Byte[] chunk = new Byte[rest];
			System.arraycopy(btStaticArray, (mtu - rest), chunk, 0, chunk.length);
			chunks.add(chunk);
		}
		return chunks;
	}

	/**
	 * Encodes the entry in params as six-byte address/value entries, plus follow-on slot entries,
	 * and splits them into 60-byte chunks, ten entries per write frame. The string is read as hex
	 * for SELECT_FILTER_DATA, a comma- or space-separated list for FREQUENCY, characters for
	 * BLUE_NAME and a decimal integer otherwise; bad numbers throw NumberFormatException.
	 */
	private List buildWriteChunks() throws Exception
	{
		List chunks = new ArrayList();
		List<Byte> bts = new ArrayList();
		if (params.size() > 0)
		{
			Iterator it = params.entrySet().iterator();
			while (it.hasNext())
			{
				Entry kv = (Entry) it.next();
				ParamId paramId = (ParamId) kv.getKey();
				String strData = params.get(paramId);
				// The base address goes first for every parameter; multi-slot cases add their own
				// follow-on addresses.
				bts.add((byte) ((paramId.getCode() & 0xFF00) >> 8));
				bts.add((byte) (paramId.getCode() & 0xFF));
				switch (paramId)
				{
					case SELECT_FILTER_DATA:
					{
						// Pads with '0' to whole four-byte groups, so "ABCDEF" becomes "ABCDEF00".
						// The first group goes under the base address already written and each
						// later group under base + n.
						if (strData.length() % 8 != 0)
						{
							int len = 8 - (strData.length() % 8);
							for (int i = 0; i < len; i++)
								strData += "0";
						}
						byte[] temp = hexToBytes(strData);
						for (int n = 0; n < (temp.length / 4); n++)// 4 bytes
																	// per
																	// chunk
						{
							if (n != 0)
							{
								bts.add((byte) (((ParamId.SELECT_FILTER_DATA.getCode() + n & 0xFF00) >> 8)));
								bts.add((byte) (ParamId.SELECT_FILTER_DATA.getCode() + n & 0xFF));
							}
							bts.add(temp[n * 4]);
							bts.add(temp[n * 4 + 1]);
							bts.add(temp[n * 4 + 2]);
							bts.add(temp[n * 4 + 3]);
						}
						break;

					}
					case FREQUENCY:
					{
						// Comma-separated if any comma is present, otherwise space-separated.
						String ch = ",";
						if (!strData.contains(","))
							ch = " ";
						String[] fs = strData.split(ch);
						int temp = Integer.parseInt(fs[0]);
						byte[] tempIntBytes = intToBytes(temp);
						// The top byte of a used slot is replaced by 0xA5, which Response.getValue
						// uses to find filled slots, so frequencies must fit in 24 bits. The first
						// slot is always marked, even for 0.
						tempIntBytes[0] = (byte) 0xA5;
						for (int k = 0; k < tempIntBytes.length; k++)
							bts.add(tempIntBytes[k]);

						// Fills slots 1-49 so all 50 are always written (300 bytes, five chunks);
						// missing or zero entries stay all-zero and read back as unused.
						for (int n = 1; n < 50; n++)
						{
							bts.add((byte) (((ParamId.FREQUENCY.getCode() + n & 0xFF00) >> 8)));
							bts.add((byte) (ParamId.FREQUENCY.getCode() + n & 0xFF));
							if (n < fs.length)
								temp = Integer.parseInt(fs[n]);
							else
								temp = 0;
							tempIntBytes = intToBytes(temp);
							if (temp == 0)
							{
							}
							else
								tempIntBytes[0] = (byte) 0xA5;

							for (int k = 0; k < tempIntBytes.length; k++)
								bts.add(tempIntBytes[k]);
						}
						break;
					}
					case Q_VALUE:
					{
						int temp = Integer.parseInt(strData);
						// -1 is sent as 0; any other Q gets bit 16 set, so 4 becomes 0x00010004.
						if (temp == -1)
							temp = 0;
						else
							temp = temp | (1 << 16);
						byte[] tempBytes = intToBytes(temp);
						for (int k = 0; k < tempBytes.length; k++)
							bts.add(tempBytes[k]);
						;
						break;
					}
					case TARGET:
					{
						int temp = Integer.parseInt(strData);
						// 0 and 1 become 0x10000 and 0x10001, 2 and 3 become 0 and 1, and other
						// values are sent unchanged.
						switch (temp)
						{
							case 0:
							{
								temp = (1 << 16) | 0;
								break;
							}
							case 1:
							{
								temp = (1 << 16) | 1;
								break;
							}
							case 2:
							{
								temp = 0;
								break;
							}
							case 3:
							{
								temp = 1;
								break;
							}
						}

						byte[] tempBytes = intToBytes(temp);
						for (int k = 0; k < tempBytes.length; k++)
							bts.add(tempBytes[k]);
						;
						break;
					}
					case APP_SIGN:
					case HIGH_RSSI:
					case READ_ADDRESS:
					case READ_BANK:
					case READ_LENGTH:
					case READ_MODE:
					case READ_PASSWORD:
					case REGION:
					case RFU:
					case RFU2:
					case SELECT_ADDRESS:
					case SELECT_LENGTH:
					case SELECT_OPTION:
					case TIMEOUT:
					case SESSION:
					case POWER:
					case SENDTIME:
					case WORK_MODE:
					case XBUPDA:
					{
						int temp = Integer.parseInt(strData);
						byte[] tempBytes = intToBytes(temp);
						for (int k = 0; k < tempBytes.length; k++)
							bts.add(tempBytes[k]);
						break;
					}
					case BLUE_NAME:
					{
						// First value: the 0xA5A5 marker plus the full string length, taken before
						// truncation to 16 characters.
						int temp = 0xA5A50000 | strData.length();
						byte[] tempBytes = intToBytes(temp);
						for (int k = 0; k < tempBytes.length; k++)
							bts.add(tempBytes[k]);
						
						if (strData.length() > 16)
							strData = strData.substring(0, 16);
						
						// Pads to a multiple of four by repeating the string's own leading
						// characters: "ABCDEF" becomes "ABCDEFAB". Tripling covers one-character
						// strings, since "A" needs three more and "AAA" supplies them.
						if(strData.length()%4!=0)
						   strData+=(strData+strData+strData).substring(0, 4-strData.length()%4);
						
						for (int n = 0; n < strData.length() / 4; n++)// 4 bytes per chunk
						{
							
							// Name groups use base + 1 + n, so 16 characters go to 0x0501-0x0504.
							bts.add((byte) (((ParamId.BLUE_NAME.getCode() + n + 1 & 0xFF00) >> 8)));
							bts.add((byte) (ParamId.BLUE_NAME.getCode() + 1 + n & 0xFF));							
							
							for (int i = 0; i < 4; i++)
							{
								// The round trip through hex text leaves the low byte of each
								// character; higher bits of characters beyond 0xFF are dropped.
								bts.add((byte) (Integer.parseInt(Integer.toHexString(strData.charAt(n * 4 + i) & 0xFF), 16)));
							}
						}
						break;
					}
				}
			}
		}

		int mtu = bts.size();
		Byte[] btStaticArray = new Byte[mtu];
		bts.toArray(btStaticArray);
		int x = mtu / 60;
		for (int n = 0; n < x; n++)
		{
			Byte[] chunk = new Byte[60];
			System.arraycopy(btStaticArray, n * (60), chunk, 0, chunk.length);
			chunks.add(chunk);
		}
		int rest = mtu % 60;
		if (rest != 0)
		{
			Byte[] chunk = new Byte[rest];
			System.arraycopy(btStaticArray, (mtu - rest), chunk, 0, chunk.length);
			chunks.add(chunk);
		}
		return chunks;
	}

	/**
	 * Adding the signed byte values and keeping the low eight bits matches an unsigned sum mod
	 * 256: 0xAA + 0x40 gives 0xEA.
	 */
	private Byte sumChecksum(Byte[] packet)
	{
		int crc = 0;
		for (int x = 0; x < packet.length; x++)
		{
			crc += packet[x];
		}
		return (byte) (crc & 0xff);
	}

	/**
	 * Big-endian, most significant byte first.
	 */
	private byte[] intToBytes(int v)
	{
		int bytesSize = 4;
		int byteShift = 8;
		byte[] bytes = new byte[bytesSize];
		bytes[0] = (byte) ((v >> (byteShift * 3)) & 0xFF);
		bytes[1] = (byte) ((v >> (byteShift * 2)) & 0xFF);
		bytes[2] = (byte) ((v >> (byteShift * 1)) & 0xFF);
		bytes[3] = (byte) ((v >> (byteShift * 0)) & 0xFF);
		return bytes;
	}

	/**
	 * One request/reply exchange: writes the frame, waits up to 3000 ms for a reply whose type
	 * byte matches frame[2], and parses it. Status failures surface as exceptions from
	 * receiveFrame before the Response is built.
	 */
	private Response sendAndReceive(byte[] frame) throws TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		Response response = new Response();
		transport.write(frame, 0, frame.length);
		ByteBuffer2 responseBuffer = new ByteBuffer2();
		receiveFrame(3000, responseBuffer, frame[2] & 0xFF);
		response.parseFrame(responseBuffer.data);
		return response;
	}

	/**
	 * Big-endian despite the name: {01, 02, 03} gives 0x010203. Lengths outside 1-4 throw an
	 * Exception through sneakyThrow, so it escapes without a throws clause.
	 */
	private int reverseToInt(byte[] bytes)
	{
		try
		{
			if (bytes.length > 4 || bytes.length < 1)
				throw new Exception("ReverseToInt");
			int result = 0;
			for (int i = 0; i < bytes.length; i++)
			{
				result |= ((bytes[i] & 0xFF) << (((bytes.length - 1) - i) * 8));
			}
			return result;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Two bytes big-endian as a signed short; any other length throws.
	 */
	private short reverseToShort(byte[] bytes) throws Exception
	{
		if (bytes.length != 2)
			throw new Exception("ReverseToShort");
		int result = (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
		return (short) result;
	}

	/**
	 * Sends command 0x97, the 0x01 byte setters send (getters send 0x00), then 0x5A when
	 * transientRegin is set or the RegionTable code for the region; regions not listed fall back
	 * to the NA code.
	 */
	public void setRegion(Region region, boolean transientRegin) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.REGION.getCode());
		list.add((byte) 0x01);
		if (transientRegin)
			list.add((byte) 0x5a);
		else if (region == Region.NA)
			list.add((byte) RegionTable.regionCodes.get(RegionKeys.RegionCode.NA).intValue());
		else if (region == Region.China)
			list.add((byte) RegionTable.regionCodes.get(RegionKeys.RegionCode.PRC).intValue());
		else if (region == Region.Europe3)
			list.add((byte) RegionTable.regionCodes.get(RegionKeys.RegionCode.EU3).intValue());
		else if (region == Region.China2)
			list.add((byte) RegionTable.regionCodes.get(RegionKeys.RegionCode.PRC2).intValue());
		else if (region == Region.Korea)
			list.add((byte) RegionTable.regionCodes.get(RegionKeys.RegionCode.KR).intValue());
		else if (region == Region.IN)
			list.add((byte) RegionTable.regionCodes.get(RegionKeys.RegionCode.IN).intValue());
		else
			list.add((byte) RegionTable.regionCodes.get(RegionKeys.RegionCode.NA).intValue());
		// Every command method wraps its bytes in an 0xAA40 packet inside a type-0xAA frame.
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1j");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		return;
	}

	/**
	 * Sends command 0xAA with the setters' 0x01 byte.
	 */
	public void reset() throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.RESET.getCode());
		list.add((byte) 0x01);
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1a");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		return;
	}

	/**
	 * Two upper-case hex digits per byte: {0x0A, 0xFF} gives "0AFF".
	 */
	public final String bytesToHex(byte[] b)
	{
		StringBuffer buf = new StringBuffer(b.length);
		for (int j = 0; j < b.length; j++)
		{
			String a = Integer.toHexString(b[j] & 0xFF);
			if (a.length() < 2)
			{
				buf.append(0);
			}
			buf.append(a.toUpperCase());
		}
		return buf.toString();
	}

	/**
	 * Hex for b[start] through b[start + length - 1]; only a length larger than the whole array
	 * returns "", so start + length must still be in range.
	 */
	public final String bytesToHexRange(byte[] b, int start, int length)
	{
		if (length > b.length)
			return "";
		StringBuffer buf = new StringBuffer(length);
		for (int j = start; j < start + length; j++)
		{
			String a = Integer.toHexString(b[j] & 0xFF);
			if (a.length() < 2)
			{
				buf.append(0);
			}
			buf.append(a.toUpperCase());
		}
		return buf.toString();
	}

	/**
	 * Sends a fixed query frame and decodes the third byte of the reply data: 0x10-0x15 map to
	 * profiles 0-5 (0x13 gives 3), while 0x02 or any other value yields -1.
	 */
	public int getProfile() throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		byte[] getRegionPayload =
		{
			(byte) 0xff, 0x02, 0x6b, 0x05, 0x02, 0x3a, 0x6d
		};
		Response response = sendAndReceive(getRegionPayload);

		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		byte profile = (byte) response.getData()[2];
		if (profile == 0x02)
		{
			return -1;
		}
		else if ((profile >= 0x10) && (profile <= 0x15))
		{
			return profile & 0x0F;
		}
		Log.e("honRfid", "Invalid profile id.");
		return -1;
	}

	/**
	 * Two hex digits per byte in either case; an odd trailing digit is ignored and any bad pair
	 * throws "Data Format error".
	 */
	public final byte[] hexToBytes(String hex) throws Exception
	{
		byte[] bts = new byte[hex.length() / 2];
		for (int i = 0; i < bts.length; i++)
		{
			try
			{
				bts[i] = (byte) (0xFF & Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
			}
			catch (Exception ex)
			{
				throw new Exception("Data Format error");
			}
		}
		return bts;
	}

	/**
	 * profileId 0-5 picks one of six fixed frames, which differ only in the sixth and last bytes,
	 * each one higher per step; 6 or more sends nothing and returns normally.
	 */
	public void setProfile(int profileId) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		byte[][] profileBytes = new byte[][]
		{
			new byte[]
			{
				(byte) 0xff, 0x3, (byte) 0x9b, 5, 2, 16, (byte) 0xde, (byte) 0xf8
			},
			new byte[]
			{
				(byte) 0xff, 0x3, (byte) 0x9b, 5, 2, 17, (byte) 0xde, (byte) 0xf9
			},
			new byte[]
			{
				(byte) 0xff, 0x3, (byte) 0x9b, 5, 2, 18, (byte) 0xde, (byte) 0xfa
			},
			new byte[]
			{
				(byte) 0xff, 0x3, (byte) 0x9b, 5, 2, 19, (byte) 0xde, (byte) 0xfb
			},
			new byte[]
			{
				(byte) 0xff, 0x3, (byte) 0x9b, 5, 2, 20, (byte) 0xde, (byte) 0xfc
			},
			new byte[]
			{
				(byte) 0xff, 0x3, (byte) 0x9b, 5, 2, 21, (byte) 0xde, (byte) 0xfd
			},
		};
		if (profileId < 6)
		{
			Response response = sendAndReceive(profileBytes[profileId]);
			if (response.getStatus() != 0)
			{
				throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
			}
		}
	}

	// set while a quick read started by startRead has not been stopped
	boolean executing;

	// Sends the quick read command without waiting for a response.
	public void startRead(short startAddress, byte mask, short wordCount, List filter, List transmitConfig, List receiveConfig) throws BusyException
	{
		// Refuses to start while a quick read is still marked executing; stopRead clears the flag.
		if (executing)
			throw new BusyException("MT_OP_EXECING");
		List list = new ArrayList();
		// Payload: start address and word count big-endian around the mask byte, then the bytes of
		// the three lists as given.
		list.add((byte) ((startAddress & 0xFF00) >> 8));
		list.add((byte) (startAddress & 0xFF));
		list.add(mask);
		list.add((byte) ((wordCount & 0xFF00) >> 8));
		list.add((byte) (wordCount & 0xFF));
		list.addAll(filter);
		list.addAll(transmitConfig);
		list.addAll(receiveConfig);
		Byte[] bytes = new Byte[list.size()];
		list.toArray(bytes);
		Byte[] packet = buildPacket(Opcode.QuicklyRead.getCode(), bytes);
		byte[] frame = buildFrame(FrameType.SLRMO_OP.getCode(), packet);
		try
		{
			// Only writes the frame; no reply is read here.
			transport.write(frame, 0, frame.length);
		}
		catch (TransportException e)
		{
			throw new BusyException(e.getErrorMessage());
		}
		// Set only after a successful write, so a failed write leaves startRead free to try again.
		executing = true;
	}

	public void stopRead(boolean noResponse) throws BusyException
	{
		// The stop packet has no parameters.
		Byte[] packet = buildPacket(Opcode.QuicklyStop.getCode(), new Byte[0]);
		byte[] frame = buildFrame(FrameType.SLRMO_OP.getCode(), packet);
		try
		{
			Response response = null;
			// With noResponse the frame is only written; otherwise sendAndReceive waits for the
			// reply and a non-zero status becomes a BusyException.
			if (noResponse) transport.write(frame, 0, frame.length);
			if (!noResponse)
			{
				response = new Response();
				response = sendAndReceive(frame);
			}
			if ((!noResponse) && (response != null) && (response.getStatus() != 0))
			{
				throw new BusyException(String.format("ErrorCode:%x(16) %d(10)", response.errorCode, response.errorCode));
			}
		}
		catch (TransportException e)
		{
			throw new BusyException(e.getErrorMessage());
		}
		finally
		{
			// Cleared whether or not the stop succeeded, so startRead can run again.
			executing = false;
		}
	}

	/**
	 * Decodes a command reply: data has the ten-byte prefix and opcode, the command byte at 12,
	 * one more byte at 13 and the result from 14. Several branches report 0x5A at 14 as-is, the
	 * byte setters send for their transient form; unknown commands and unmatched layouts return
	 * null.
	 */
	protected Object parseResponse(byte[] data)
	{
		Command command = Command.fromCode(data[12] & 0xFF);

		switch (command)
		{
			case ANTNPOWER:
			{
				short[] tmp;
				// Layout is chosen by payload size after offset 14: a 0x5A marker gives {0x5A, 0,
				// 0, 0}; 24-59 bytes give one header byte and seven-byte groups (port, read,
				// write, check) in 17 shorts; 60-99 and 116 or more bytes give four header bytes
				// and groups in 36 or 68 shorts; any other size one port's four values from index
				// 17.
				if (data[14] == 0x5A)
				{
					tmp = new short[]
					{
						0x5A, 0, 0, 0
					};
				}
				else if (((data.length - 14) >= 24) && ((data.length - 14) < 60))
				{
					tmp = new short[17];

					tmp[0] = data[14];
					int idx = 15, i = 1;
					do
					{
						tmp[i++] = (short) data[idx++];
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
						// After the third group, the power values of groups two and three (entries
						// 6-8 and 10-12) swap while their port bytes stay, matching the order
						// setAntennaPower uses for four-element arrays, element 1 to port 3 and
						// element 2 to port 2.
						if (i == 13)
						{
							short t;
							t = tmp[6];
							tmp[6] = tmp[10];
							tmp[10] = t;
							t = tmp[7];
							tmp[7] = tmp[11];
							tmp[11] = t;
							t = tmp[8];
							tmp[8] = tmp[12];
							tmp[12] = t;
						}
					}
					while (idx < data.length);

				}
				else if (((data.length - 14) >= 60) && ((data.length - 14) < 100))
				{
					tmp = new short[36];

					tmp[0] = data[14];
					tmp[1] = data[15];
					tmp[2] = data[16];
					tmp[3] = data[17];
					int idx = 18, i = 4;
					do
					{
						tmp[i++] = (short) data[idx++];
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
					}
					while (idx < data.length);
				}
				else if ((data.length - 14) >= 116)
				{
					tmp = new short[68];

					tmp[0] = data[14];
					tmp[1] = data[15];
					tmp[2] = data[16];
					tmp[3] = data[17];
					int idx = 18, i = 4;
					do
					{
						tmp[i++] = (short) data[idx++];
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
						tmp[i++] = (short) ((data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF));
					}
					while (idx < data.length);
				}
				else
				{
					tmp = new short[4];

					tmp[0] = data[17];
					tmp[1] = (short) ((data[18] & 0xFF) << 8 | (data[19] & 0xFF));
					tmp[2] = (short) ((data[20] & 0xFF) << 8 | (data[21] & 0xFF));
					tmp[3] = (short) ((data[22] & 0xFF) << 8 | (data[23] & 0xFF));
				}
				return tmp;
			}
			case FRENQENCY:
			{
				// 0x5A is returned as-is, 1 means a single channel follows in bytes 15-18, and
				// anything else is read as a list of four-byte frequencies from 14.
				if (data[14] == 0x5A)
				{
					return 0x5A;
				}
				else if (data[14] == 1)
				{
					return (data[15] & 0xFF) << 24 | (data[16] & 0xFF) << 16 | (data[17] & 0xFF) << 8 | (data[18] & 0xFF);
				}
				else
				{
					List<Integer> frequencyList = new ArrayList<Integer>();

					for (int i = 14; i < data.length; i += 4)
						frequencyList.add((data[i] & 0xFF) << 24 | (data[i + 1] & 0xFF) << 16 | (data[i + 2] & 0xFF) << 8 | (data[i + 3] & 0xFF));

					int[] frequencyArray = new int[frequencyList.size()];

					for (int i = 0; i < frequencyArray.length; ++i)
						frequencyArray[i] = frequencyList.get(i);

					return frequencyArray;
				}
			}
			case REGION:
				Region region = Region.NA;
				// 0x5A reads as NA, 0x05 as Unknown and any unlisted byte as OPEN.
				switch (data[14])
				{
					case 0x01:
						return Region.NA;
					case 0x03:
						return Region.Korea;
					case 0x04:
						return Region.IN;
					case 0x06:
						return Region.China;
					case 0x08:
						return Region.Europe3;
					case 0x0a:
						return Region.China2;
					case 0x5A:
						return Region.NA;
					case 0x05:
						return Region.Unknown;
					default:
						return Region.OPEN;
				}
			case BAUDRATE:
				return (data[14] & 0xFF) << 24 | (data[15] & 0xFF) << 16 | (data[16] & 0xFF) << 8 | (data[17] & 0xFF);
			case RUNTOAPP:
			{
				int result = (data[14] & 0xFF) << 24 | (data[15] & 0xFF) << 16 | (data[16] & 0xFF) << 8 | (data[17] & 0xFF);

				// True only for 0xA5A55A5A, the same value as runToAppSign.
				if (result == 0xA5A55A5A)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			case PROTOCOL:
			{
				if (data[14] == 0x5A)
				{
					return 0x5A;
				}
				else if (data[14] == 0x05)
				{
					// Decodes the value after the index byte data[15]. Target reads two flag
					// bytes, with (non-zero, 0) giving 0, (non-zero, other) 1, (0, 0) 2 and (0,
					// other) 3, as setProtocolParam encodes them. Q with a zero enable byte gives
					// -1.
					switch (Gen2Param.fromCode(data[15]))
					{
						case Gen2_Session:
							return (int) data[16];
						case Gen2_Target:
							if (data[16] == 0x00)
							{
								if (data[17] == 0x00)
									return 0x2;
								else
									return 0x3;
							}
							else
							{
								if (data[17] == 0x00)
									return 0x0;
								else
									return 0x1;
							}
						case Gen2_M:
							return data[16] & 0xFF;
						case Gen2_Q:
						{
							if (data[16] == 0)
								return -1;
							return data[17] & 0xFF;
						}
					}
				}
				// Any other first byte leaves the switch and yields null.
				break;
			}
			case READERCONFIG:
			{
				if ((data[14] & 0xFF) == 0x5A)
				{
					return 0x5A;
				}
				else if (data[14] == 0x01)
				{
					// Returns the setting value at 16 as a signed byte; other first bytes fall out
					// of the switch and yield null.
					int value = data[16];
					return value;
				}
			}
		}

		return null;
	}

	/**
	 * Queries with the 0x00 read byte; the array shape depends on payload size as decoded in
	 * parseResponse.
	 */
	public short[] getAntennaPower() throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.ANTNPOWER.getCode());
		list.add((byte) 0x00);
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 16");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		return (short[]) parseResponse(response.getData());
	}

	public int[] getFrequencies() throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.FRENQENCY.getCode());
		list.add((byte) 0x00);
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1h");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		Object result = parseResponse(response.getData());
		// An Integer here is the 0x5A marker or a single channel, reported as an empty list.
		if (result instanceof Integer)
		{
			return new int[0];
		}
		return (int[]) result;
	}

	public int getChannel() throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.FRENQENCY.getCode());
		list.add((byte) 0x00);
		// The extra 0x01 asks for the single current channel; 0x5A in the reply becomes -1.
		list.add((byte) 0x01);
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1f");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		int result = (Integer) parseResponse(response.getData());
		return result == 0x5A ? -1 : result;
	}

	public Object getProtocolParam(Gen2Param param) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.PROTOCOL.getCode());
		list.add((byte) 0x00);
		list.add((byte) 0x05);
		list.add((byte) param.getCode());
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1b");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		Integer result = (Integer) parseResponse(response.getData());
		return result == 0x5A ? 0x5A : result;
	}

	public int getReaderConfig(ReaderSetting config) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.READERCONFIG.getCode());
		list.add((byte) 0x00);
		list.add((byte) 0x01);
		list.add((byte) config.getCode());
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1d");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		int result = (Integer) parseResponse(response.getData());
		return result == 0x5A ? 0x5A : result;
	}

	public Object getRegion() throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.REGION.getCode());
		list.add((byte) 0x00);
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1k");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
		return parseResponse(response.getData());
	}

	/**
	 * Reads one parameter over one or more OEM_READ frames and merges the replies into one
	 * Response for getValue. Slot counts are 50 frequency slots, 8 filter groups, 5 name records
	 * (length plus four groups) and 1 otherwise.
	 */
	public Response readParam(ParamId param) throws TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{

		params.clear();
		if (param == ParamId.FREQUENCY)
		{
			params.put(param, "50");
		}
		else if (param == ParamId.SELECT_FILTER_DATA)
		{
			params.put(param, "8");
		}
		else if (param == ParamId.BLUE_NAME)
		{
			params.put(param, "5");
		}
		else
		{
			params.put(param, "1");
		}
		Response response = new Response();
		;
		Response response1 = new Response();
		List frames = buildReadChunks();
		for (int n = 0; n < frames.size(); n++)
		{
			Byte[] packet = buildPacket(Opcode.OEM_READ.getCode(), (Byte[]) frames.get(n));
			byte[] frame = buildFrame(FrameType.SLRMO_OP.getCode(), packet);
			response1 = sendAndReceive(frame);
			// The first reply is kept whole; later replies drop their first 12 bytes (prefix and
			// opcode) before being appended, so all entries follow one header.
			if (n == 0)
			{
				response = response1;
			}
			else
			{
				byte[] data = response1.getData();
				response.appendData(Arrays.copyOfRange(data, Math.min(12, data.length), data.length));
			}
			// A failing chunk ends the loop and its own reply is returned, so callers check
			// getStatus before getValue.
			if (response1.getStatus() != 0)
			{
				return response1;
			}
		}
		return response;
	}

	/**
	 * Returns false at the first chunk whose status is non-zero; chunks sent before it stay
	 * applied.
	 */
	public boolean writeParam(ParamId param, String strValue) throws Exception
	{

		params.clear();
		params.put(param, strValue);
		List frames = buildWriteChunks();

		for (int n = 0; n < frames.size(); n++)
		{
			Byte[] packet = buildPacket(Opcode.OEM_WRITE.getCode(), (Byte[]) frames.get(n));
			byte[] frame = buildFrame(FrameType.SLRMO_OP.getCode(), packet);
			Response response = new Response();
			response = sendAndReceive(frame);
			if (response.getStatus() != 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Payload: command, 0x01, a length byte filled in afterwards, the command again, 4, then seven
	 * bytes per element: port number and the read, write and check values as shorts via BytesUtil.
	 * write and check need at least read.length elements.
	 */
	public void setAntennaPower(short[] read, short[] write, short[] check, boolean transientPower) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.ANTNPOWER.getCode());
		list.add((byte) 0x01);
		if (transientPower)
			list.add((byte) 0x5a);
		else
		{
			list.add((byte) 0);
			list.add((byte) 0x91);
			list.add((byte) 4);
			for (int m = 0; m < read.length; m++)
			{
				// For exactly four elements ports go out in the order 1, 3, 2, 4; otherwise
				// element m uses port m + 1.
				if (m == 1 && read.length == 4)
					list.add((byte) (m + 2));
				else if (m == 2 && read.length == 4)
					list.add((byte) (m));
				else
					list.add((byte) (m + 1));
				byte[] bytes = BytesUtil.shortToBytes((short) read[m]);
				for (int k = 0; k < bytes.length; k++)
					list.add(bytes[k]);
				bytes = BytesUtil.shortToBytes((short) write[m]);
				for (int k = 0; k < bytes.length; k++)
					list.add(bytes[k]);
				bytes = BytesUtil.shortToBytes((short) check[m]);
				for (int k = 0; k < bytes.length; k++)
					list.add(bytes[k]);
			}
			// Overwrites the placeholder at index 2: four elements give 5 + 28 = 33 bytes and a
			// length of 29.
			int length = list.size() - 4;
			list.set(2, (byte) length);
		}
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 5");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
	}

	public void setFrequencies(int[] data, boolean transientFrequency) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.FRENQENCY.getCode());
		list.add((byte) 0x01);
		if (transientFrequency)
			list.add((byte) 0x5a);
		else
		{
			// The byte count of the list (4 per frequency, as one byte), the command byte again,
			// then each frequency as four bytes via BytesUtil.
			list.add((byte) (data.length * 4));
			list.add((byte) 0x95);
			for (int m = 0; m < data.length; m++)
			{
				byte[] bytes = BytesUtil.intToBytes((int) data[m]);
				for (int k = 0; k < bytes.length; k++)
					list.add(bytes[k]);
			}
		}
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1i");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
	}

	public void setChannel(int data, boolean transientChannel) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.FRENQENCY.getCode());
		list.add((byte) 0x01);
		if (transientChannel)
			list.add((byte) 0x5a);
		else
		{
			// Fixed layout: 5, the command byte, 0x01 for the single-channel form that
			// parseResponse decodes, and the four-byte channel.
			list.add((byte) 5);
			list.add((byte) 0x95);
			list.add((byte) 0x01);
			byte[] bytes = BytesUtil.intToBytes((int) data);
			for (int k = 0; k < bytes.length; k++)
				list.add(bytes[k]);
		}
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1g");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
	}

	public void setProtocolParam(Gen2Param param, int data, boolean transientProtectParam) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.PROTOCOL.getCode());
		list.add((byte) 0x01);
		if (transientProtectParam)
			list.add((byte) 0x5a);
		else
		{
			// Length 5 and the Gen2 index precede the value. Session and M send one byte, target
			// two flag bytes (0 gives 1,0; 1 gives 1,1; 2 gives 0,0; others 0,1), and Q sends 0x00
			// for -1 or 0x01 followed by the value.
			list.add((byte) 5);
			list.add((byte) param.getCode());
			switch (param)
			{
				case Gen2_Session:
				case Gen2_M:
				{
					list.add((byte) data);
					break;
				}
				case Gen2_Target:
				{
					if (data == 0 || data == 1)
					{
						list.add((byte) 0x1);
						list.add((byte) data);
					}
					else
					{
						list.add((byte) 0x0);
						if (data == 0x2)
							list.add((byte) 0x0);
						else
							list.add((byte) 0x1);
					}
					break;
				}
				case Gen2_Q:
				{
					if (data == -1)
					{
						list.add((byte) 0x0);
					}
					else
					{
						list.add((byte) 0x1);
						list.add((byte) data);
					}
					break;
				}
			}
		}
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1c");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
	}

	public void setReaderConfig(ReaderSetting config, int data, boolean transient_) throws ParamException, TransportException, ReaderCodeException, ReaderMessageException, ReaderAssertException
	{
		List<Byte> list = new ArrayList<Byte>();
		list.add((byte) Command.READERCONFIG.getCode());
		list.add((byte) 0x01);
		if (transient_)
			list.add((byte) 0x5a);
		else
		{
			// 0x01, the setting index and the value cut to its low byte.
			list.add((byte) 0x01);
			list.add((byte) config.getCode());
			list.add((byte) data);
		}
		byte[] frame = buildFrame(0xAA, buildPacket(0xAA40, list.toArray(new Byte[list.size()])));
		Response response = sendAndReceive(frame);
		com.honeywell.rfidservice.utils.Log.e("honRfid","receiveMessage rdcr=OptoBth(dad) 1e");
		if (response.getStatus() != 0)
		{
			throw new ParamException(ErrorCode.OPFAILED_EORROR, response.errorCode);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so any Throwable is rethrown unchanged while the compiler
		// treats it as unchecked; the RuntimeException return type lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}
}
