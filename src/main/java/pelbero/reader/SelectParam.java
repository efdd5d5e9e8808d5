package pelbero.reader;

public class SelectParam extends AccessParam{
	public MemoryBank bank;
	public int pointer;
	public int length;
	/**
	 * 构造函数
	 * @param bank 选择的标签区
	 * @param pointer 起始位置
	 * @param length 过滤数据的长度
	 */
	public SelectParam(MemoryBank bank, int pointer, byte length){
		this.bank = bank;
		this.pointer = pointer;
		this.length = length;
	}
}
