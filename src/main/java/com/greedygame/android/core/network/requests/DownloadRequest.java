/*
 * Downloads the bytes at mUrl through the ApiRequest base and writes them to mDownloadPath,
 * reporting to the listener: onDone with the path and bytes after a full write, onFileError when
 * the folder or file cannot be written, onError when the request fails. setDownloadPath must be
 * called before the response arrives.
 */
package com.greedygame.android.core.network.requests;

import android.net.Uri;

import com.greedygame.android.core.logger.Logger;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a file and writes it to the download path.
 */
public class DownloadRequest extends ApiRequest {

    private static final String TAG = "DwnRqst";

    private String mUrl;
    private String mDownloadPath;
    private DownloadListenerInterface mListener;

    public DownloadRequest(String url, DownloadListenerInterface listener) {
        mUrl = url;
        mListener = listener;
    }

    public void setDownloadPath(String downloadPath) {
        mDownloadPath = downloadPath;
    }

    @Override
    public Uri getUri() {
        return Uri.parse(mUrl);
    }

    /**
     * Writes the file, making its parent folders, then reports onDone with the path; a failed
     * write reports onFileError.
     */
    @Override
    public void onSuccess(byte[] response) {
        try {
            File file = new File(mDownloadPath);
            File parent = file.getParentFile();
            // A bare file name has no parent, so no folder is made; an existing folder skips
            // mkdirs.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(response);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.d(TAG, "[ERROR] Writing " + mUrl + " failed " + e.getMessage());
            mListener.onFileError();
            // Returning here keeps onDone from also firing, so the listener hears one outcome.
            return;
        }
        Logger.d(TAG, "Downloaded " + mUrl + " to " + mDownloadPath);
        mListener.onDone(mDownloadPath, response);
    }

    @Override
    public void onError(VolleyError error) {
        mListener.onError(error);
    }

    public interface DownloadListenerInterface {

        void onDone(String path, byte[] data);

        void onError(VolleyError error);

        void onFileError();
    }
}
