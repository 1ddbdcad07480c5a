/*
 * Every search builds one GET address with the keyword URL-encoded as UTF-8 and fetches it through
 * HttpHunter. JSON answers are mapped into a response class by a Gson that reads only @Expose
 * fields. For the HTML sites, SITE_ROW runs over the page and each match becomes a StoreBook. All
 * HTML sites share searchSite and differ only in tag and base address. A null body becomes a null
 * result, while network and parse errors reach the caller as exceptions.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.json.response.TheServerBookListResponse;
import com.drabelix.reader.internal.json.response.ZhuiShuBookListResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches the book sources by keyword: the chapter server, zhuishu and sogou answer in JSON; the
 * spare sites answer with their search page, one row a book. A site's book keeps the site's server
 * tag, the book's catalog page as bookurl and its last path part as bookid, which is what the
 * tag's ChapterSource reads. Blocking: call it off the main thread.
 */
public class BookSourceSearcher {

	/** A row of a site's search page: the book's catalog link, its title, then its author. */
	private static final Pattern SITE_ROW = Pattern.compile(
			"<tr><td class=\"title\"><a href=\"([^\"]*)\"[^>]*>([^<]*)</a></td><td class=\"author\">([^<]*)</td></tr>");

	/**
	 * Shared instance, created lazily under the class lock in getInstance.
	 */
	private static BookSourceSearcher instance;

	/**
	 * Gson is thread-safe, so one instance serves every search made through this searcher.
	 */
	private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	/**
	 * The context argument is not used.
	 */
	public static synchronized BookSourceSearcher getInstance(Context context) {
		if (instance == null) {
			instance = new BookSourceSearcher();
		}
		return instance;
	}

	/**
	 * Returns a fresh searcher on every call, never the shared instance.
	 */
	public static BookSourceSearcher create2(Context context) {
		return new BookSourceSearcher();
	}

	public TheServerBookListResponse searchTheServer(String keyword, String page) throws Exception {
		// page is passed through as text, unchecked.
		String json = HttpHunter.get(String.format("https://api.reader.example/books/search?keyword=%s&page=%s",
				URLEncoder.encode(keyword, "UTF-8"), page));
		return json == null ? null : gson.fromJson(json, TheServerBookListResponse.class);
	}

	public ZhuiShuBookListResponse searchZhuiShu(String keyword, String page) throws Exception {
		// Turns a 1-based page into an offset of 20 results per page: page 1 gives start 0, and
		// page 3 gives 40. A non-numeric page throws NumberFormatException before any request is
		// made.
		int start = (Integer.parseInt(page) - 1) * 20;
		String json = HttpHunter.get(String.format("http://api.zhuishushenqi.com/book/fuzzy-search?query=%s&start=%d&limit=20",
				URLEncoder.encode(keyword, "UTF-8"), start));
		return json == null ? null : gson.fromJson(json, ZhuiShuBookListResponse.class);
	}

	public SouGouSearchBookResponse searchSogou(String keyword, String page) throws Exception {
		// page goes out unchanged as the p parameter.
		String json = HttpHunter.get(String.format("http://k.sogou.com/api/app/search?json=1&keyword=%s&p=%s",
				URLEncoder.encode(keyword, "UTF-8"), page));
		return json == null ? null : gson.fromJson(json, SouGouSearchBookResponse.class);
	}

	public List<StoreBook> searchLuoqiu(String keyword, String page) throws Exception {
		// Each site method supplies only the server tag stored on its books and the site's base
		// address; the request and parsing happen in searchSite.
		return searchSite("luoqiu", "http://www.luoqiu.com", keyword, page);
	}

	public List<StoreBook> searchBiquge(String keyword, String page) throws Exception {
		return searchSite("biquge", "http://www.biquzi.com", keyword, page);
	}

	public List<StoreBook> searchShuqi(String keyword, String page) throws Exception {
		return searchSite("shuqi", "http://www.shuqi6.com", keyword, page);
	}

	public List<StoreBook> searchMiaobige(String keyword, String page) throws Exception {
		return searchSite("miaobige", "http://www.miaobige.com", keyword, page);
	}

