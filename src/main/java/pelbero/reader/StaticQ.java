package pelbero.reader;

/**
 * 用于静态 Q 值设置
 */
public class StaticQ extends QValue {
	//静态 Q 值设置
	public int value;

	/**
	 * The value is stored without any range check.
	 */
	public StaticQ(int value){
		this.value = value;
	}
	@Override
	public String toString(){
		return String.format("StaticQ(%d)", value);
	}
}
