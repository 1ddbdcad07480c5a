/*
 * Keeps two lists of book ids, one to add and one to delete, stored as JSON in preferences.
 * readFromPreference loads the map, add and del move an id from one list to the other, and
 * writeIntoPreference saves it back, so edits stay in memory until that write runs. Only the
 * @Expose fields are serialized.
 */
package com.drabelix.reader.internal.json.entity;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class BookSyncMap {
    @Expose
    private List<String> addlist;// 需要添加的范围
    @Expose
    private List<String> dellist;// 需要删除的范围

    /**
     * When nothing is stored and Gson returns null, an empty map is returned with both lists null;
     * add and del create the lists on demand.
     */
    public static final BookSyncMap readFromPreference(Context context) {
        String result = PreferenceStore.getBookSyncMap(context);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        BookSyncMap syncMap = gson.fromJson(result, BookSyncMap.class);
        if (syncMap == null) {
            syncMap = new BookSyncMap();
        }
        return syncMap;
    }

    public List<String> getAddlist() {
        return addlist;
    }

    public void setAddlist(List<String> addlist) {
        this.addlist = addlist;
    }

    public List<String> getDellist() {
        return dellist;
    }

    public void setDellist(List<String> dellist) {
        this.dellist = dellist;
    }

    /**
     * 标记添加的书籍
     *
     * @param bookId 书籍ID
     */
    public void add(String bookId) {
        if (dellist != null) {
            // Removing first keeps an id out of both lists at once: del("7") then add("7") leaves
            // dellist empty and addlist holding "7".
            dellist.remove(bookId);
        }
        if (addlist == null) {
            addlist = new ArrayList<>();
        }
        // There is no duplicate check: adding the same id twice stores it twice, and a later del
        // removes only the first copy, since List.remove drops one matching element.
        addlist.add(bookId);
    }

    /**
     * 标记删除的书籍
     *
     * @param bookId 书籍ID
     */
    public void del(String bookId) {
        if (addlist != null) {
            addlist.remove(bookId);
        }
        if (dellist == null) {
            dellist = new ArrayList<>();
        }
        dellist.add(bookId);
    }

    /**
     * 将本地的更新内容写到磁盘上
     *
     * @param context 上下文
     */
    public void writeIntoPreference(Context context) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        PreferenceStore.setBookSyncMap(context, gson.toJson(this));
    }
}
