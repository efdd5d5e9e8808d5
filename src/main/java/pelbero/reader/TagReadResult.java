/*
 * Holds one memory-bank read: data, bank, offset and length, exposed through getters. The
 * constructor stores the given array itself, and finished starts false with nothing here setting
 * it true.
 */
package pelbero.reader;

/**
 * 标签读取结果
 */
public class TagReadResult implements TagData {
	byte[] data;
	MemoryBank bank;
	int offset;
	int length;
	boolean finished;
	public byte[] getData(){
		return data;
	}

	public int getOffset(){
		return offset;
	}

	public int getLength(){
		return length;
	}

	public Object getBank(){
		return bank;
	}

	public TagReadResult(MemoryBank bank, int offset, byte[] data, int length){
		this.data = data;
		this.bank = bank;
		this.offset = offset;
		this.length = length;
		finished = false;
	}
	public boolean isFinished(){
		return finished;
	}
}
