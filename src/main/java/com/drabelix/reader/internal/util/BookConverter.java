/*
 * Converts book, chapter, category and bookshelf records from several remote sources into the
 * app's shared types, mostly StoreBook, BookCatalogItem and ShelfBook, and converts bookshelf and
 * user-list entries back for requests. Each list method returns a new, possibly empty list and
 * treats a null input as empty. Each converted record is tagged with a server tag string.
 * getServerTagMap pairs each tag with a type code, and ReaderHelper lookups over that map
 * translate between the two when records go to or come from requests. For one tag, the id sent out
 * is the md value, and the md value is filled from the incoming id, so round trips keep the same
 * identifier.
 */
package com.drabelix.reader.internal.util;

import android.text.TextUtils;

import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StoreBookInfo;
import com.drabelix.reader.internal.json.entity.BaiDuBook;
import com.drabelix.reader.internal.json.entity.BaiDuBookCateItem;
import com.drabelix.reader.internal.json.entity.BaiDuBookChapterInfo;
import com.drabelix.reader.internal.json.entity.BookCategory;
import com.drabelix.reader.internal.json.entity.ChapterInfo;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.TheServerBook;
import com.drabelix.reader.internal.json.entity.UserBookListItem;
import com.drabelix.reader.internal.json.entity.ZhuiShuBook;
import com.drabelix.reader.internal.json.request.SynchronizeBookshelfListRequest;
import com.drabelix.reader.internal.json.response.TheServerBookDirResponse;
import com.drabelix.reader.internal.json.response.ZhuiShuBookDirResponse;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * 转换帮助类
 */
public class BookConverter {

   public static List<BookCatalogItem> fromChapterInfos(List<ChapterInfo> chapterInfos){
       List<BookCatalogItem> catalogItems = new ArrayList<>();
       if (chapterInfos != null){
           for (ChapterInfo info : chapterInfos) {
               BookCatalogItem item = new BookCatalogItem();
                // The chapter id prefers cmd and falls back to the URL when cmd is null or empty,
                // so an item always gets some id as long as the URL exists.
                String cmd = info.getCmd();
                if(!TextUtils.isEmpty(cmd)){
                    item.setChapterId(info.getCmd());
                }else{
                    item.setChapterId(info.getUrl());
                }
               item.setChapterTitle(info.getName());
               item.setUrl(info.getUrl());
               catalogItems.add(item);
           }
       }
       return catalogItems;
   }

    public static List<BookCatalogItem> fromZhuiShuChapters(List<ZhuiShuBookDirResponse.Chapter> chapters){
        List<BookCatalogItem> catalogItems = new ArrayList<>();
        if (chapters != null){
            for (ZhuiShuBookDirResponse.Chapter chapter : chapters) {
                BookCatalogItem item = new BookCatalogItem();
                // The link serves as both chapter id and URL, so these items cannot be told apart
                // by id and link.
                item.setChapterId(chapter.getLink());
                item.setChapterTitle(chapter.getTitle());
                item.setUrl(chapter.getLink());
                catalogItems.add(item);
            }
        }
        return catalogItems;
    }

    public static List<BookCatalogItem> fromBaiDuChapters(List<BaiDuBookChapterInfo> chapterInfos){
        List<BookCatalogItem> catalogItems = new ArrayList<>();
        if (chapterInfos != null){
            for (BaiDuBookChapterInfo info : chapterInfos) {
                BookCatalogItem item = new BookCatalogItem();
                item.setChapterId(info.getCid());
                item.setChapterTitle(info.getText());
                item.setUrl(info.getHref());
                catalogItems.add(item);
            }
        }
        return catalogItems;
    }

    public static List<BookCatalogItem> fromChapterInfoById(List<ChapterInfo> chapterInfos){
        List<BookCatalogItem> catalogItems = new ArrayList<>();
        if (chapterInfos != null){
            for (ChapterInfo info : chapterInfos) {
                BookCatalogItem item = new BookCatalogItem();
                // This differs from fromChapterInfos: here the id and title come from the
                // chapterid and chaptertitle fields, and cmd and name are ignored.
                item.setChapterId(info.getChapterid());
                item.setChapterTitle(info.getChaptertitle());
                item.setUrl(info.getUrl());
                catalogItems.add(item);
            }
        }
        return catalogItems;
    }

