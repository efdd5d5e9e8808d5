/*
 * Checks that AppSignatureHelper yields one 11-character hash per package signature, in the order
 * of the signatures.
 */
package app.rfid.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSignatureHelperTest {

    @Test
    public void givesOneElevenCharacterHashPerSignature() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Signature[] signatures = {new Signature(new byte[] {1, 2, 3}), new Signature(new byte[] {4, 5, 6, 7})};
        // Replaces the package's signatures through Robolectric's package manager shadow, so the
        // expected hashes come from known bytes.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = signatures;

        ArrayList hashes = new AppSignatureHelper(ctx).getSignatureHashes();

        assertEquals(2, hashes.size());
        for (int i = 0; i < signatures.length; i++) {
            // The expected hash is built step by step. Take SHA-256 of the fixed prefix, a space
            // and the signature's hex text in UTF-8. Keep the first 9 digest bytes, encode them as
            // Base64 (12 characters with no padding) and cut the result to 11 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("com.JOINRF.PSTK " + signatures[i].toCharsString()).getBytes(StandardCharsets.UTF_8));
            String expected = Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 9)).substring(0, 11);
            assertEquals(expected, hashes.get(i));
        }
    }
}
