/*
 * Opens and migrates the reader's main SQLite database, "main.db" at schema version 266.
 * getInstance keeps one DatabaseManager built on the application context. getDatabase hands out a
 * cached writable connection from the nested DatabaseHelper, and opens it again when it has been
 * closed. The helper's onCreate builds all seven tables directly in their version-266 shape, while
 * onUpgrade walks an older file forward one step at a time in a fixed version order. Most steps
 * rebuild a table by copying its rows into a temporary table, dropping and recreating the table
 * with new columns, and copying the rows back; the 265 and 266 steps load the shelf books first
 * and pass that list to DAOs that fill the new columns afterwards.
 */
package com.drabelix.reader.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.shelf.database.BookShelfDao;
import com.drabelix.reader.internal.shelf.database.CategoryRelationDao;
import com.drabelix.reader.internal.shelf.database.ShelfOrderDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookHelper;
import com.drabelix.reader.internal.task.UpdateBooksStateTask;

import java.io.File;
import java.util.List;

/**
 * 主数据库管理，负责打开及升级数据库。
 */
class DatabaseManager {
    /**
     * Owns the SQLiteOpenHelper. It is created once in the private constructor and used by
     * getDatabase each time the connection has to be opened or reopened.
     */
    private DatabaseHelper helper;

    /**
     * Process-wide singleton, assigned on the first getInstance call and not replaced afterwards.
     */
    private static DatabaseManager instance;

