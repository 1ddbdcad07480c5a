/*
 * Wraps a ShelfBook with the display state a shelf list item needs. type tells a real book from
 * the add-book slot, and the item also carries a loading state, edit and selection flags, a
 * new-chapter count and a progress percent. The factories only set type, book and state; the
 * caller sets the rest.
 */
package com.drabelix.reader.internal.entity;

/**
 * 书架书籍状态实体
 */

public class StateShelfBook
{
    public static final int TYPE_BOOK = 1;
    public static final int TYPE_ADD_BOOK = 2;

    public static final int STATE_NORMAL = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_WAITING_FOR_LOADING = 3;

    public int type;
    public ShelfBook shelfBook;     //type为 TYPE_BOOK时有效
    public int state;               //书籍状态
    public boolean isInEditMode;    //是否是编辑模式
    public boolean isSelected;      //是否是（被）选中项
    public String newChapterCount;    //新增加的章节数量
    public BookShelfOrder bookOrder;
    public int percent;//每本书进度

    public static StateShelfBook fromShelfBook(ShelfBook shelfBook, int state)
    {
        return new StateShelfBook(shelfBook, state);
    }

    /**
     * The add-book slot has no shelfBook and its state stays 0, which matches none of the STATE_
     * constants.
     */
    public static StateShelfBook fromAddBook(){
        StateShelfBook stateShelfBook = new StateShelfBook();
        stateShelfBook.type = TYPE_ADD_BOOK;
        return stateShelfBook;
    }

    public StateShelfBook(ShelfBook shelfBook, int state)
    {
        this.shelfBook = shelfBook;
        this.state = state;
        this.type = TYPE_BOOK;
    }

    public StateShelfBook(){}

    public void setInEditMode(boolean inEditMode)
    {
        isInEditMode = inEditMode;
    }

    /**
     * Returns the item to STATE_NORMAL outside edit mode, with an empty rather than null chapter
     * count. type, shelfBook, isSelected, bookOrder and percent keep their current values.
     */
    public void reset()
    {
        state = STATE_NORMAL;
        isInEditMode = false;
        newChapterCount = "";
    }
}
