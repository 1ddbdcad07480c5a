/*
 * Checks for, and deletes, files by name in the directory that AudioCacheDir.getAudioCacheDir
 * returns.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;

import com.drabelix.reader.internal.cache.AudioCacheDir;

import java.io.File;

public class FileUtil2 {
    public static boolean cacheExists(Context context,String name) {
        File dir = AudioCacheDir.getAudioCacheDir(context);
        File file = new File(dir,name);
        return file.exists();
    }

    public static void deleteCache(Context context,String name) {
        File dir = AudioCacheDir.getAudioCacheDir(context);
        File file = new File(dir,name);
        // Whether delete succeeded is not reported to the caller.
        if(file.exists()) {
            file.delete();
        }
    }

}
