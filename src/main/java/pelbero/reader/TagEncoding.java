/*
 * Tag encodings with a package-visible code equal to each constant's ordinal.
 */
package pelbero.reader;

public enum TagEncoding {
	FM0(0),
	M2(1),
	M4(2),
	M8(3);

	int code;

	TagEncoding(int code){
		this.code = code;
	}
}
