package com.dravilix.encoder.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small file helpers: dumping bytes to a file and deleting one.
 */
public class FileUtils {
    private static final String TAG = "Yf_FileUtils";

    /**
     * Writes data to path, replacing the file. Returns false when it can't be written.
     */
    public static boolean writeToFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + path + " failed: " + e);
            return false;
        }
    }

    public static boolean saveBytes(byte[] data, String path) {
        return writeToFile(data, path);
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
