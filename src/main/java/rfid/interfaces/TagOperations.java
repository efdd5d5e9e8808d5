package rfid.interfaces;

import java.util.ArrayList;

/**
 * Gen2 access commands. The filter comes first (bank, bit pointer, bit length, data), then the
 * target (bank, word pointer, word count, data).
 */
public interface TagOperations {

    String readTag(String pwd, int bank, int wordPtr, int wordCnt);

    /**
     * Same target as readTag, limited to tags that match the filter.
     */
    String readData2(String pwd, int fBank, int fBitPtr, int fBitLen, String fHex, int bank, int wordPtr, int wordCnt);

    boolean writeTag(String pwd, int bank, int wordPtr, int wordCnt, String hex);

    boolean writeTagFiltered(String pwd, int fBank, int fBitPtr, int fBitLen, String fHex, int bank, int wordPtr, int wordCnt, String hex);

    boolean blockWriteTagFiltered(String pwd, int fBank, int fBitPtr, int fBitLen, String fHex, int bank, int wordPtr, int wordCnt, String hex);

    boolean killTag(String pwd);

    boolean killTagAdvanced(String pwd, int fBank, int fBitPtr, int fBitLen, String fHex);

    String buildLockCode(ArrayList<Integer> zones, int mode);

    /**
     * lockHex is a 6-hex-digit payload like the one buildLockCode returns.
     */
    boolean lockTag(String pwd, String lockHex);

    boolean lockMemory(String pwd, int fBank, int fBitPtr, int fBitLen, String fHex, String lockHex);
}
