/*
 * List of wallpapers the user added from local files, stored as JSON in preferences. readFromLocal
 * loads the list and renumbers titles, insert appends a file entry, remove drops the first entry
 * with a matching path, and writeIntoLocal saves; edits stay in memory until written.
 */
package com.drabelix.reader.internal.json.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地图片设置
 */
public class WallpaperReaderSet {
    @Expose
    private List<WallpaperReader> wallpaperList;// 阅读器在本地设置的壁纸

    public static WallpaperReaderSet readFromLocal(Context context) {
        String result = PreferenceStore.getWallpaperExternal(context);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // A null from Gson when nothing is stored yields an empty set whose list is null, so
        // callers of getWallpaperList must handle null.
        WallpaperReaderSet readerSet = gson.fromJson(result, WallpaperReaderSet.class);
        if (readerSet == null) {
            readerSet = new WallpaperReaderSet();
        }
        List<WallpaperReader> wallpaperList = readerSet.getWallpaperList();
        // 刷新名称
        if (wallpaperList != null) {
            for (int i = 0; i < wallpaperList.size(); i++) {
                // Titles are not serialized, so they are rebuilt from position after every load:
                // the third entry becomes "本地图片-3".
                wallpaperList.get(i).title = "本地图片-" + (i + 1);
            }
        }
        return readerSet;
    }

    public List<WallpaperReader> getWallpaperList() {
        return wallpaperList;
    }

    public void setWallpaperList(List<WallpaperReader> wallpaperList) {
        this.wallpaperList = wallpaperList;
    }

    public void insert(String path) {
        if (wallpaperList == null) {
            wallpaperList = new ArrayList<>();
        }
        WallpaperReader reader = WallpaperReader.fromFile(path);
        // The number uses the size before adding, so with two entries the new one gets 3. After a
        // remove, numbers can skip or repeat until the next load renumbers them.
        reader.title = "本地图片-" + (wallpaperList.size() + 1);
        wallpaperList.add(reader);
    }

    public void remove(String path) {
        // An empty path or missing list leaves nothing to do; only the first match is removed, so
        // a path stored twice needs two calls.
        if (TextUtils.isEmpty(path) || wallpaperList == null) {
            return;
        }
        for (int i = 0; i < wallpaperList.size(); i++) {
            WallpaperReader reader = wallpaperList.get(i);
            if (path.equals(reader.path)) {
                wallpaperList.remove(i);
                return;
            }
        }
    }

    public void writeIntoLocal(Context context) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        PreferenceStore.setWallpaperExternal(context, gson.toJson(this));
    }
}
