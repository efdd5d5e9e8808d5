/*
 * Pairs a mask with a value, both cut to the low ten bits, so one object says which bits a setting
 * touches and what they should hold. The named constants cover two-bit fields under masks 768,
 * 192, 48, 12 and 3, plus the one-bit mask 32. The varargs constructor merges several of them into
 * one.
 */
package pelbero.reader;

public class BitMask extends MaskBase {
	public final static BitMask MASK_768_512 = new BitMask(768, 512);
	public final static BitMask MASK_768_768 = new BitMask(768, 768);
	public final static BitMask MASK_768_0 = new BitMask(768, 0);
	public final static BitMask MASK_768_256 = new BitMask(768, 256);
	public final static BitMask MASK_192_128 = new BitMask(192, 128);
	public final static BitMask MASK_192_192 = new BitMask(192, 192);
	public final static BitMask MASK_192_0 = new BitMask(192, 0);
	public final static BitMask MASK_192_64 = new BitMask(192, 64);
	public final static BitMask MASK_32_32 = new BitMask(32, 32);
	public final static BitMask MASK_32_0 = new BitMask(32, 0);
	public final static BitMask MASK_48_48 = new BitMask(48, 48);
	public final static BitMask MASK_48_16 = new BitMask(48, 16);
	public final static BitMask MASK_12_12 = new BitMask(12, 12);
	public final static BitMask MASK_12_0 =  new BitMask(12, 0);
	public final static BitMask MASK_12_8 =  new BitMask(12, 8);
	public final static BitMask MASK_12_4 =  new BitMask(12, 4);
	public final static BitMask MASK_3_3 =     new BitMask(3, 3);
	public final static BitMask MASK_3_2 =     new BitMask(3, 2);
	public final static BitMask MASK_3_1 =     new BitMask(3, 1);
	public final static BitMask MASK_3_0 =    new BitMask(3, 0);

	final short mask;
	final short value;

	public BitMask(int mask, int value) {
		this.mask = (short) (mask & 0x3ff);
		this.value = (short) (value & 0x3ff);
	}

	public BitMask(BitMask... all) {
		short mask = 0, value = 0;
		for (BitMask k : all) {
			mask |= k.mask;
			// Later masks win where they overlap, e.g. MASK_3_1 then MASK_3_2 gives mask 3 and
			// value 2; value bits outside a mask are dropped.
			value = (short) ((value & (~k.mask)) | (k.value & k.mask));
		}
		this.mask = mask;
		this.value = value;
	}
}
