/*
 * Declares the callbacks through which reader code reports events to whoever implements it: shelf
 * and store refreshes, sync start and finish, list item titles, wallpapers, additions and
 * removals, saved or cleared settings, login state, opening and closing a book, and page, chapter
 * and book boundaries. The interface holds no state and sets no call order itself. Index arguments
 * name a list position whose meaning the implementer decides.
 */
package com.drabelix.reader.internal.callback;

import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.WallpaperReader;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.List;

public interface ReaderListener {
    public void onShelfRefresh();

    public void onStoreRefresh();

    public void onSyncStart();

    public void onSyncFinish();

    public void setItemTitle(int index, String title);

    public void setItemWallpapers(int index, List<WallpaperReader> wallpaperList);

    /**
     * The book and its catalog entry arrive together, so an implementer can place both at the
     * given index in one call.
     */
    public void addShelfBookAt(ShelfBook book, BookCatalogItem catalogItem, int index);

    public void addStoreBookAt(StoreBook book, BookCatalogItem catalogItem, int index);

    public void addWallpaper(WallpaperReader wallpaper);

    public void saveSetting(String key, String value);

    public void openBook(String messageId, boolean isShelfBook, ShelfBook shelfBook, StoreBook storeBook);

    public void setWallpaperList(List<WallpaperReader> wallpaperList);

    public void setWallpaperListNamed(List<WallpaperReader> wallpaperList, String id);

    public void setLoginState(boolean isLogin);

    public void removeItemAt(int index);

    public void removeItemWallpapers(int index, List<WallpaperReader> wallpaperList);

    public void clearSetting(String key, String value);

    public void closeBook(String messageId, boolean isShelfBook, ShelfBook shelfBook, StoreBook storeBook);

    public void selectItem(int index);

    public void onPageStart();

    public void onPageEnd();

    public void onChapterStart();

    public void onChapterEnd();

    public void onBookStart();

    public void onBookEnd();
}