    /**
     * Lazily builds the singleton. Only the first caller's context is used, and it is reduced to
     * the application context so the manager does not keep an Activity or other short-lived
     * context alive; later calls ignore their argument and return the existing instance.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Private so that instances come only from getInstance. Building the helper does not open the
     * file, because SQLiteOpenHelper waits until getWritableDatabase is called.
     */
    private DatabaseManager(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Cached connection shared by every caller of getDatabase; it is null until the first call.
     */
    private SQLiteDatabase database;

    /**
     * Returns the cached connection. It asks the helper for a writable one when none exists yet or
     * when the cached one reports that it is closed. The first open is where SQLiteOpenHelper runs
     * onCreate for a new file, or onUpgrade when the stored version is below 266, so the first
     * call can last as long as a full migration.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = helper.getWritableDatabase();
        } else if (! database.isOpen()) {
            database = helper.getWritableDatabase();
        }

        return database;
    }


    /**
     * Holds the schema knowledge: how to build the database from scratch and how to move any older
     * version to 266.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Application context handed down from getInstance. It is used for the download directory
         * in renameBookFiles and to start the shelf-state task in the 251 step.
         */
        Context context;

        public DatabaseHelper(Context context) {
            // 266 is the target schema version, which SQLiteOpenHelper compares with the version
            // stored in the file to pick onCreate or onUpgrade. Raising it needs a matching step
            // at the end of onUpgrade's chain; otherwise the chain stops short and the fallback
            // branch drops every table. The null factory means default cursors.
            super(context, "main.db", null, 266);
            this.context = context;
        }

        /**
         * Runs only for a new file and creates the final tables in one pass, so fresh installs
         * never run any upgrade step. Each statement must stay identical to the shape the upgrade
         * chain ends with, or fresh and upgraded devices would diverge. For example, book_shelf
         * here matches the table rebuilt in rebuildBookShelf, with hide just before lastmodify.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // One row per shelf book, keyed by an autoincrement _id. bookid and server_tag are
            // plain text columns with no uniqueness constraint, so the schema itself does not
            // reject duplicate books.
            db.execSQL("CREATE TABLE book_shelf (_id integer primary key autoincrement, bookid text, title text, author text, description text, image text, finishflag text, categoryname text, star text, totalviews text, wordtotal text, lastupdate text, path text, catalog_content text, lastposition_chapter_id text, lastposition_byte_index integer, lastposition_char_index integer, isnative integer, hasnew text, lastposition_chapter_title text, last_chapter_title text, chapter_count_remain text, book_md text, book_new_md text, name_md5 text, author_md5 text, server_tag text, book_url text, hide integer, lastmodify integer);");
            // The order table, like book_category_relation, refers to books by bookid or book_id
            // plus server_tag text, not by book_shelf._id.
            db.execSQL("CREATE TABLE book_shelf_order (_id integer primary key autoincrement, bookid text, server_tag text, is_on_top integer);");
            db.execSQL("CREATE TABLE book_history (_id integer primary key autoincrement, bookid text, title text, author text, description text, image text, finishflag text, categoryname text, star text, totalviews text, wordtotal text, lastupdate text, book_md text, server_tag text, book_url text, lastmodify integer);");
            db.execSQL("CREATE TABLE book_shelf_meta (_id integer primary key autoincrement, meta_id text, meta_key text, meta_value text);");
            db.execSQL("CREATE TABLE book_category (cate_id integer primary key autoincrement, name text);");
            // The relation table has no primary key of its own, so the same (cate_id, book_id,
            // server_tag) row can be stored more than once.
            db.execSQL("CREATE TABLE book_category_relation (cate_id integer, book_id text, server_tag text);");
            // Each bookmark stores a reading position (chapter id and title, byte and char index)
            // tied to a book by bookid and server_tag.
            db.execSQL("CREATE TABLE bookmark (_id integer primary key autoincrement, bookid text, server_tag text, digest text, lastposition_chapter_id text, lastposition_chapter_title text, lastposition_byte_index integer, lastposition_char_index integer, isnative integer, create_time_millis integer);");
        }

        /**
         * Called when the stored version is below 266, and SQLiteOpenHelper runs it inside its own
         * transaction. Each block moves currentVersion to the next milestone only while it is
         * still below that milestone, so one pass applies every missing step in order. For
         * example, a database at 252 skips the first five blocks and runs 253, 254, 260, 265 and
         * 266 in that order; one at 230 starts with the 250 rebuild.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Logged before any change, so a failed migration can be traced back to its starting
            // version.
            LogUtil.i("DBManager", "onUpgrade from " + oldVersion + " to " + newVersion);

            //逐级升级，每一步只在当前版本低于目标版本时执行
            int currentVersion = oldVersion;
            // Below 200 the old tables are dropped, and book_shelf and book_history are created in
            // their full current shape. The later steps still run after this and reshape
            // book_shelf again through their rebuilds.
            if (currentVersion < 200) {
                resetLegacyTables(db);
                currentVersion = 200;
            }
            // The order table is created with server_tag already present; the 265 step later
            // rebuilds it and refills that column.
            if (currentVersion < 220) {
                createBookShelfOrderTable(db);
                currentVersion = 220;
            }
            if (currentVersion < 230) {
                createBookShelfMetaTable(db);
                currentVersion = 230;
            }
            // Steps 250, 251 and 252 each rebuild book_shelf and add columns, and each expects
            // exactly the columns the previous step left.
            if (currentVersion < 250) {
                upgradeBookShelfTo250(db);
                currentVersion = 250;
            }
            // currentVersion advances even when a step's own transaction caught an exception and
            // rolled back, because those step methods log the failure instead of rethrowing it.
            if (currentVersion < 251) {
                upgradeBookShelfTo251(db);
                currentVersion = 251;
            }
            if (currentVersion < 252) {
                upgradeBookShelfTo252(db);
                currentVersion = 252;
            }
            // The category tables are created only here and in onCreate, and the 265 rebuild of
            // book_category_relation expects them to exist.
            if (currentVersion < 253) {
                createBookCategoryTables(db);
                currentVersion = 253;
            }
            // Dropping and recreating book_history discards every history row stored until now.
            if (currentVersion < 254) {
                recreateBookHistoryTable(db);
                currentVersion = 254;
            }
            // The bookmark table is created in the same shape that onCreate uses.
            if (currentVersion < 260) {
                createBookmarkTable(db);
                currentVersion = 260;
            }
            // The 265 step adds server_tag and book_url to book_shelf, refills server_tag in the
            // linked tables and renames downloaded files.
            if (currentVersion < 265) {
                upgradeTo265(db);
                currentVersion = 265;
            }
            // The 266 step adds hide to book_shelf.
            if (currentVersion < 266) {
                upgradeTo266(db);
                currentVersion = 266;
            }
            // Fallback for a chain that ends below newVersion: every current table is dropped and
            // onCreate recreates them empty, so all data is lost. With the constructor's 266 and a
            // chain that ends at 266, this branch runs only if the version passed to super is
            // raised without adding a step above.
            if (currentVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS book_shelf");
                db.execSQL("DROP TABLE IF EXISTS book_shelf_order");
                db.execSQL("DROP TABLE IF EXISTS book_history");
                db.execSQL("DROP TABLE IF EXISTS book_shelf_meta");
                db.execSQL("DROP TABLE IF EXISTS book_category");
                db.execSQL("DROP TABLE IF EXISTS book_category_relation");
                db.execSQL("DROP TABLE IF EXISTS bookmark");
                onCreate(db);
            }
        }

        /**
         * Adds the hide column inside one transaction. The shelf books are read first, while the
         * table still has its 265 shape, because rebuildBookShelf drops that table; the list is
         * then used to fill hide. If anything throws, the catch skips setTransactionSuccessful and
         * endTransaction rolls the rebuild back.
         */
        private void upgradeTo266(SQLiteDatabase db) {
            //重建book_shelf表，增加hide列
            db.beginTransaction();

            try {
                // The DAO is bound to the db handle passed into onUpgrade, which is the connection
                // still being opened, rather than to the manager's cached connection.
                BookShelfDao bookShelfDao = new BookShelfDao(db);
                // Read before any DDL, so the list holds the rows as they were at version 265.
                List<ShelfBook> books = bookShelfDao.loadAll();

                rebuildBookShelf(db, books);

                // Reached only when the load and the whole rebuild returned without throwing.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // Swallowing the exception leaves this nested transaction unmarked; under
                // SQLiteDatabase's documented nested-transaction rule, that rolls back the
                // enclosing upgrade work too when it ends.
                LogUtil.x(e);
            }

            // Ends the transaction whether or not it was marked. An unmarked transaction rolls
            // back.
            db.endTransaction();
        }

        /**
         * Copies book_shelf through book_shelf_backup into a new table that adds hide between
         * book_url and lastmodify. Both inserts list the same 28 columns and leave out _id, so
         * rows get fresh autoincrement ids instead of keeping their old ones. The source must
         * already have server_tag and book_url, which the 265 step adds.
         */
        private void rebuildBookShelf(SQLiteDatabase db, List<ShelfBook> books) {
            // A TEMPORARY table lives only on this connection and is dropped explicitly at the
            // end. If a table with this name already existed, the CREATE would throw and the
            // caller's transaction would roll back.
            String tempTable = "book_shelf_backup";

            //建立临时表
            db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", title text"
                    + ", author text"
                    + ", description text"
                    + ", image text"
                    + ", finishflag text"
                    + ", categoryname text"
                    + ", star text"
                    + ", totalviews text"
                    + ", wordtotal text"
                    + ", lastupdate text"
                    + ", path text"
                    + ", catalog_content text"
                    + ", lastposition_chapter_id text"
                    + ", lastposition_byte_index integer"
                    + ", lastposition_char_index integer"
                    + ", isnative integer"
                    + ", hasnew text"
                    + ", lastposition_chapter_title text"
                    + ", last_chapter_title text"
                    + ", chapter_count_remain text"
                    + ", book_md text"
                    + ", book_new_md text"
                    + ", name_md5 text"
                    + ", author_md5 text"
                    + ", server_tag text"
                    + ", book_url text"
                    + ", lastmodify integer"
                    + ");");
            //拷贝
            db.execSQL("INSERT INTO " + tempTable + " ("
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", server_tag, book_url, lastmodify"
                    + ")"
                    + " SELECT "
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", server_tag, book_url, lastmodify"
                    + " FROM book_shelf");
            //删除原表
            db.execSQL("DROP TABLE book_shelf");
            //新建表
            db.execSQL("CREATE TABLE book_shelf (" +
                    "_id integer primary key autoincrement" +
                    ", bookid text"
                    + ", title text"
                    + ", author text"
                    + ", description text"
                    + ", image text"
                    + ", finishflag text"
                    + ", categoryname text"
                    + ", star text"
                    + ", totalviews text"
                    + ", wordtotal text"
                    + ", lastupdate text"
                    + ", path text"
                    + ", catalog_content text"
                    + ", lastposition_chapter_id text"
                    + ", lastposition_byte_index integer"
                    + ", lastposition_char_index integer"
                    + ", isnative integer"
                    + ", hasnew text"
                    + ", lastposition_chapter_title text"
                    + ", last_chapter_title text"
                    + ", chapter_count_remain text"
                    + ", book_md text"
                    + ", book_new_md text"
                    + ", name_md5 text"
                    + ", author_md5 text"
                    + ", server_tag text"
                    + ", book_url text"
                    + ", hide integer"
                    + ", lastmodify integer"
                    + ");");
            //从临时表拷贝
            db.execSQL("INSERT INTO book_shelf ("
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", server_tag, book_url, lastmodify"
                    + ")"
                    + " SELECT "
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", server_tag, book_url, lastmodify"
                    + " FROM " + tempTable);
            //删除临时表
            db.execSQL("DROP TABLE " + tempTable);

            // hide is not in the copy list, so every row starts with hide NULL, and only
            // updateHidden with the preloaded list can set it. A null list leaves all rows NULL.
            if (books != null) {
                // A new DAO over the rebuilt table; the one in upgradeTo266 was created before the
                // drop.
                BookShelfDao bookShelfDao = new BookShelfDao(db);
                bookShelfDao.updateHidden(books);
            }
        }

