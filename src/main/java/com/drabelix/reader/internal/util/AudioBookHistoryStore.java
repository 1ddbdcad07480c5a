/*
 * Keeps audio book download records as one JSON list in an ACache, under a fixed key, and matches
 * records by the audio id of each record's AudioBookInfo. Every write method first reads the whole
 * list with loadHistory, changes it in memory and then writes the whole list back. If two writers
 * run at once, one can overwrite the other's change. Saving or adding a record moves the record
 * with that id to the end of the list, and removal writes back only when the stored list was not
 * empty.
 */
package com.drabelix.reader.internal.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.cache.ACache;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookDownloadHistory;
import com.drabelix.reader.internal.entity.AudioBookInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioBookHistoryStore {
    /**
     * This one cache entry holds the whole history list, and every method reads and writes only
     * this key.
     */
    private static String historyKey = "audio_book_download_history";

    /**
     * Returns an empty list when nothing is stored or when parsing throws, because the exception
     * is swallowed and the initial empty ArrayList is kept.
     */
    public static List<AudioBookDownloadHistory> loadHistory(ACache acache) {
        List<AudioBookDownloadHistory> dataList = new ArrayList<AudioBookDownloadHistory>();
        String json = acache.getAsString(historyKey);
        try {
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                dataList = gson.fromJson(json, new TypeToken<ArrayList<AudioBookDownloadHistory>>() {
                }.getType());
            }
        } catch (Exception e) {

        }
        return dataList;
    }
    /**
     * Scans a freshly loaded list and returns the first record whose audio id equals audioId, or
     * null; a null audioId throws NullPointerException.
     */
    public static AudioBookDownloadHistory findHistory(ACache acache,String audioId) {
        List<AudioBookDownloadHistory> dataList = loadHistory(acache);
        for (AudioBookDownloadHistory data : dataList) {
            if (audioId.equals(data.getAudioBookInfo().getAudioId())) {
                return data;
            }
        }
        return null;
    }
    /**
     * Does the same lookup over a list the caller already holds, so the record returned is an
     * element of that list and changing it changes the list.
     */
    public static AudioBookDownloadHistory findHistoryIn(List<AudioBookDownloadHistory> dataList,String audioId) {
        for (AudioBookDownloadHistory data : dataList) {
            if (audioId.equals(data.getAudioBookInfo().getAudioId())) {
                return data;
            }
        }
        return null;
    }

    /**
     * Removes every stored record with the same audio id, then appends history, so the saved
     * record always ends up last; e.g. stored [A, B, C] plus a new B gives [A, C, B].
     */
    public static void saveHistory(ACache acache,AudioBookDownloadHistory history) {
        List<AudioBookDownloadHistory> dataList = loadHistory(acache);
        if (dataList.size() > 0) {
            Iterator<AudioBookDownloadHistory> it = dataList.iterator();
            while (it.hasNext()) {
                AudioBookDownloadHistory stored = it.next();
                if (history.getAudioBookInfo().getAudioId().equals(stored.getAudioBookInfo().getAudioId())) {
                    it.remove();
                }
            }
            dataList.add(history);
        } else {
            dataList.add(history);
        }
        acache.put(historyKey,new Gson().toJson(dataList));
    }

    public static void addDownload(ACache acache,AudioBookInfo bookInfo,AudioBookCatalog catalog) {
        List<AudioBookDownloadHistory> dataList = loadHistory(acache);
        // Looks the record up in the same list that is later serialized, so the catalog added to
        // it below is written out with dataList.
        AudioBookDownloadHistory history = findHistoryIn(dataList, bookInfo.getAudioId());
        if(history == null) {
            history = new AudioBookDownloadHistory(bookInfo);
            history.getDownloadList().add(catalog);
            dataList.add(history);
            acache.put(historyKey,new Gson().toJson(dataList));
        } else {
            // The found record is itself in dataList, so it is removed by the id match and then
            // re-added, which moves it to the end of the list.
            history.getDownloadList().add(catalog);
            if (dataList.size() > 0) {
                Iterator<AudioBookDownloadHistory> it = dataList.iterator();
                while (it.hasNext()) {
                    AudioBookDownloadHistory stored = it.next();
                    if (history.getAudioBookInfo().getAudioId().equals(stored.getAudioBookInfo().getAudioId())) {
                        it.remove();
                    }
                }
                dataList.add(history);
            } else {
                dataList.add(history);
            }
            acache.put(historyKey,new Gson().toJson(dataList));
        }
    }

    /**
     * Matches by audio id only, so stored records with that id are dropped even when history is a
     * different instance; nothing is written when the stored list is empty.
     */
    public static void removeHistory(ACache acache,AudioBookDownloadHistory history) {
        List<AudioBookDownloadHistory> dataList = loadHistory(acache);
        if (dataList.size() > 0) {
            Iterator<AudioBookDownloadHistory> it = dataList.iterator();
            while (it.hasNext()) {
                AudioBookDownloadHistory stored = it.next();
                if (history.getAudioBookInfo().getAudioId().equals(stored.getAudioBookInfo().getAudioId())) {
                    it.remove();
                }
            }
            acache.put(historyKey,new Gson().toJson(dataList));
        }
    }
}
