package com.drabelix.reader.internal.cache;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * Utility for resolving cache directory locations.
 *
 * Provides helpers to get the cache directories for images,
 * general cache, and audio cache.
 */
public class AudioCacheDir {
    /**
     * Get the image cache directory.
     *
     * @param context the context
     * @return the image cache directory
     */
    public static File getImageCacheDir(Context context){
        return StorageUtils.getOwnCacheDirectory(context, context.getPackageName()+"/cache/image");
    }

    /**
     * Get the general cache directory.
     *
     * @param context the context
     * @return the general cache directory
     */
    public static File getCacheDir(Context context){
        // Parent of ACache directories, such as "<package>/cache/ACache". The image directory also
        // sits inside it.
        return StorageUtils.getOwnCacheDirectory(context,  context.getPackageName() + "/cache");
    }

    /**
     * Get the audio cache directory.
     *
     * @param context the context
     * @return the audio cache directory
     */
    public static File getAudioCacheDir(Context context){
        return  StorageUtils.getOwnCacheDirectory(context, context.getPackageName() + "/audiocache");
    }
}