        /** 数据库由260升级到265版本时的数据表重构操作。 */
        private void upgradeTo265(final SQLiteDatabase db) {
            // The five table and file steps share one transaction and one book list loaded before
            // any table changes. The order matters: book_shelf is rebuilt first, then the order
            // and category tables get server_tag refilled from the same list, history is
            // recreated, and file renaming runs last, so it happens only after every table step
            // has returned without throwing.
            db.beginTransaction();

            try {
                BookShelfDao bookShelfDao = new BookShelfDao(db);

                // Loaded while book_shelf still lacks server_tag and book_url. Every later step
                // reuses this one list rather than reading the rebuilt tables.
                List<ShelfBook> books = bookShelfDao.loadAll();
                rebuildBookShelfLegacy(db, books);
                rebuildBookShelfOrder(db, books);
                rebuildCategoryRelation(db, books);
                recreateBookHistory(db, books);
                renameBookFiles(db, books);

                // Marked only after renameBookFiles returns; that method catches its own
                // exceptions, so rename failures cannot block this mark.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.x(e);
            }

            db.endTransaction();
        }

        /** 重建书架书籍表。 */
        private void rebuildBookShelfLegacy(SQLiteDatabase db, List<ShelfBook> books) {
            //重建数据表
            String tempTable = "book_shelf_backup";

            //建立临时表
            db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", title text"
                    + ", author text"
                    + ", description text"
                    + ", image text"
                    + ", finishflag text"
                    + ", categoryname text"
                    + ", star text"
                    + ", totalviews text"
                    + ", wordtotal text"
                    + ", lastupdate text"
                    + ", path text"
                    + ", catalog_content text"
                    + ", lastposition_chapter_id text"
                    + ", lastposition_byte_index integer"
                    + ", lastposition_char_index integer"
                    + ", isnative integer"
                    + ", hasnew text"
                    + ", lastposition_chapter_title text"
                    + ", last_chapter_title text"
                    + ", chapter_count_remain text"
                    + ", book_md text"
                    + ", book_new_md text"
                    + ", name_md5 text"
                    + ", author_md5 text"
                    + ", lastmodify integer"
                    + ");");
            //拷贝
            db.execSQL("INSERT INTO " + tempTable + " ("
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", lastmodify"
                    + ")"
                    + " SELECT "
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", lastmodify"
                    + " FROM book_shelf");
            //删除原表
            db.execSQL("DROP TABLE book_shelf");
            //建立新表
            db.execSQL("CREATE TABLE book_shelf ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", title text"
                    + ", author text"
                    + ", description text"
                    + ", image text"
                    + ", finishflag text"
                    + ", categoryname text"
                    + ", star text"
                    + ", totalviews text"
                    + ", wordtotal text"
                    + ", lastupdate text"
                    + ", path text"
                    + ", catalog_content text"
                    + ", lastposition_chapter_id text"
                    + ", lastposition_byte_index integer"
                    + ", lastposition_char_index integer"
                    + ", isnative integer"
                    + ", hasnew text"
                    + ", lastposition_chapter_title text"
                    + ", last_chapter_title text"
                    + ", chapter_count_remain text"
                    + ", book_md text"
                    + ", book_new_md text"
                    + ", name_md5 text"
                    + ", author_md5 text"
                    + ", server_tag text"
                    + ", book_url text"
                    + ", lastmodify integer"
                    + ");");
            //从临时表拷贝
            db.execSQL("INSERT INTO book_shelf ("
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", lastmodify"
                    + ")"
                    + " SELECT "
                    + "bookid,title,author,description"
                    + ",image,finishflag,categoryname,star"
                    + ",totalviews,wordtotal,lastupdate,path"
                    + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                    + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                    + ", last_chapter_title, chapter_count_remain, book_md"
                    + ", book_new_md, name_md5, author_md5"
                    + ", lastmodify"
                    + " FROM " + tempTable);
            //删除临时表
            db.execSQL("DROP TABLE " + tempTable);