	public List<StoreBook> searchDingdian(String keyword, String page) throws Exception {
		return searchSite("dingdian", "http://www.dingdian.example", keyword, page);
	}

	public List<StoreBook> searchDingdianTwo(String keyword, String page) throws Exception {
		return searchSite("dingdian_two", "http://www.dingdian-two.example", keyword, page);
	}

	public List<StoreBook> searchDingdianThree(String keyword, String page) throws Exception {
		return searchSite("dingdian_three", "http://www.dingdian-three.example", keyword, page);
	}

	public List<StoreBook> search250sy(String keyword, String page) throws Exception {
		return searchSite("250sy", "http://www.250sy.example", keyword, page);
	}

	public List<StoreBook> search35zw(String keyword, String page) throws Exception {
		return searchSite("35zw", "http://www.35zw.example", keyword, page);
	}

	public List<StoreBook> search80dzs(String keyword, String page) throws Exception {
		return searchSite("80dzs", "http://www.80dzs.example", keyword, page);
	}

	public List<StoreBook> search45xs(String keyword, String page) throws Exception {
		return searchSite("45xs", "http://www.45xs.example", keyword, page);
	}

	public List<StoreBook> searchNunusf(String keyword, String page) throws Exception {
		return searchSite("nunusf", "http://www.nunusf.example", keyword, page);
	}

	public List<StoreBook> searchYueduku(String keyword, String page) throws Exception {
		return searchSite("yueduku", "http://www.yueduku.example", keyword, page);
	}

	public List<StoreBook> searchMcwx(String keyword, String page) throws Exception {
		return searchSite("mcwx", "http://www.mcwx.example", keyword, page);
	}

	public List<StoreBook> searchLiumao(String keyword, String page) throws Exception {
		return searchSite("liumao", "http://www.liumao.example", keyword, page);
	}

	public List<StoreBook> searchYouyisi(String keyword, String page) throws Exception {
		return searchSite("youyisi", "http://www.youyisi.example", keyword, page);
	}

	public List<StoreBook> searchMianhuatang(String keyword, String page) throws Exception {
		return searchSite("mianhuatang", "http://www.mianhuatang.example", keyword, page);
	}

	public List<StoreBook> searchWksz(String keyword, String page) throws Exception {
		return searchSite("wksz", "http://www.wksz.example", keyword, page);
	}

	public List<StoreBook> searchKlxsw(String keyword, String page) throws Exception {
		return searchSite("klxsw", "http://www.klxsw.example", keyword, page);
	}

	/**
	 * One page (from 0) of the site's search page, in GBK. A link relative to the site is made
	 * whole; an unreachable site gives null.
	 */
	private List<StoreBook> searchSite(String tag, String site, String keyword, String page) throws Exception {
		// All sites are queried on the same article-search path, with searchkey and page as query
		// parameters.
		String html = HttpHunter.get(String.format("%s/modules/article/search.php?searchkey=%s&page=%s",
				site, URLEncoder.encode(keyword, "UTF-8"), page), "GBK");
		if (html == null) {
			return null;
		}
		// A page that loads but has no matching rows gives an empty list, not null, so callers can
		// tell "no results" from "no page".
		List<StoreBook> books = new ArrayList<StoreBook>();
		Matcher m = SITE_ROW.matcher(html);
		while (m.find()) {
			// An href starting with "/" is appended to the site's base address; any other href is
			// kept as it is.
			String url = m.group(1).startsWith("/") ? site + m.group(1) : m.group(1);
			// One trailing slash is dropped so the id is the last path part: an href ending in
			// /book/123/ gives 123.
			String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
			StoreBook book = new StoreBook();
			book.setServertag(tag);
			// When the path has no slash, lastIndexOf returns -1 and the whole path becomes the
			// id.
			book.setBookid(path.substring(path.lastIndexOf('/') + 1));
			book.setBookurl(url);
			// Title and author are trimmed of the whitespace around them in the table cells.
			book.setTitle(m.group(2).trim());
			book.setAuthor(m.group(3).trim());
			books.add(book);
		}
		// Logs the number of books found for each site and keyword.
		LogUtil.i(tag + " search " + keyword + ": " + books.size());
		return books;
	}
}
