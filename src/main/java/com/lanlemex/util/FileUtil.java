/*
 * Provides path helpers rooted at external storage, recursive delete, clear and size operations
 * over directory trees, plain file and database copying, and human-readable size formatting. The
 * recursive methods walk children through listFiles, handling subdirectories before the directory
 * entry itself.
 */
package com.lanlemex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileUtil {

    /**
     * 外部存储是否可用
     */
    public static boolean isExternalWritable() {
        return isSdcardMounted();
    }

    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * 获取外部存储中的目录
     * /sdcard/Android/data/%s
     */
    public static String getExternalPackageDir(Context context) {
        // Produces the external storage root followed by Android/data and the package name.
        return concatPath(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Android/data/" + context.getPackageName());
    }

    public static String getExternalProjectDir(Context context) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String name = context.getPackageName();
        // Uses only the last segment of the package name, e.g. "com.lanlemex.demo" gives "<external
        // root>/demo".
        return concatPath(root, name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * Adds a separator only when parent lacks a trailing one, and does not check child. For
     * example, "/a/" and "b" give "/a/b", while "/a" and "/b" give "/a//b".
     */
    public static String concatPath(String parent, String child) {
        StringBuilder sb = new StringBuilder();
        sb.append(parent);
        if (!parent.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        sb.append(child);
        return sb.toString();
    }

    /**
     * For a directory, this deletes every descendant, emptying children before deleting them, but
     * leaves f itself in place. A plain file is deleted directly.
     */
    public static void deleteFile(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                deleteFile(c);
                c.delete();
            }
        } else {
            f.delete();
        }
    }

    /**
     * Copies only when srcFile is an existing regular file. It replaces destFile, creates parent
     * directories, and copies in 1 KB chunks. It returns true only when the whole copy finishes,
     * and any exception yields false.
     */
    public static boolean copyFileTo(File srcFile, File destFile) {
        boolean isOk = false;
        if (srcFile.isFile() && srcFile.exists()) {
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.getParentFile().mkdirs();
            try {
                destFile.createNewFile();
                FileInputStream fis = new FileInputStream(srcFile);
                byte[] buf = new byte[1024];
                FileOutputStream fos = new FileOutputStream(destFile);
                int len;
                while ((len = fis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fis.close();
                fos.close();
                isOk = true;
            } catch (Exception e) {
            }
        }
        return isOk;
    }


    /**
     * Copies the app database "main.db" into a folder named by APConfig.PROJECT_NAME under the
     * external storage root. An existing backup is truncated and overwritten. The folder is not
     * created here, so if it is missing, createNewFile throws and the method returns false.
     */
    public static boolean copyDBtoSD(Context context) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean isOK = false;
        String myPath = Environment.getExternalStorageDirectory() + "/" + APConfig.PROJECT_NAME+"/";
        try {

            context.getDatabasePath("main.db").getPath();
            File dbFile = context.getDatabasePath("main.db");
            File backFile = new File(myPath + "main.db");
            if (!backFile.exists()) {
                backFile.createNewFile();
            }
            inputStream = new FileInputStream(dbFile);
            outputStream = new FileOutputStream(backFile);
            int len = -1;
            final int BUFF_SIZE = 1024 * 4;
            byte[] buff = new byte[BUFF_SIZE];
            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
                outputStream.flush();
            }
            isOK = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return isOK;

    }


    /**
     * 清空目录内容
     */
    public static void clearCache(File dir) throws IOException {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                throw new IOException("not a readable directory: " + dir);
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied first, because File.delete does not remove a
                    // non-empty directory.
                    clearCache(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Sums file lengths recursively. Any exception, including the NullPointerException raised when
     * file is not a listable directory, is caught and the sum so far is returned, which is 0 for a
     * plain file.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Uses 1024-based thresholds, and "#.00" always prints two decimals. For example, 512 gives
     * "512.00B", and 1536 gives 1536/1024 = 1.5, printed as "1.50KB".
     */
    public static String formetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (size == 0) {
            fileSizeString = "0B";
        } else if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }
}
