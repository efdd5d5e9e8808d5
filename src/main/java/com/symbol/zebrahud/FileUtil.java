/*
 * Static file helpers for the HUD code. Permission checks guard the existence checks, and those in
 * turn guard reading a text file and loading an image into an ImageView. Further helpers locate or
 * create the ZebraHud home folder and turn timestamps into filenames. Failed checks and reads
 * return false, null or an empty string.
 */
package com.symbol.zebrahud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.core.content.ContextCompat;

class FileUtil {

    // Checks we have read permission
    static private boolean hasReadPermissions(Context context) {
        // A null context counts as no permission, so every check built on this one also fails for
        // null.
        if (context == null) return false;

        return (ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED);
    }


    // Checks we have write permission
    static boolean hasWritePermissions(Context context) {
        if (context == null) return false;

        return (ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }


    // Checks if file exists.
    static private boolean fileExists(Context context, String fileName) {
        // Without read permission the file is reported as absent even if it exists.
        if (!hasReadPermissions(context)) return false;

        if (TextUtils.isEmpty(fileName)) return false;

        File file = new File(fileName);
        // isFile excludes directories, so a directory path returns false.
        return file.exists() && file.isFile();
    }


    // Checks if directory exists.
    static boolean dirExists(Context context, String dirName) {
        if (!hasReadPermissions(context)) return false;
        if (TextUtils.isEmpty(dirName)) return false;

        File file = new File(dirName);
        return file.exists() && file.isDirectory();
    }


    // Read text file to string.
    static String readText(Context context, String fileName) {
        String line;
        String payload = null;

        // Null is returned for an empty name, a missing file or missing read permission.
        if (TextUtils.isEmpty(fileName)) return payload;

        if (fileExists(context, fileName)) {
            File file = new File(fileName);
            StringBuilder text = new StringBuilder();

            // Each line is trimmed and appended with no separator, so the lines " ab " and "cd"
            // give "abcd".
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                while ((line = br.readLine()) != null) text.append(line.trim());
            } catch (IOException e) {
                e.printStackTrace();
                // On a read error any partly read text is dropped and null is returned.
                return payload;
            }

            payload = text.toString();
        }

        return payload;
    }


    // Returns ZebraHud directory name in the storage card.
    static String getHomeDirectory(Context context) {
        String dirName;
        // If the platform gives no external storage directory, a fixed sdcard path is used
        // instead.
        File externalStorage = Environment.getExternalStorageDirectory();

        if (externalStorage != null) {
            dirName = externalStorage.toString() + "/ZebraHud/";
        }
        else {
            dirName = "/sdcard/ZebraHud/";
        }

        File homeDir = new File(dirName);

        // mkdir creates only the last folder and is tried only with write permission. The result
        // is the path, ending in "/", when the folder then exists, and "" otherwise.
        if (hasWritePermissions(context)) {
            homeDir.mkdir();
        }

        return homeDir.isDirectory() ? dirName : "";
    }


    // Displays an image from a given filepath to an ImageView.
    static boolean loadImageToView(ImageView imageView, String imageSrc) {
        if (imageView == null) return false;
        // The permission check uses the view's own context.
        if (!fileExists(imageView.getContext(), imageSrc)) return false;

        Bitmap myBitmap = BitmapFactory.decodeFile(imageSrc, null);

        // decodeFile gives null for unreadable or non-image data, and the view is then left
        // unchanged.
        if (myBitmap == null) return false;

        imageView.setImageBitmap(myBitmap);
        return true;
    }


    // Generate filename from timestamp.
    static String generateTimestampFilename(String format, long epochMillis) {
        // Characters that are invalid in filenames become underscores; for example, the format
        // "HH:mm" at 9:05 gives "09_05".
        String str = formatDate(format, epochMillis)
            .replaceAll("[\\\\/:*?\"<>|]", "_");
        // An empty format yields "" from formatDate, which is returned as null.
        return TextUtils.isEmpty(str) ? null : str;
    }


    // Formats a date from a given fileFormat.
    @SuppressLint("SimpleDateFormat")
    static String formatDate(String fileFormat, long epochMillis) {
        // SimpleDateFormat uses the default locale and time zone, and a malformed pattern throws
        // IllegalArgumentException.
        if (TextUtils.isEmpty(fileFormat)) return "";
        SimpleDateFormat fmt = new SimpleDateFormat(fileFormat);
        return fmt.format(new Date(epochMillis));
    }
}
