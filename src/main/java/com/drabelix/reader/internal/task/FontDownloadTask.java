/*
 * Downloads one file from a URL to a local path. The body goes to a .tmp sibling, which is renamed
 * over the target once fully read. Before starting, doWork checks the hub's registered tasks of
 * this type and skips the download while another task with the same tag is running. That check and
 * setting the running flag share one class-wide lock, so two tasks can't both pass it. status
 * stays -1 unless the server answered 200 and the copy completed.
 */
package com.drabelix.reader.internal.task;

import com.lanlemex.http.HttpHunter;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FontDownloadTask extends DownloadTask {

    public String url;
    public String path;
    public String tag;
    public int status;

    private static final Object RUNNING_LOCK = new Object();
    // Guarded by RUNNING_LOCK; true while this task is downloading.
    private boolean running;

    public FontDownloadTask(Context context, String url, String path, String tag) {
        super(context);

        this.url = url;
        this.path = path;
        this.tag = tag;
        this.status = -1;
    }

    @Override
    public String getType() {
        return "type_download_file";
    }

    private boolean isDuplicate() {
        // A null tag never counts as a duplicate, and neither does a detached task, which has no
        // hub to query.
        if (tag == null || taskManager == null) return false;

        List<DownloadTask> list = taskManager
                .getTasksByType("type_download_file");

        if (list != null) {
            FontDownloadTask task;

            for (int i = 0; i < list.size(); i++) {
                // The cast assumes every registered task of this type is a FontDownloadTask.
                task = (FontDownloadTask) list.get(i);
                // Only another running task with the same tag blocks this one; this task is
                // also in the list.
                if (task.running && task != this && tag
                        .equals(task.tag)) return true;
            }
        }

        return false;
    }

    private void downloadFile() {
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        String tmpPath = null;
        File file = null;

        try {
            connection = (HttpURLConnection) (new URL(HttpHunter.route(url)).openConnection());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // Any status other than 200 leaves the target untouched and status at -1.
            if (connection.getResponseCode() == 200) {
                in = connection.getInputStream();
                tmpPath = path + ".tmp";
                file = new File(tmpPath);
                // A leftover temp file is removed and parent directories are created before
                // writing.
                file.delete();
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file, false);
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }

                out.flush();
                file = new File(path);
                // The old target is deleted before the rename, because File.renameTo can fail when
                // the destination exists.
                file.delete();
                file = new File(tmpPath);
                file.renameTo(new File(path));
                status = 0;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (connection != null) connection.disconnect();
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void doWork() {
        synchronized (RUNNING_LOCK) {
            if (isDuplicate()) return;
            running = true;
        }

        try {
            downloadFile();
        } finally {
            // Cleared in finally, so a failed download does not block later tasks with the same
            // tag.
            synchronized (RUNNING_LOCK) {
                running = false;
            }
        }
    }
}
