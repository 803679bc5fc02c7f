package com.greedygame.android.core.utilities;

import android.net.Uri;
import android.text.TextUtils;

import com.greedygame.android.core.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * File helpers for the units kept on disk.
 */
public class FileUtils {

    private static final String TAG = "FileUtl";

    /**
     * Makes the folder if needed and gives the path of the named file in it.
     *
     * @return the absolute path, or an empty string when the folder cannot be made or the name
     * is empty
     */
    public static String getPath(File dir, String name) {
        if (dir == null || TextUtils.isEmpty(name)) {
            return "";
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.d(TAG, "[ERROR] Cannot create the folder " + dir);
            return "";
        }
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * False for a null or empty path.
     */
    public static boolean checkFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * The extension of the last segment of the URL's path, without the dot; empty if it has none.
     */
    public static String getExtension(String url) {
        String segment = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
        if (segment == null || segment.lastIndexOf('.') < 0) {
            return "";
        }
        return segment.substring(segment.lastIndexOf('.') + 1);
    }

    /**
     * The mime type of a file, told by its first bytes, else by its name; null if unknown.
     */
    public static String getMimeType(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String mimeType = null;
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                mimeType = URLConnection.guessContentTypeFromStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.d(TAG, "[ERROR] Cannot read " + path + " " + e.getMessage());
        }
        return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(path);
    }
}
