/*
 * Base for BookLoader readers that keep an OfflineBook and leave subclasses to open the current
 * chapter, or a chapter by id at a position.
 */
package com.drabelix.reader.internal.reader.decor;

import com.drabelix.reader.internal.reader.book.OfflineBook;

import sybelix.plus.reader.book.BookLoader;
import sybelix.plus.reader.pagination.BookPosition;

public abstract class OfflineReader implements BookLoader {

    public OfflineBook book;

    public OfflineReader(OfflineBook book) {
        this.book = book;

    }

    public abstract void openCurrentChapter();

    public abstract void openChapter(String chapterId, BookPosition currentLocation);

}
