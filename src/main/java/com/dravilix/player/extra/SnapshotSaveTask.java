/*
 * Encodes a bitmap to JPEG on a background thread and reports the absolute path to a capture
 * listener on the UI thread. The file is written to outputDir/jpg/fileName.jpg. On any failure the
 * listener receives null.
 */
package com.dravilix.player.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.player.widget.YfCloudPlayer;

import java.io.File;
import java.io.FileOutputStream;

public class SnapshotSaveTask extends AsyncTask<Bitmap, Integer, String> {

    private final String fileName;
    private File outputDir;
    private YfCloudPlayer.OnCaptureResultListener captureListener;
    private Context context;

    public SnapshotSaveTask(File outputDir, String fileName, YfCloudPlayer.OnCaptureResultListener captureListener, Context context) {
        this.captureListener = captureListener;
        this.outputDir = outputDir;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String path) {
        // Runs on the UI thread with the value doInBackground returned, so the listener is called
        // there.
        notifyCaptured(path);
    }

    protected void notifyCaptured(String path) {
        if (captureListener != null) {
            // Both branches pass the path through, so a failed save reaches the listener as null.
            // A null listener gets nothing.
            if (path != null) {
                captureListener.onCaptureResult(path);
            } else {
                captureListener.onCaptureResult(null);
            }
        }
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {
        return saveBitmaps(bitmaps);
    }

    protected String saveBitmaps(Bitmap... bitmaps) {
        // With no output directory nothing is written, and the listener later receives null.
        if (outputDir == null)
            return null;

        // Only bitmaps[0] is written, and any further bitmaps are ignored.
        return writeJpeg(bitmaps[0]);
    }

    private String writeJpeg(Bitmap frame) {
        if (!outputDir.exists())
            outputDir.mkdirs();

        String parentPath = outputDir.getAbsolutePath();
        // For example, outputDir /sdcard/shots with fileName "a" gives /sdcard/shots/jpg/a.jpg.
        // The results of mkdirs are not checked, so a directory that cannot be created surfaces as
        // an exception when the stream opens.
        File fileDir = new File(parentPath + "/jpg");
        if (!fileDir.exists())
            fileDir.mkdirs();

        File file = new File(fileDir, fileName + ".jpg");
        String filePath = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 90 on the 0–100 JPEG scale.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            // The bitmap is recycled after a successful write, so the caller must not use it
            // afterwards.
            frame.recycle();
            filePath = file.getAbsolutePath();
        } catch (Exception e) {
            // Any exception leaves filePath null, which is what gets returned.
            ThrowableExtension.printStackTrace(e);
        }
        return filePath;
    }
}
