package com.dravilix.encoder.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.encoder.widget.YfEncoderKit;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Encodes one captured preview frame to JPEG in the given file off the UI thread, then reports
 * the file's path (null on failure) back on the UI thread.
 */
public class PictureSaveTask extends AsyncTask<Bitmap, Integer, String> {

    private final File file;
    private final YfEncoderKit.OnPictureSaveListener listener;

    public PictureSaveTask(File file, YfEncoderKit.OnPictureSaveListener listener, Context context) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Bitmap... bitmaps) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            bitmaps[0].recycle();
            return file.getAbsolutePath();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener != null) {
            listener.onSaved(path);
        }
    }
}
