package cn.m4399.recharge.utils.common;

import android.os.Environment;

import java.io.File;

public class FtnnIOUtils {

    /**
     * Returns the file under external storage, or null when it is not mounted.
     */
    public static File getExternalFile(String path) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // Only the path is built. The file need not exist.
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
