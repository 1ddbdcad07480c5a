/*
 * Static helpers with no state of their own beyond the public mediaPlayer field. Most turn a
 * failure into a neutral value instead of throwing: 0 or an empty string for version lookups, an
 * empty string for md5 and assets, and the text as given for formatNum.
 */
package com.lanlemex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Small helpers the whole app shares: toasts, network state, sizes, versions, hashing, assets, share.
 */
public class APUtil {

    /** The one audio player of the process, shared by the player screens and the play service. */
    public static MediaPlayer mediaPlayer;

    public static void toast(Context context, String msg, int duration) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, msg, duration).show();
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network gives false, as does one that is still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only the Wi-Fi type counts; mobile and other types give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and adding 0.5 gives
        // 5 instead of 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void hideSoftInputFromWindow(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing without the manager or a view; the view's window token names the window
        // whose keyboard is hidden.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for the basic package info only, which is enough for both version
            // fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            LogUtil.x(e);
            return null;
        }
    }

    public static int getTouchSlop(Context context) {
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0 to 255 and printed as two lowercase hex digits, 32
                // characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.x(e);
            // A null text also lands here, because the NullPointerException is caught.
            return "";
        }
    }

    public static String toBase64String(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** A count for display: up to 9999 as it is, above in units of 10,000 (万) with one decimal. */
    public static String formatNum(long num) {
        if (num < 10000) {
            return Long.toString(num);
        }
        // Example: 9999 gives 9999 and 123456 gives 12.3万; the decimal separator follows the
        // default locale, and negatives stay as they are.
        return String.format("%.1f万", num / 10000.0);
    }

    public static String formatNum(String num) {
        try {
            return formatNum(Long.parseLong(num.trim()));
        } catch (Exception e) {
            // Text that is not a whole number, such as 1.5万, comes back unchanged, and null comes
            // back as an empty string.
            return num == null ? "" : num;
        }
    }

    public static String getAssetContent(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole asset is read into memory and decoded as UTF-8; a missing asset gives an
            // empty string.
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.x(e);
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Logs any uncaught exception, then hands it on to the handler that was there before. */
    public static void catchUncaughtException() {
        // Taken before it is replaced, so the chain goes on; calling this twice wraps twice and
        // logs each crash twice.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                LogUtil.e("crash", thread.getName() + ": " + android.util.Log.getStackTraceString(ex));
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static String concatPath(String dir, String name) {
        // File joins the parts with one separator; a null dir gives the name alone.
        return new File(dir, name).getPath();
    }

    public static void handleShare(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static boolean isSDCardMounted() {
        // Only fully mounted storage counts; read-only storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSDCardAvailability() {
        // Also needs the storage root to be writable.
        return isSDCardMounted() && Environment.getExternalStorageDirectory().canWrite();
    }

    public static void openUrl(Activity activity, String url) {
        // Throws ActivityNotFoundException when no app can open the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
