/*
 * Copies the named asset into the app's external cache directory under the same name. It then
 * sends an ACTION_VIEW intent with the APK MIME type, so the system package installer opens the
 * file. The streams close when the try block ends, before the intent is sent.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanlemex.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK shipped in the app's assets: copies it out and hands it to the system installer.
 */
public class ApkInstaller {

    /** False when the asset is missing or cannot be copied. */
    public static boolean install(Context context, String assetName) {
        File apk = new File(context.getExternalCacheDir(), assetName);
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and the loop stops on any count of 0 or below.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            LogUtil.x(e);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Needed because the given context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