    public static List<StoreBook> fromBaiDuBooks(List<BaiDuBook> booksFromSearch){
        List<StoreBook> books = new ArrayList<>();
        if (booksFromSearch != null){
            for (BaiDuBook book : booksFromSearch){
                StoreBook storeBook = new StoreBook();
                storeBook.setBookid(book.getGid());
                storeBook.setImage(book.getCoverImage());
                storeBook.setTitle(book.getTitle());
                // The finish flag is fixed to "0" for every book from this source, and the
                // source's own status goes into a separate field.
                storeBook.setFinishflag("0");
                storeBook.setAuthor(book.getAuthor());
                storeBook.setDescription(book.getSummary());
                storeBook.setCategoryname(book.getCategory());
                storeBook.setStatus(book.getStatus());
                storeBook.setTotalviews(book.getRec_con());
                storeBook.setServertag("baidu");
                books.add(storeBook);
            }
        }
        return books;
    }

    public static List<BookCategory> fromBaiDuCategories(List<BaiDuBookCateItem> categoryFromHome){
        List<BookCategory> targets = new ArrayList<>();
        if (categoryFromHome != null){
            for (BaiDuBookCateItem item : categoryFromHome){
                BookCategory category = new BookCategory();
                category.setId(item.getCateid());
                category.setTitle(item.getCatename());
                // The description field holds the first novel value, not a text description.
                category.setDescription(item.getFirstnovel());
                targets.add(category);
            }
        }
        return targets;
    }

    public static List<StoreBook> fromSouGouBooks(List<SouGouBook> books){
        List<StoreBook> targets = new ArrayList<>();
        if (books != null){
            for (SouGouBook book : books){
                StoreBook storeBook = new StoreBook();
                String imageUrl = book.getPicurl();
                // The cover URL passes through stripRParam, so a trailing or inner r parameter is
                // removed before the image is stored.
                storeBook.setImage(stripRParam(imageUrl));
                storeBook.setTitle(book.getBookname());
                storeBook.setFinishflag(book.getStatus());
                storeBook.setAuthor(book.getAuthor());
                storeBook.setDescription(book.getDesc());
                storeBook.setMd(book.getMd());
                storeBook.setBookid(book.getBookid());
                storeBook.setNamemd5(book.getNameMD5());
                storeBook.setAuthormd5(book.getAuthorMD5());
                storeBook.setServertag("sougou");
                targets.add(storeBook);
            }
        }
        return targets;
    }
    /**
     * 去除&r=或?r=这个参数.
     */
    public static String stripRParam(String str){
        try {
            if(str != null){
                int indexOf = str.indexOf("&r=");
                int length = str.length();
                indexOf = indexOf < 0 ? str.indexOf("?r=") : indexOf;
                if(indexOf >=0){
                    int indexOf1 = str.indexOf("&", indexOf + 1);
                    indexOf1 = indexOf1 < 0 ? str.indexOf("?", indexOf + 1) : indexOf1;
                    indexOf1 = indexOf1 < 0 ? str.length() : indexOf1;
                    // When the parameter opens with '?' and another parameter follows, both bounds
                    // move one character right, so the '?' stays and the following '&' is removed,
                    // keeping the query valid.
                    if(str.charAt(indexOf) == '?' && indexOf1 < length && str.charAt(indexOf1) == '&'){
                        indexOf++;
                        indexOf1++;
                    }
                    // This check guards against an empty range, in which case nothing is removed.
                    if(indexOf < indexOf1){
                        String replaceStr = str.substring(indexOf,indexOf1);
                        return str.replace(replaceStr, "");
                    }
                }
            }
        }catch (Exception e){}
        return str;
    }

