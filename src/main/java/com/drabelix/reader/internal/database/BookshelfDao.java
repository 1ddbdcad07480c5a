/*
 * Manages the book_shelf table, where each book row is addressed by the pair of book id and server
 * tag. Rows enter through saveBook or saveBooks, which skip any pair already reported by exists,
 * and come back through readBook, which reads every column named in shelfColumns. Most other
 * methods update a few columns of the matching row; updateLastPosition, updateLastModify and
 * updateHasNew(true) also refresh lastmodify, which getAllBooks sorts descending, so a touched
 * book moves to the top. The chapter catalog is kept as a JSON string in the row, and
 * updateChapterCountRemainFromCache parses it to count chapters after the current one. deleteBook
 * also removes the book's order entry, category relation and bookmarks through three other DAOs.
 */
package com.drabelix.reader.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架管理类
 *
 */
public class BookshelfDao extends BaseDao {

	/**
	 * Projection for getBook and getAllBooks. catalog_content is not in it and is read only
	 * through getCatalogContent; readBook looks up each name listed here.
	 */
	private static String[] shelfColumns() {
		return new String[] { "bookid", "title",
				"author", "description",
				"image", "finishflag",
				"categoryname", "star",
				"totalviews", "wordtotal",
				"lastupdate", "hasnew",
				"path",
				"lastposition_chapter_id",
				"lastposition_byte_index",
				"lastposition_char_index",
				"isnative",
				"lastmodify",
				"lastposition_chapter_title",
				"last_chapter_title",
				"chapter_count_remain",
				"book_md",
				"book_new_md",
				"name_md5",
				"author_md5",
				"server_tag",
				"book_url",
				"hide"};
	}

	public static BookshelfDao getInstance(Context context) {
		return new BookshelfDao(context);
	}

	private BookshelfDao(Context context) {
		super(context);
	}

	/**
	 * 保存一本书到数据库
	 * 
	 * @param book
	 */
	public void saveBook(ShelfBook book) {
		// A row already present for this id and tag is left untouched, so saving again refreshes
		// neither its fields nor its lastmodify.
		if (!exists(book.getBookid(), book.getServertag())) {
			ContentValues values = toContentValues(book);
			values.put("lastmodify", System.currentTimeMillis());
			database.insert("book_shelf", null, values);
		}
	}