            // Uses the same copy, drop and recreate pattern as rebuildBookShelf, but here the
            // source lacks server_tag and book_url. The 26 other columns are copied, and both new
            // columns start NULL in every row. saveSyncInfo then writes from the preloaded list;
            // with a null list those columns stay NULL.
            if (books != null) {
                BookShelfDao bookShelfDao = new BookShelfDao(db);
                bookShelfDao.saveSyncInfo(books);
            }
        }

        /** 重建书架排序表。 */
        private void rebuildBookShelfOrder(SQLiteDatabase db, List<ShelfBook> books) {
            //重建数据表
            String tempTable = "book_shelf_order_backup";

            //建立临时表
            db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", is_on_top integer"
                    + ");");
            //拷贝
            db.execSQL("INSERT INTO " + tempTable + " ("
                    + "bookid,is_on_top"
                    + ")"
                    + " SELECT "
                    + "bookid,is_on_top"
                    + " FROM book_shelf_order");
            //删除原表
            db.execSQL("DROP TABLE book_shelf_order");
            //建立新表
            db.execSQL("CREATE TABLE book_shelf_order ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", server_tag text"
                    + ", is_on_top integer"
                    + ");");
            //从临时表拷贝回去
            db.execSQL("INSERT INTO book_shelf_order ("
                    + "bookid,is_on_top"
                    + ")"
                    + " SELECT "
                    + "bookid,is_on_top"
                    + " FROM " + tempTable);
            //删除临时表
            db.execSQL("DROP TABLE " + tempTable);

            //重新填充
            if (books != null) {
                // Only bookid and is_on_top survive the round trip through
                // book_shelf_order_backup. Any server_tag values stored since the 220 step are
                // therefore cleared and _id is regenerated, and updateOrderServerTags with the
                // preloaded books is the only writer of server_tag afterwards.
                ShelfOrderDao shelfOrderDao = new ShelfOrderDao(db);

                shelfOrderDao.updateOrderServerTags(books);
            }
        }

        /** 重建分类-书籍关联表。 */
        private void rebuildCategoryRelation(SQLiteDatabase db, List<ShelfBook> books) {
            //重建数据表
            String tmpTable = "book_category_relation_backup";

            //建立临时表
            db.execSQL("CREATE TEMPORARY TABLE " + tmpTable + " ("
                    + "cate_id integer"
                    + ", book_id text"
                    + ");");
            //拷贝
            db.execSQL("INSERT INTO " + tmpTable + " ("
                    + "cate_id,book_id"
                    + ")"
                    + " SELECT "
                    + "cate_id,book_id"
                    + " FROM book_category_relation");
            //删除原表
            db.execSQL("DROP TABLE book_category_relation");
            //建立新表
            db.execSQL("CREATE TABLE book_category_relation ("
                    + "cate_id integer"
                    + ", book_id text"
                    + ", server_tag text"
                    + ");");
            //从临时表拷贝回去
            db.execSQL("INSERT INTO book_category_relation ("
                    + "cate_id,book_id"
                    + ")"
                    + " SELECT "
                    + "cate_id,book_id"
                    + " FROM " + tmpTable);
            //删除临时表
            db.execSQL("DROP TABLE " + tmpTable);

            //重新填充
            if (books != null) {
                // The same happens for book_category_relation: only cate_id and book_id are copied
                // back, so server_tag is NULL in every row until
                // CategoryRelationDao.updateServerTags runs, and it stays NULL when the list is
                // null.
                CategoryRelationDao dao = new CategoryRelationDao(db);

                dao.updateServerTags(books);
            }
        }

        /** 重建书籍浏览历史表。 */
        private void recreateBookHistory(SQLiteDatabase db, List<ShelfBook> books) {
            //重建数据表
            db.execSQL("DROP TABLE IF EXISTS book_history");
            // Recreates book_history with the same columns as onCreate, after the DROP has
            // discarded all history rows. The book list is not read here.
            db.execSQL("CREATE TABLE book_history ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", title text"
                    + ", author text"
                    + ", description text"
                    + ", image text"
                    + ", finishflag text"
                    + ", categoryname text"
                    + ", star text"
                    + ", totalviews text"
                    + ", wordtotal text"
                    + ", lastupdate text"
                    + ", book_md text"
                    + ", server_tag text"
                    + ", book_url text"
                    + ", lastmodify integer"
                    + ");");
        }

        /** 更名下载过的书籍文件。 */
        private void renameBookFiles(SQLiteDatabase db, List<ShelfBook> books) {
            // A null list means there is nothing to rename.
            if (books != null) {
                // One try block surrounds the whole loop. The first exception stops the remaining
                // renames but is logged here, so upgradeTo265 still marks its transaction
                // successful.
                try {
                    for (int i = 0; i < books.size(); ++i) {
                        ShelfBook shelfBook = books.get(i);

                        // The old name uses only the book id; for example, bookid "42" gives
                        // "book_content_42.kt". The new name comes from BookHelper using both the
                        // id and the server tag.
                        String oldFileName = "book_content_" + shelfBook.getBookid() + ".kt";
                        String newFileName = BookHelper.getBookDownloadName(shelfBook.getBookid(), shelfBook.getServertag());
                        // The directory does not change between books, yet it is recomputed on
                        // every iteration.
                        String downloadDir = BookHelper.getBookDownloadDir(context);

                        File file = new File(APUtil.concatPath(downloadDir, oldFileName));
                        // Books that were never downloaded have no old file and are skipped.
                        if (file.exists()) {
                            // renameTo's boolean result is not checked. A failed rename leaves the
                            // old file in place, and the loop goes on to the next book.
                            file.renameTo(new File(APUtil.concatPath(downloadDir, newFileName)));
                        }
                    }
                } catch (Exception e) {
                    LogUtil.x(e);
                }
            }
        }

        /** 创建书签表。 */
        private void createBookmarkTable(SQLiteDatabase db) {
            // Same columns as the bookmark table in onCreate; this runs only when upgrading from
            // below 260.
            db.execSQL("CREATE TABLE bookmark ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", server_tag text"
                    + ", digest text"
                    + ", lastposition_chapter_id text"
                    + ", lastposition_chapter_title text"
                    + ", lastposition_byte_index integer"
                    + ", lastposition_char_index integer"
                    + ", isnative integer"
                    + ", create_time_millis integer"
                    + ");");
        }

        /** 重置不兼容的旧表。 */
        private void resetLegacyTables(SQLiteDatabase db) {
            // IF EXISTS keeps each of the six drops from failing when that old table is absent.
            db.execSQL("DROP TABLE IF EXISTS booksf");
            db.execSQL("DROP TABLE IF EXISTS booksq");
            db.execSQL("DROP TABLE IF EXISTS Bookmulu");
            db.execSQL("DROP TABLE IF EXISTS lastread");
            db.execSQL("DROP TABLE IF EXISTS auto");
            db.execSQL("DROP TABLE IF EXISTS hdbook");

            //再创建新表
            db.execSQL("CREATE TABLE book_shelf (_id integer primary key autoincrement, bookid text, title text, author text, description text, image text, finishflag text, categoryname text, star text, totalviews text, wordtotal text, lastupdate text, path text, catalog_content text, lastposition_chapter_id text, lastposition_byte_index integer, lastposition_char_index integer, isnative integer, hasnew text, lastposition_chapter_title text, last_chapter_title text, chapter_count_remain text, book_md text, book_new_md text, name_md5 text, author_md5 text, server_tag text, book_url text, hide integer, lastmodify integer);");
            // book_history is created here in its current form, but in the same upgrade the 254
            // step drops it and creates it again.
            db.execSQL("CREATE TABLE book_history (_id integer primary key autoincrement, bookid text, title text, author text, description text, image text, finishflag text, categoryname text, star text, totalviews text, wordtotal text, lastupdate text, book_md text, server_tag text, book_url text, lastmodify integer);");
        }

        /** 创建书籍排序表。 */
        private void createBookShelfOrderTable(SQLiteDatabase db) {
            // There is no transaction or catch here. An exception reaches onUpgrade and, under
            // SQLiteOpenHelper's contract for onUpgrade, rolls the whole upgrade back.
            db.execSQL("CREATE TABLE book_shelf_order (_id integer primary key autoincrement, bookid text, server_tag text, is_on_top integer);");
        }

        /** 创建书架元数据表。 */
        private void createBookShelfMetaTable(SQLiteDatabase db) {
            // Three text columns (meta_id, meta_key and meta_value) besides _id. The table is
            // created only here and in onCreate and never rebuilt.
            db.execSQL("CREATE TABLE book_shelf_meta (_id integer primary key autoincrement, meta_id text, meta_key text, meta_value text);");
        }

        /** 将书籍书架表升级到 250 版本。 */
        private void upgradeBookShelfTo250(SQLiteDatabase db) {
            // Adds hasnew. The 18 pre-250 columns other than _id are copied to book_shelf_backup
            // and back, and hasnew starts NULL. For example, a book row keeps its title and
            // reading position but gets a new _id and a NULL hasnew.
            db.beginTransaction();

            // The whole rebuild sits in one try block, so a failure at any statement skips the
            // mark below and nothing from this step persists.
            try {
                //重建数据表
                String tempTable = "book_shelf_backup";

                //建立临时表
                db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " ("
                        + "_id integer primary key autoincrement"
                        + ", bookid text"
                        + ", title text"
                        + ", author text"
                        + ", description text"
                        + ", image text"
                        + ", finishflag text"
                        + ", categoryname text"
                        + ", star text"
                        + ", totalviews text"
                        + ", wordtotal text"
                        + ", lastupdate text"
                        + ", path text"
                        + ", catalog_content text"
                        + ", lastposition_chapter_id text"
                        + ", lastposition_byte_index integer"
                        + ", lastposition_char_index integer"
                        + ", isnative integer"
                        + ", lastmodify integer"
                        + ");");
                //拷贝
                db.execSQL("INSERT INTO " + tempTable + " ("
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative"
                        + ",lastmodify"
                        + ")"
                        + " SELECT "
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative"
                        + ",lastmodify"
                        + " FROM book_shelf");
                //删除原表
                db.execSQL("DROP TABLE book_shelf");
                //建立新表
                db.execSQL("CREATE TABLE book_shelf ("
                        + "_id integer primary key autoincrement"
                        + ", bookid text"
                        + ", title text"
                        + ", author text"
                        + ", description text"
                        + ", image text"
                        + ", finishflag text"
                        + ", categoryname text"
                        + ", star text"
                        + ", totalviews text"
                        + ", wordtotal text"
                        + ", lastupdate text"
                        + ", path text"
                        + ", catalog_content text"
                        + ", lastposition_chapter_id text"
                        + ", lastposition_byte_index integer"
                        + ", lastposition_char_index integer"
                        + ", isnative integer"
                        + ", hasnew text"
                        + ", lastmodify integer"
                        + ");");
                //从临时表拷贝
                db.execSQL("INSERT INTO book_shelf ("
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative"
                        + ",lastmodify"
                        + ")"
                        + " SELECT "
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative"
                        + ",lastmodify"
                        + " FROM " + tempTable);

                //删除临时表
                db.execSQL("DROP TABLE " + tempTable);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.x(e);
            }

            // Rolls back when setTransactionSuccessful was skipped, leaving book_shelf in its
            // pre-250 shape.
            db.endTransaction();
        }

        /** 将书籍书架表升级到 251 版本。 */
        private void upgradeBookShelfTo251(SQLiteDatabase db) {
            // Adds lastposition_chapter_title, last_chapter_title and chapter_count_remain. The 19
            // columns of the 250 shape other than _id are copied through the temporary table, and
            // all three new columns start NULL.
            db.beginTransaction();

            try {
                String tempTable = "book_shelf_backup";

                //建立临时表
                db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " ("
                        + "_id integer primary key autoincrement"
                        + ", bookid text"
                        + ", title text"
                        + ", author text"
                        + ", description text"
                        + ", image text"
                        + ", finishflag text"
                        + ", categoryname text"
                        + ", star text"
                        + ", totalviews text"
                        + ", wordtotal text"
                        + ", lastupdate text"
                        + ", path text"
                        + ", catalog_content text"
                        + ", lastposition_chapter_id text"
                        + ", lastposition_byte_index integer"
                        + ", lastposition_char_index integer"
                        + ", isnative integer"
                        + ", hasnew text"
                        + ", lastmodify integer"
                        + ");");
                //拷贝
                db.execSQL("INSERT INTO " + tempTable + " ("
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew"
                        + ", lastmodify"
                        + ")"
                        + " SELECT "
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew"
                        + ", lastmodify"
                        + " FROM book_shelf");
                //删除原表
                db.execSQL("DROP TABLE book_shelf");
                //建立新表
                db.execSQL("CREATE TABLE book_shelf ("
                        + "_id integer primary key autoincrement"
                        + ", bookid text"
                        + ", title text"
                        + ", author text"
                        + ", description text"
                        + ", image text"
                        + ", finishflag text"
                        + ", categoryname text"
                        + ", star text"
                        + ", totalviews text"
                        + ", wordtotal text"
                        + ", lastupdate text"
                        + ", path text"
                        + ", catalog_content text"
                        + ", lastposition_chapter_id text"
                        + ", lastposition_byte_index integer"
                        + ", lastposition_char_index integer"
                        + ", isnative integer"
                        + ", hasnew text"
                        + ", lastposition_chapter_title text"
                        + ", last_chapter_title text"
                        + ", chapter_count_remain text"
                        + ", lastmodify integer"
                        + ");");
                //从临时表拷贝
                db.execSQL("INSERT INTO book_shelf ("
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew"
                        + ", lastmodify"
                        + ")"
                        + " SELECT "
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew"
                        + ", lastmodify"
                        + " FROM " + tempTable);
                //删除临时表
                db.execSQL("DROP TABLE " + tempTable);

                // After the rebuild, an UpdateBooksStateTask is handed to the reader model. It is
                // submitted before setTransactionSuccessful, so a throw from
                // ReaderSession.getInstance or from submit skips the mark and rolls back the
                // rebuild. The submitted task is ordinary Java work, and a later rollback does not
                // undo it.
                UpdateBooksStateTask updateBooksStateTask = new UpdateBooksStateTask(context);
                ReaderSession.getInstance(context).getReaderModel().submit(updateBooksStateTask);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.x(e);
            }

            db.endTransaction();
        }

        /** 将书籍书架表升级到 252 版本。 */
        private void upgradeBookShelfTo252(SQLiteDatabase db) {
            // Adds book_md, book_new_md, name_md5 and author_md5. The 22 columns of the 251 shape
            // other than _id are copied through the temporary table, and the four new columns
            // start NULL.
            db.beginTransaction();

            try {
                // Reuses the name book_shelf_backup. That works because each earlier step drops
                // its temporary table before it returns successfully.
                String tempTable = "book_shelf_backup";

                //建立临时表
                db.execSQL("CREATE TEMPORARY TABLE " + tempTable + " ("
                        + "_id integer primary key autoincrement"
                        + ", bookid text"
                        + ", title text"
                        + ", author text"
                        + ", description text"
                        + ", image text"
                        + ", finishflag text"
                        + ", categoryname text"
                        + ", star text"
                        + ", totalviews text"
                        + ", wordtotal text"
                        + ", lastupdate text"
                        + ", path text"
                        + ", catalog_content text"
                        + ", lastposition_chapter_id text"
                        + ", lastposition_byte_index integer"
                        + ", lastposition_char_index integer"
                        + ", isnative integer"
                        + ", hasnew text"
                        + ", lastposition_chapter_title text"
                        + ", last_chapter_title text"
                        + ", chapter_count_remain text"
                        + ", lastmodify integer"
                        + ");");
                //拷贝
                db.execSQL("INSERT INTO " + tempTable + " ("
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                        + ", last_chapter_title, chapter_count_remain"
                        + ", lastmodify"
                        + ")"
                        + " SELECT "
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                        + ", last_chapter_title, chapter_count_remain"
                        + ", lastmodify"
                        + " FROM book_shelf");
                //删除原表
                db.execSQL("DROP TABLE book_shelf");
                //建立新表
                db.execSQL("CREATE TABLE book_shelf ("
                        + "_id integer primary key autoincrement"
                        + ", bookid text"
                        + ", title text"
                        + ", author text"
                        + ", description text"
                        + ", image text"
                        + ", finishflag text"
                        + ", categoryname text"
                        + ", star text"
                        + ", totalviews text"
                        + ", wordtotal text"
                        + ", lastupdate text"
                        + ", path text"
                        + ", catalog_content text"
                        + ", lastposition_chapter_id text"
                        + ", lastposition_byte_index integer"
                        + ", lastposition_char_index integer"
                        + ", isnative integer"
                        + ", hasnew text"
                        + ", lastposition_chapter_title text"
                        + ", last_chapter_title text"
                        + ", chapter_count_remain text"
                        + ", book_md text"
                        + ", book_new_md text"
                        + ", name_md5 text"
                        + ", author_md5 text"
                        + ", lastmodify integer"
                        + ");");
                //从临时表拷贝
                db.execSQL("INSERT INTO book_shelf ("
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                        + ", last_chapter_title, chapter_count_remain"
                        + ", lastmodify"
                        + ")"
                        + " SELECT "
                        + "bookid,title,author,description"
                        + ",image,finishflag,categoryname,star"
                        + ",totalviews,wordtotal,lastupdate,path"
                        + ",catalog_content,lastposition_chapter_id,lastposition_byte_index"
                        + ",lastposition_char_index,isnative,hasnew, lastposition_chapter_title"
                        + ", last_chapter_title, chapter_count_remain"
                        + ", lastmodify"
                        + " FROM " + tempTable);
                //删除临时表
                db.execSQL("DROP TABLE " + tempTable);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.x(e);
            }

            // Rolls back when the mark was skipped, leaving the 251 shape in place while onUpgrade
            // still advances currentVersion to 252.
            db.endTransaction();
        }

        /** 创建书籍分类表。 */
        private void createBookCategoryTables(SQLiteDatabase db) {
            //分类表
            db.execSQL("CREATE TABLE book_category ("
                    + "cate_id integer primary key autoincrement"
                    + ", name text"
                    + ");");
            //书籍与分类关联表
            db.execSQL("CREATE TABLE book_category_relation ("
                    + "cate_id integer"
                    + ", book_id text"
                    + ", server_tag text"
                    + ");");
        }

        /** 重新创建书籍浏览历史表。 */
        private void recreateBookHistoryTable(SQLiteDatabase db) {
            //重建数据表
            db.execSQL("DROP TABLE IF EXISTS book_history");
            // Same shape as book_history in onCreate. Because of the DROP before it, every earlier
            // history row is lost, including any written since the reset in resetLegacyTables.
            db.execSQL("CREATE TABLE book_history ("
                    + "_id integer primary key autoincrement"
                    + ", bookid text"
                    + ", title text"
                    + ", author text"
                    + ", description text"
                    + ", image text"
                    + ", finishflag text"
                    + ", categoryname text"
                    + ", star text"
                    + ", totalviews text"
                    + ", wordtotal text"
                    + ", lastupdate text"
                    + ", book_md text"
                    + ", server_tag text"
                    + ", book_url text"
                    + ", lastmodify integer"
                    + ");");
        }
    }
}
