/*
 * Keeps a book's catalog incremental against the app's own API. fetchJson loads the catalog cached
 * in the bookshelf database, asks the update endpoint for chapters starting from the last cached
 * chapter id, appends them, and returns the merged list inside the directory response, which
 * getCatalog simply unwraps. getChapterContent posts the chapter id, book id and user id, passes
 * the returned data field to theServerBookpostRequest for the text, tries the whole exchange once
 * more if no text came back, and turns the markup into newline-separated paragraphs.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.response.TheServerBookContentResponse;
import com.drabelix.reader.internal.json.response.TheServerBookDirResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.DateUtil;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TheServerBookSource extends ChapterSource {

	public TheServerBookSource(Context context, ShelfBook book) {
		super(context, book);
	}

	@Override
	public <T> T fetchJson(Class<T> responseType) {
		TheServerBookDirResponse dirResponse = null;
		List<BookCatalogItem> originCatalogs = new ArrayList<BookCatalogItem>();
		try {
			String bookId = book.getBookid();
			BookshelfDao dao = BookshelfDao.getInstance(context);
			String originCatalogJson = dao.getCatalogContent(book.getBookid(), book.getServertag());
			if (!TextUtils.isEmpty(originCatalogJson)) {
				BookCatalog cachedCatalog = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(originCatalogJson, BookCatalog.class);
				// getChapterList may return null here. An empty list is used instead, because
				// later calls depend on originCatalogs being non-null.
				originCatalogs = cachedCatalog.getChapterList();
				if (originCatalogs == null) {
					originCatalogs = new ArrayList<BookCatalogItem>();
				}
			}
			int size = originCatalogs == null ? 0 : originCatalogs.size();
			// The last cached chapter id sets where the update starts: a cache ending in id 120
			// requests ".../update/<bookId>/120", and an empty cache sends "0".
			String indexId = size > 0 ? originCatalogs.get(size-1).getChapterId() : "0";
			String url= String.format("https://api.reader.example/books/update/%s/%s",bookId,indexId);

			String json = HttpHunter.getRequest(context, url);
			if (json != null && !TextUtils.isEmpty(json)) {
				Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
				JSONObject jsonObject = new JSONObject(json);
				// Data is parsed only when ret is the string "1"; getString throws when ret is
				// absent, and the catch then returns null.
				if (jsonObject != null && "1".equals(jsonObject.getString("ret")) && jsonObject.has("data"))
					dirResponse = gson.fromJson(jsonObject.getString("data"), TheServerBookDirResponse.class);
			}
			if (dirResponse != null){
				List<TheServerBookDirResponse.Chapters> serverChapters = dirResponse.getChapters();
				if (serverChapters!=null) {
					List<BookCatalogItem> cChapters = BookConverter.fromTheServerChapters(serverChapters,  bookId);
					if (cChapters != null && cChapters.size() > 0) {
						// Server chapters are appended after the cached ones with no duplicate
						// check, so the order is cache first, then updates.
						originCatalogs.addAll(cChapters);
					}
				}
				if (!TextUtils.isEmpty(dirResponse.getLastUpdateTime())){
					// The update time arrives as a numeric string; a non-numeric value throws, and
					// the response is returned without the merged list being set.
					dirResponse.setLastUpdateTime(DateUtil.formatTimestamp(Long.valueOf(dirResponse.getLastUpdateTime())));
				}
				// The merged list is only attached to the response; the cache in the database is
				// not rewritten here.
				dirResponse.setChapterList(originCatalogs);
			}
		} catch (Exception e) {
			LogUtil.x(e);
		}
		// The cast ignores responseType, so only TheServerBookDirResponse works as the requested
		// type.
		return (T) dirResponse;
	}

	@Override
	public List<BookCatalogItem> getCatalog() {
		// Null when no directory reply was parsed, even if a cached catalog exists.
		TheServerBookDirResponse data = fetchJson(TheServerBookDirResponse.class);
		List<BookCatalogItem> chapters = null;
		if (data != null) {
			chapters = data.getChapterList();
		}
		return chapters;
	}

	@Override
	public String getChapterContent(String chapterId, String bookId, Object extra) {
		String chapterText = null;
		try {
			HashMap<String, String> params = new HashMap<>();
			params.put("chapterId", chapterId);
			params.put("bookId", bookId);
			// Logged-out users still send the userId key, with an empty value.
			if (PreferenceStore.isLoggedIn(context)) {
				params.put("userId", PreferenceStore.getUid2(context));
			} else {
				params.put("userId", "");
			}
			String json = HttpHunter.postMap(context, "https://api.reader.example/books/chapters", params);
			TheServerBookContentResponse data = null;
			if (json != null) {
				data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, TheServerBookContentResponse.class);
			}
			if (data != null) {
				String payload = data.getData();
				if (!TextUtils.isEmpty(payload)) {
					chapterText = HttpHunter.theServerBookpostRequest(context, payload, null);
				}
				if (!TextUtils.isEmpty(chapterText)) {
					// Drops &nbsp;, ideographic and plain spaces, turns every tag into a newline
					// and collapses newline runs, so "<p>a b</p><p>c</p>" becomes "\nab\nc\n".
					chapterText = chapterText.replaceAll("&nbsp;", "").replaceAll("\u3000| ", "").replaceAll("<[^>]*>", "\n").replaceAll("\n+", "\n");
				} else {
					// No text on the first attempt: request the chapter once more
					String retryJson = HttpHunter.postMap(context, "https://api.reader.example/books/chapters", params);
					if (retryJson != null) {
						data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(retryJson, TheServerBookContentResponse.class);
					}
					// If the retry gets no reply, data still holds the first response, so its
					// payload is sent once more.
					if (data != null) {
						String retryPayload = data.getData();
						if (!TextUtils.isEmpty(retryPayload)) {
							chapterText = HttpHunter.theServerBookpostRequest(context, retryPayload, null);
						}
						if (!TextUtils.isEmpty(chapterText)) {
							chapterText = chapterText.replaceAll("&nbsp;", "").replaceAll("\u3000| ", "").replaceAll("<[^>]*>", "\n").replaceAll("\n+", "\n");
						}
					}
				}
				// Runs even when both attempts left chapterText null.
				chapterText = ReaderHelper.indentParagraphs(chapterText);
			} else {
				chapterText = null;
			}
		} catch (Exception e) {
			// An exception after text was fetched returns that text as it stood, possibly
			// uncleaned or not yet indented.
			LogUtil.x(e);
		}
		return chapterText;
	}

}