    public static List<StoreBook> fromZhuiShuBooks(List<ZhuiShuBook> zhuiShuBooks){
        List<StoreBook> books = new ArrayList<>();
        if (zhuiShuBooks != null){
            for (ZhuiShuBook book : zhuiShuBooks){
                StoreBook storeBook = new StoreBook();
                storeBook.setBookid(book.get_id());

                String url = book.getCover();
                // Books with an empty or null cover are skipped entirely, because every other
                // field and the add call sit inside this branch.
                if(!TextUtils.isEmpty(book.getCover())){
                    // A cover that starts with "/agent/" has that prefix removed, leaving the URL
                    // behind it.
                    if(url.indexOf("/agent/") == 0){
                        url = url.substring("/agent/".length());
                    }
                    String imgUrl = "";
                    try {
                        // A '%' not followed by two hex digits is escaped to "%25" first, so
                        // URLDecoder does not reject it. For example, "a%zz" becomes "a%25zz" and
                        // decodes back to "a%zz".
                        url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                        //保留加号,避免解码成空格
                        url = url.replaceAll("\\+", "%2B");
                        imgUrl = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // If decoding produced nothing, the prepared but undecoded url is stored
                    // instead.
                    if(TextUtils.isEmpty(imgUrl)){
                        storeBook.setImage(url);
                    }else{
                        storeBook.setImage(imgUrl);
                    }
                    storeBook.setTitle(book.getTitle());
                    storeBook.setAuthor(book.getAuthor());
                    storeBook.setDescription(book.getShortIntro());
                    storeBook.setCategoryname(book.getCat());
                    storeBook.setServertag("zhuishu");
                    books.add(storeBook);
                }
            }
        }
        return books;
    }

    public static List<ShelfBook> toShelfBooks(List<SynchronizeBookshelfListRequest.BookShelf> books){
        List<ShelfBook> shelfBooks = new ArrayList<>();
        if (books != null){
            for (SynchronizeBookshelfListRequest.BookShelf bookShelf : books) {
                ShelfBook book = new ShelfBook();
                // Entries with an empty or null book id are dropped, so the result can be shorter
                // than the input.
                String bookId = bookShelf.getBookid();
                if(!TextUtils.isEmpty(bookId)){
                    book.setBookid(bookId);
                    // The tag is set before the isSouGouBook check, because that check runs on
                    // this new book. The check copies the id into bookmd, matching the reverse
                    // step in toBookShelves.
                    book.setServertag(ReaderHelper.lookupKey(bookShelf.getType(), null, getServerTagMap()));
                    if(book.isSouGouBook()){
                        book.setBookmd(bookId);
                    }
                    book.setAuthor(bookShelf.getAuthor());
                    book.setTitle(bookShelf.getTitle());
                    book.setImage(bookShelf.getImage());
                    book.setLastpositionChapterId(bookShelf.getChapterid());
                    book.setLastpositionChapterTitle(bookShelf.getChaptertitle());
                    book.setManualclassify(bookShelf.getManualclassify());
                    book.setBookurl(bookShelf.getBookurl());
                    book.setHide(bookShelf.getHide());
                    shelfBooks.add(book);
                }
            }
        }
        return shelfBooks;
    }

    public static List<SynchronizeBookshelfListRequest.BookShelf> toBookShelves(List<ShelfBook> shelfBooks){
        List<SynchronizeBookshelfListRequest.BookShelf> books = new ArrayList<>();
        if (shelfBooks != null){
            for (ShelfBook shelfBook : shelfBooks) {
                SynchronizeBookshelfListRequest.BookShelf book = new SynchronizeBookshelfListRequest.BookShelf();
                // The id starts as the book id and is replaced by bookmd below only for that tag
                // and only when bookmd is non-empty.
                book.setId(shelfBook.getBookid());
                book.setAuthor(shelfBook.getAuthor());
                book.setTitle(shelfBook.getTitle());
                book.setImage(shelfBook.getImage());
                //搜狗书籍的id使用md
                if(shelfBook.isSouGouBook()){
                    if(!TextUtils.isEmpty(shelfBook.getBookmd())){
                        book.setId(shelfBook.getBookmd());
                    }
                }
                // The tag string becomes a type code through getServerTagMap. This is the reverse
                // of the lookup in toShelfBooks.
                book.setType(ReaderHelper.lookupValue(shelfBook.getServertag(), null, getServerTagMap()));
                book.setChapterid(shelfBook.getLastpositionChapterId());
                book.setChaptertitle(shelfBook.getLastpositionChapterTitle());
                book.setManualclassify(shelfBook.getManualclassify());
                book.setBookurl(shelfBook.getBookurl());
                book.setHide(shelfBook.getHide());
                books.add(book);
            }
        }
        return books;
    }

    /**
     * storeBook must not be null, because it is dereferenced without a check. As in toBookShelves,
     * the md value replaces the id for the matching tag when md is non-empty.
     */
    public static UserBookListItem toUserBookListItem(StoreBook storeBook){
        UserBookListItem item = new UserBookListItem();
        item.setId(storeBook.getBookid());
        item.setTitle(storeBook.getTitle());
        item.setAuthor(storeBook.getAuthor());
        item.setImage(storeBook.getImage());
        if(storeBook.isSouGouBook()){
            if(!TextUtils.isEmpty(storeBook.getMd())){
                item.setId(storeBook.getMd());
            }
        }
        item.setType(ReaderHelper.lookupValue(storeBook.getServertag(), null, getServerTagMap()));
        item.setBookurl(storeBook.getBookurl());
        return item;
    }

    /**
     * item must not be null. The tag is resolved first so that isSouGouBook can copy the incoming
     * id into md, which is what toUserBookListItem sends back out as the id.
     */
    public static StoreBook toStoreBook(UserBookListItem item){
        StoreBook book = new StoreBook();
        book.setBookid(item.getBookid());
        book.setServertag(ReaderHelper.lookupKey(item.getType(), null, getServerTagMap()));
        if(book.isSouGouBook()){
            book.setMd(item.getBookid());
        }
        book.setTitle(item.getTitle());
        book.setAuthor(item.getAuthor());
        book.setImage(item.getImage());
        book.setBookurl(item.getBookurl());
        return book;
    }

    /**
     * A new map is built on every call. Keys are the tag strings set by the converters, and values
     * are the type codes used in requests. All 23 values are distinct, so a lookup by code maps
     * back to one tag.
     */
    public static HashMap<String, String> getServerTagMap(){
        HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("kuaiting", "2");
        hashMap.put("sougou", "1");
        hashMap.put("biquge", "100");
        hashMap.put("luoqiu", "103");
        hashMap.put("shuqi", "102");
        hashMap.put("dingdian", "101");
        hashMap.put("miaobige", "106");
        hashMap.put("250sy", "107");
        hashMap.put("35zw", "108");
        hashMap.put("80dzs", "109");
        hashMap.put("dingdian_two", "110");
        hashMap.put("dingdian_three", "111");
        hashMap.put("45xs", "112");
        hashMap.put("yueduku", "113");
        hashMap.put("mcwx", "115");
        hashMap.put("dibaqu", "116");
        hashMap.put("liumao", "117");
        hashMap.put("youyisi", "118");
        hashMap.put("mianhuatang", "119");
        hashMap.put("wksz", "120");
        hashMap.put("klxsw", "121");
        hashMap.put("zhuishu", "201");
        hashMap.put("server", "5");

        return hashMap;
    }

    public static List<StoreBook> fromTheServerBooks(List<TheServerBook> books){
        List<StoreBook> result = new ArrayList<>();
        if(books != null){
            for (TheServerBook book : books) {
                StoreBook b = new StoreBook();
                // String concatenation turns the numeric id into the text book id.
                b.setBookid(""+book.getId());
                b.setImage(book.getCoverUrl());
                b.setTitle(book.getName());
                b.setAuthor(book.getAuthor());
                b.setDescription(book.getIntro());
                b.setCategoryname(book.getCategoryName());
                b.setServertag("server");
                result.add(b);
            }
        }
        return result;
    }

    public static List<BookCatalogItem> fromTheServerChapters(List<TheServerBookDirResponse.Chapters> chaptersList, String bookId){
        List<BookCatalogItem> catalogItems = new ArrayList<>();
        if (chaptersList != null){
            for (TheServerBookDirResponse.Chapters chapter : chaptersList) {
                BookCatalogItem item = new BookCatalogItem();
                item.setChapterId(chapter.getId());
                item.setChapterTitle(chapter.getName());
                // The URL field of every item is set to the book id passed in, not to a chapter
                // address, so all items from one call share it.
                item.setUrl(bookId);
                catalogItems.add(item);
            }
        }
        return catalogItems;
    }

    public static List<StoreBook> fromStoreBookInfos(List<StoreBookInfo> storeBooks){
        List<StoreBook> result = new ArrayList<>();
        if(storeBooks != null && storeBooks.size() > 0){
            for (StoreBookInfo book : storeBooks) {
                StoreBook b = new StoreBook();
                // The book id field is preferred, and the id field is used when it is null or
                // empty.
                if(TextUtils.isEmpty(book.getBookId())){
                    b.setBookid(book.getId());
                }else{
                    b.setBookid(book.getBookId());
                }
                b.setImage(book.getCoverUrl());
                b.setTitle(book.getName());
                b.setAuthor(book.getAuthor());
                b.setDescription(book.getIntro());
                b.setCategoryname(book.getCategoryName());
                b.setServertag("server");
                result.add(b);
            }
        }
        return result;
    }
}
