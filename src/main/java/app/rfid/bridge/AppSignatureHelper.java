package app.rfid.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class AppSignatureHelper extends ContextWrapper {

    public AppSignatureHelper(Context base) {
        super(base);
    }

    /**
     * Get a hash of each app signature for the current package
     *
     * @return the list of 11-character hashes
     */
    public ArrayList getSignatureHashes() {
        ArrayList appCodes = new ArrayList<>();
        try {
            // Get all package signatures for the current package
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            Signature[] signatures = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;

            // for each signature create a compatible hash
            for (Signature signature : signatures) {
                // A signature whose hash is null is skipped, so the list can be shorter than the
                // signature array.
                String hash = hashSignature( packageName, signature.toCharsString()
                );
                if (hash != null) {
                    appCodes.add(String.format("%s", hash));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appCodes;
    }

    /**
     * Hashes "packageName signature" with SHA-256 and returns 11 characters, or null if SHA-256 is
     * unavailable.
     */
    private static String hashSignature( String packageName, String signature) {
        // Joins the package name and the signature with a space.
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = messageDigest.digest();
            // truncated to the first 9 bytes
            hashSignature = Arrays.copyOfRange(hashSignature, 0, 9);
            // encode into Base64
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            //keep only the first 11 characters
            return base64Hash.substring(0,11);

        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
