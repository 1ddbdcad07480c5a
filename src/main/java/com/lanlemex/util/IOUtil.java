/*
 * Reads a file fully through a 4 KB buffer and closes it in the finally block whether reading
 * worked or not. Both close helpers end in closeQuietly, which skips null and swallows any error
 * thrown by close.
 */
package com.lanlemex.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: reads a whole file, and closes streams without throwing.
 */
public class IOUtil {

    /** Returns null when the file can't be read. */
    public static byte[] readBytesFromFile(File file) {
        // Starts as null so the finally block can still run when opening the file fails;
        // closeQuietly ignores null.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LogUtil.x(e);
            return null;
        } finally {
            closeInputStream(in);
        }
    }

    public static void closeInputStream(InputStream in) {
        closeQuietly(in);
    }

    public static void closeOutputStream(OutputStream out) {
        closeQuietly(out);
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
