/*
 * Static helpers and process-wide state shared across screens. It holds intent-extra keys and
 * action names, the web-service base address, and three mutable flags that other classes set and
 * clear; for example, the outgoing-call receiver reads and resets ISFROMAPP. The helpers check
 * connectivity, hash text to hex MD5, show a plain alert, read the bundled themes resource in one
 * piece, create a folder under external storage and register restored images and videos with the
 * media store. Failures in hashing and in media-store inserts are logged instead of thrown.
 */
package com.zalremex.applock.utils;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.zalremex.applock.R;
import com.zalremex.applock.data.HideImage;
import com.zalremex.applock.data.HideVideo;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Scanner;

public class Utility {

    public static final String ACTION_CREATE = "ACTION_CREATE";
    public static final String ACTION_UPDATE_PASSWORD = "ACTION_UPDATE_PASSWORD";
    public static final String IMAGE_FILE_PATH = "image_file_path";
    public static final String PARENT_DIR = "parent_dir";
    public static final String POSITION = "position";
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    /** Base address of the app's web service, set with the system property applock.url. */
    public static String URL = System.getProperty("applock.url", "http://localhost:8099/");

    public static boolean IsOpenFirstTime = false;
    public static boolean IsOpenAd = false;
    public static boolean ISFROMAPP = false;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network counts as offline, and so does one that exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Signum 1 keeps the digest non-negative, and %032x pads with leading zeros, so a
            // digest starting with a zero byte still gives 32 hex digits. String.valueOf hashes a
            // null argument as the text "null".
            return String.format("%032x", new BigInteger(1, digest.digest(String.valueOf(text).getBytes("UTF-8"))));
        } catch (Exception e) {
            Log.e("Utility", "md5: " + e.getMessage());
            // When MD5 or UTF-8 is unavailable, the error is logged and the method returns an
            // empty string instead of throwing.
            return "";
        }
    }

    public static void alertDialog(Context context, String message) {
        new AlertDialog.Builder(context).setIcon(R.mipmap.ic_launcher).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /** The bundled themes, as JSON. */
    public static String getJsonRawFile(Context context) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.themes);
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream. The hasNext check returns an empty string for an empty resource.
        Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Makes the folder at this path under external storage and returns its full path. */
    public static String createAppDir(String path) {
        // The path is joined by plain string concatenation, so it needs a leading separator: "/x"
        // gives <storage root>/x.
        File dir = new File(Environment.getExternalStorageDirectory() + path);
        // The path is returned whatever mkdirs reports, for instance when the folder already
        // exists.
        dir.mkdirs();
        return dir.getPath();
    }

    /** Lists an image that was moved back to its old path in the system media store. */
    public static void insSysMediaImage(HideImage hideImage, Context context) {
        ContentValues values = new ContentValues();
        // DATA points the media entry at the file's restored location.
        values.put(MediaStore.Images.Media.DATA, hideImage.getOldPathUrl());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, hideImage.displayName);
        values.put(MediaStore.Images.Media.TITLE, hideImage.title);
        values.put(MediaStore.Images.Media.SIZE, hideImage.size);
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Lists a video that was moved back to its old path in the system media store. */
    public static void insSysMediaVideo(HideVideo hideVideo, Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, hideVideo.getOldPathUrl());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, hideVideo.displayName);
        values.put(MediaStore.Video.Media.TITLE, hideVideo.title);
        values.put(MediaStore.Video.Media.SIZE, hideVideo.size);
        insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void insert(Context context, android.net.Uri uri, ContentValues values) {
        try {
            // Resolver exceptions are logged and swallowed, so a failed insert leaves the file on
            // disk without a media-store entry.
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            Log.e("Utility", "insert: " + e.getMessage());
        }
    }
}