	/**
	 * 保存多本书到数据库，即导入书籍
	 * 
	 * @param books
	 */
	public void saveBooks(List<ShelfBook> books) {
		if (books != null) {
			// The batch runs in one transaction. setTransactionSuccessful is reached only if every
			// exists check and insert completes, so an exception makes endTransaction roll back
			// the whole batch, and the caller sees no exception.
			database.beginTransaction();
			try {
				for (int i = 0; i < books.size(); i++) {
					ShelfBook book = books.get(i);
					ContentValues values = toContentValues(book);
					// Each book takes its own current time, so books later in the list get equal
					// or later lastmodify values and sort first in getAllBooks.
					values.put("lastmodify",
							System.currentTimeMillis());
					// exists runs inside the same transaction and sees rows inserted earlier in
					// it, so a repeated pair later in the list is skipped after its first copy is
					// inserted.
					if (!exists(book.getBookid(), book.getServertag()))
						database.insert("book_shelf",
								null, values);
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {

			}
			database.endTransaction();
		}
	}

	/**
	 * 根据bookid从数据库中获得一本书
	 * 
	 * @param bookId
	 * @return
	 */
	public ShelfBook getBook(String bookId, String serverTag) {
		ShelfBook b = null;
		// A null or empty id returns null without querying. serverTag is passed as is, with no
		// default tag as in BookmarkDao.
		if (!TextUtils.isEmpty(bookId)) {
			String[] cols = shelfColumns();
			String selection = "bookid=? AND server_tag=?";
			String[] selectArgs = new String[] { bookId, serverTag };
			Cursor cursor = database.query("book_shelf",
					cols, selection, selectArgs, null, null, null);
			// Only the first matching row is read; the result stays null when none match.
			if (cursor != null && cursor.moveToFirst()) {
				b = readBook(cursor);
			}
			if (cursor != null)
				cursor.close();
		}
		return b;
	}

	/**
	 * 从数据库获得所有书籍
	 * 
	 * @return 书籍列表
	 */
	public List<ShelfBook> getAllBooks() {
		List<ShelfBook> result = new ArrayList<ShelfBook>();

		String[] cols = shelfColumns();
		// Newest lastmodify first; this ordering is what lets the timestamp updates move a book to
		// the top of the shelf.
		String orderBy = "lastmodify DESC";
		Cursor cursor = database.query("book_shelf",
				cols, null, null, null, null, orderBy);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ShelfBook b = readBook(cursor);
				result.add(b);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return result;
	}

	 /**
	  * 更新阅读位置
	  * @param bookId
	  * @param chapterId
	  * @param byteIndex 
	  * @param charIndex 
	  * @param title 
	  */
	public void updateLastPosition(String bookId, String serverTag, String chapterId, String title, int byteIndex, int charIndex) {
		// Writes the chapter, title, both offsets and a fresh lastmodify in one update. Only the
		// row matching the pair changes, and no row is created if none exists.
		ContentValues values = new ContentValues();
		values.put("lastposition_chapter_id", chapterId);
		values.put("lastposition_chapter_title", title);
		values.put("lastposition_byte_index", byteIndex);
		values.put("lastposition_char_index", charIndex);
		values.put("lastmodify", System.currentTimeMillis());

		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag };
		database.update("book_shelf", values, whereClause,
				whereArgs);
	}

	/**
	 * 清除阅读位置
	 * @param bookId
	 */
	public void clearReadPosition(String bookId, String serverTag) {
		// Resets the position to a null chapter and zero offsets but leaves lastmodify, so the
		// shelf order does not change.
		ContentValues values = new ContentValues();
		values.putNull("lastposition_chapter_id");
		values.putNull("lastposition_chapter_title");
		values.put("lastposition_byte_index", 0);
		values.put("lastposition_char_index", 0);
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag };
		database.update("book_shelf", values, whereClause,
				whereArgs);
	}


	 /**
	  * 更新最后修改的时间，这样在书架上就会放在列表第一
	  * @param bookId
	  */
	public void updateLastModify(String bookId, String serverTag) {
		ContentValues values = new ContentValues();
		values.put("lastmodify", System.currentTimeMillis());
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag};
		database.update("book_shelf", values, whereClause,
				whereArgs);
	}
	
	/**
	 * 更新书籍剩余章节数
	 * @param bookId
	 * @param chapterId
	 * @param catalog
	 */
	public void updateChapterCountRemain(String bookId, String serverTag, String chapterId, BookCatalog catalog){
		// Stays empty when there is no catalog or chapter list, and that empty string is what gets
		// written. Example: with 10 chapters and chapterId found at index 3, the loop writes
		// 10-3-1=6; an empty or unmatched chapterId keeps the total of 10.
		String countRemain = "";
		if(null != catalog){
			List<BookCatalogItem> chapterList = catalog.getChapterList();
			if(null != chapterList){
				countRemain = Integer.toString(chapterList.size());
				if(!TextUtils.isEmpty(chapterId)){
					for(int i=0;i<chapterList.size();i++){
						if(chapterId.equals(chapterList.get(i).getChapterId())){
							countRemain = Integer.toString(chapterList.size()-i-1);
							break;
						}
					}
				}
				
			}
		}
		ContentValues values = new ContentValues();
		// Stored as text, matching the string readBook reads back.
		values.put("chapter_count_remain", countRemain);
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag};
		database.update("book_shelf", values, whereClause,
				whereArgs);
	}
	
	/**
	 * 更新一下书籍剩余章节数
	 * @param bookId
	 * @param chapterId
	 */
	public void updateChapterCountRemainFromCache(String bookId, String serverTag, String chapterId){
		// The JSON is read from this book's own row. A missing, empty or unparsable string leaves
		// catalog null, so the remaining count is written as empty.
		String catalogJsonStr = getCatalogContent(bookId, serverTag);
		BookCatalog catalog = null;
		if(!TextUtils.isEmpty(catalogJsonStr)){
			try {
				// Only fields carrying Gson's Expose annotation are filled; other BookCatalog
				// fields keep their defaults.
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				catalog = gson.fromJson(catalogJsonStr, BookCatalog.class);
			} catch (Exception e) {
			}
		}
		updateChapterCountRemain(bookId, serverTag, chapterId, catalog);
	}

	/**
	 * 更新书籍的目录内容
	 *
	 * @param bookId
	 * @param catalogContent json字符串
	 * @param lastChapterTitle
	 */
	public void updateCatalogContent(String bookId, String serverTag, String catalogContent, String lastChapterTitle) {
		ContentValues values = new ContentValues();
		// catalog_content is outside shelfColumns, so readBook never sees it; only
		// getCatalogContent reads it back.
		values.put("catalog_content", catalogContent);
		values.put("last_chapter_title", lastChapterTitle);

		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[]{bookId, serverTag};
		database.update("book_shelf", values, whereClause, whereArgs);
	}


	/**
	 * 获得书籍的目录内容
	 *
	 * @param bookId
	 * @return
	 */
	public String getCatalogContent(String bookId, String serverTag) {
		String catalogContent = null;
		// Any failure is logged and returns null, the same result as no matching row.
		try {
			String[] cols = new String[]{"catalog_content"};
			String selection = "bookid=? AND server_tag=?";
			String[] selectArgs = new String[]{bookId, serverTag};
			Cursor cursor = database.query("book_shelf", cols, selection, selectArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				catalogContent = cursor.getString(cursor.getColumnIndex("catalog_content"));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		return catalogContent;
	}

	/**
	 * 更新最近章节更新时间
	 * @param bookId
	 * @param lastupdate
	 */
	public void updateLastUpdate(String bookId, String serverTag, String lastupdate) {
		ContentValues values = new ContentValues();
		values.put("lastupdate", lastupdate);
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag };
		database.update("book_shelf", values, whereClause,
				whereArgs);
	}

	/**
	 * 更新新书状态
	 * @param bookId
	 * @param hasNew
	 */
	public void updateHasNew(String bookId, String serverTag, boolean hasNew) {
		ContentValues values = new ContentValues();
		// Written as the text "1" or "0". readBook treats only "1" as true, and an integer 1 from
		// toContentValues also reads back as "1" through getString.
		values.put("hasnew", hasNew ? "1" : "0");
		// Only setting the flag bumps lastmodify and so moves the book to the top; clearing it
		// keeps the current order.
		if(hasNew){
			values.put("lastmodify", System.currentTimeMillis());
		}
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag};
		database.update("book_shelf", values, whereClause,
				whereArgs);
	}
	
	
	/**
	 * 更新指定列的值
	 * @param bookId
	 * @param column
	 * @param value
	 */
	public void updateColumn(String bookId, String serverTag, String column, String value){
		// The column name goes into the update as given. Any failure, such as an unknown column,
		// is caught, and nothing is written.
		try {
			ContentValues values = new ContentValues();
			values.put(column, value);
			String whereClause = "bookid=? AND server_tag=?";
			String[] whereArgs = new String[] { bookId, serverTag};
			database.update("book_shelf", values, whereClause,
					whereArgs);
		} catch (Exception e) {
		}
	}
	/**
	 * 获取指定列的值
	 * @param bookId
	 * @param column
	 * @return
	 */
	public String getColumnValue(String bookId, String serverTag, String column){
		// Returns null for no matching row or any failure. The value is read as text whatever the
		// column's stored type.
		String value = null;
		try{
			String[] cols = new String[] { column };
			String selection = "bookid=? AND server_tag=?";
			String[] selectArgs = new String[] { bookId, serverTag};
			Cursor cursor = database.query("book_shelf",
					cols, selection, selectArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				value = cursor.getString(cursor.getColumnIndex(column));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * 设置隐藏标志
	 * @param bookId, hide
	 */
	public void updateHide(String bookId, String serverTag, int hide) {
		ContentValues values = new ContentValues();
		values.put("hide", hide);
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag };
		database.update("book_shelf", values, whereClause,
				whereArgs);
	}
	/**
	 * 是否在数据库中
	 * @param bookId
	 */
	public boolean exists(String bookId, String serverTag) {
		// Only presence is tested, so the projection holds just bookid.
		boolean result = false;
		String[] cols = new String[] { "bookid" };
		String selection = "bookid=? AND server_tag=?";
		String[] selectArgs = new String[] { bookId, serverTag };
		Cursor cursor = database.query("book_shelf",
				cols, selection, selectArgs, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
		}
		if (cursor != null)
			cursor.close();
		return result;
	}
	
	/**
	 * 从数据库删除一本书
	 * 
	 * @param bookId
	 */
	public void deleteBook(String bookId, String serverTag) {
		String whereClause = "bookid=? AND server_tag=?";
		String[] whereArgs = new String[] { bookId, serverTag};
		database.delete("book_shelf", whereClause,
				whereArgs);
		// The related rows are removed with the same pair after the shelf row. BookmarkDao
		// substitutes its default tag for an empty one, so an empty serverTag here removes
		// bookmarks stored under that default tag.
		BookShelfOrderDao.getInstance(context).deleteOrder(bookId, serverTag);
		BookCategoryRelationDao.getInstance(context).removeRelation(bookId, serverTag);
		BookmarkDao.getInstance(context).deleteBookmarks(bookId, serverTag);
	}

	/**
	 * read Book from cursor
	 * 
	 * @param cursor
	 * @return
	 */
	private ShelfBook readBook(Cursor cursor) {
		// Every column is looked up by name and must be in the cursor's projection;
		// catalog_content is not read.
		String bookid = cursor.getString(cursor
				.getColumnIndex("bookid"));
		String title = cursor.getString(cursor
				.getColumnIndex("title"));
		String author = cursor.getString(cursor
				.getColumnIndex("author"));
		String description = cursor.getString(cursor
				.getColumnIndex("description"));
		String image = cursor.getString(cursor
				.getColumnIndex("image"));
		String finishflag = cursor.getString(cursor
				.getColumnIndex("finishflag"));
		String categoryname = cursor.getString(cursor
				.getColumnIndex("categoryname"));
		String star = cursor.getString(cursor
				.getColumnIndex("star"));
		String totalviews = cursor.getString(cursor
				.getColumnIndex("totalviews"));
		String wordtotal = cursor.getString(cursor
				.getColumnIndex("wordtotal"));
		String lastupdate = cursor.getString(cursor
				.getColumnIndex("lastupdate"));
		String hasNew = cursor.getString(cursor
				.getColumnIndex("hasnew"));
		String path = cursor.getString(cursor
				.getColumnIndex("path"));
		String lastChapterTitle = cursor.getString(cursor
				.getColumnIndex("last_chapter_title"));
		String chapterCountRemain = cursor.getString(cursor
				.getColumnIndex("chapter_count_remain"));
		String positionChapterId = cursor.getString(cursor
				.getColumnIndex("lastposition_chapter_id"));
		String positionTitle = cursor.getString(cursor
				.getColumnIndex("lastposition_chapter_title"));
		int positionByteIndex = cursor.getInt(cursor
				.getColumnIndex("lastposition_byte_index"));
		int positionCharIndex = cursor.getInt(cursor
				.getColumnIndex("lastposition_char_index"));
		int isNative = cursor.getInt(cursor
				.getColumnIndex("isnative"));
		long lastmodify = cursor.getLong(cursor
				.getColumnIndex("lastmodify"));
		String bookMD5 = cursor.getString(cursor
				.getColumnIndex("book_md"));
		String newBookMD5 = cursor.getString(cursor.getColumnIndex("book_new_md"));
		String nameMD5 = cursor.getString(cursor.getColumnIndex("name_md5"));
		String authorMD5 = cursor.getString(cursor.getColumnIndex("author_md5"));
		String servertag = cursor.getString(cursor.getColumnIndex("server_tag"));
		String booklockurl = cursor.getString(cursor.getColumnIndex("book_url"));
		int  hide = cursor.getInt(cursor.getColumnIndex("hide"));
		
		ShelfBook b = new ShelfBook();
		b.setBookid(bookid);
		b.setTitle(title);
		b.setAuthor(author);
		b.setDescription(description);
		b.setImage(image);
		b.setFinishflag(finishflag);
		b.setCategoryname(categoryname);
		b.setStar(star);
		b.setTotalviews(totalviews);
		b.setWordtotal(wordtotal);
		b.setLastupdate(lastupdate);
		// hasnew counts as set only when its text is exactly "1"; null or any other value gives
		// false.
		b.setHasnew("1".equals(hasNew) ? true : false);
		b.setPath(path);
		b.setLastChapterTitle(lastChapterTitle);
		b.setChapterCountRemain(chapterCountRemain);
		b.setLastpositionChapterId(positionChapterId);
		b.setLastpositionChapterTitle(positionTitle);
		b.setLastpositionByteIndex(positionByteIndex);
		b.setLastpositionCharIndex(positionCharIndex);
		b.setIsnative(isNative);
		b.setLastmodify(lastmodify);
		b.setBookmd(bookMD5);
		b.setBooknewmd(newBookMD5);
		b.setNamemd5(nameMD5);
		b.setAuthormd5(authorMD5);
		b.setServertag(servertag);
		b.setBookurl(booklockurl);
		b.setHide(hide);
		return b;
	}

	/**
	 * turn a book to ContentValues
	 * 
	 * @param b
	 * @return
	 */
	private ContentValues toContentValues(ShelfBook b) {
		// lastmodify and catalog_content are not written here. saveBook and saveBooks add
		// lastmodify before inserting.
		ContentValues values = new ContentValues();
		values.put("bookid", b.getBookid());
		values.put("title", b.getTitle());
		values.put("author", b.getAuthor());
		values.put("description", b.getDescription());
		values.put("image", b.getImage());
		values.put("finishflag", b.getFinishflag());
		values.put("categoryname", b.getCategoryname());
		values.put("star", b.getStar());
		values.put("totalviews", b.getTotalviews());
		values.put("wordtotal", b.getWordtotal());
		values.put("lastupdate", b.getLastupdate());
		// Booleans are stored as the integer 1 or 0.
		values.put("hasnew", b.getHasnew() ? 1 : 0);
		values.put("path", b.getPath());
		values.put("last_chapter_title",b.getLastChapterTitle());
		values.put("chapter_count_remain",b.getChapterCountRemain());
		values.put("lastposition_chapter_id", b.getLastpositionChapterId());
		values.put("lastposition_chapter_title",b.getLastpositionChapterTitle());
		values.put("lastposition_byte_index", b.getLastpositionByteIndex());
		values.put("lastposition_char_index", b.getLastpositionCharIndex());
		values.put("isnative", b.getIsnative() ? 1 : 0);
		values.put("book_md", b.getBookmd());
		values.put("book_new_md", b.getBooknewmd());
		values.put("name_md5", b.getNamemd5());
		values.put("author_md5", b.getAuthormd5());
		values.put("server_tag", b.getServertag());
		values.put("book_url", b.getBookurl());
		values.put("hide", b.getHide());
		return values;
	}

}
