/*
 * Static helpers for a book reader. They clean HTML chapter text into indented plain paragraphs,
 * read chapter numbers from titles, and reconcile a refreshed catalog with the old one.
 * removeStaleChapters deletes cached chapters whose titles changed, keying each deletion by
 * computeChapterMd5. restoreLastPosition remaps the saved reading position, falling back to
 * isSameChapter, which uses parseChapterNumber and chineseNumeralToInt. matchGroup supplies every
 * regex lookup. Brightness, time-label, notification, drawable and bitmap helpers stand alone, and
 * the only shared state touched is the notification id counter in ReaderConstants.
 */
package com.drabelix.reader.internal.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.FileUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.PixelUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.ReaderConstants;
import com.drabelix.reader.internal.activity.WebActivity;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.BookHelper;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sybelix.plus.reader.db.ChapterTable;

/**
 * Every member is static and the class declares no fields, so the helpers can be called in any
 * order.
 */
public class ReaderHelper {

    /**
     * 比较字符串中的数字
     */
    public static int compareNumeric(String stringA, String stringB) {
        // Empty or null strings count as 0. If stringA parses but stringB throws, b keeps 0 and
        // the comparison still runs: "7" against "x" returns 1.
        int a = 0, b = 0;
        try {
            if (TextUtils.isEmpty(stringA)) {
                a = 0;
            } else {
                a = Integer.parseInt(stringA);
            }
            if (TextUtils.isEmpty(stringB)) {
                b = 0;
            } else {
                b = Integer.parseInt(stringB);
            }
        } catch (Exception e) {
        }
        if (a > b) {
            return 1;
        } else if (a == b) {
            return 0;
        } else {
            return -1;
        }
    }

    public static int getScreenBrightness(Context context) {
        int value = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            // The system value runs 0 to 255 and is scaled to a 0 to 100 percentage. For example,
            // 128 * 100 / 255.0 = 50.19, truncated to 50. Any failure returns 0.
            value = (int) (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS)*100/255.0f);
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static void setScreenBrightness(Activity activity, int brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 sets the window to follow the system brightness, not a fixed level.
        if (brightness == -1) {
            lp.screenBrightness = -1;
        } else {
            if(brightness > 100) brightness = 100;
            else if(brightness < 0) brightness = 0;
            // After clamping to 0..100, a 0 is raised to 1, so the window gets at least 0.01. For
            // example, 50 becomes 0.5.
            lp.screenBrightness = (brightness <= 0 ? 1 : brightness)/100.0f;
        }
        window.setAttributes(lp);
    }

    public static String formatTimestamp(String timestamp) {
        SimpleDateFormat monthTimeFormat = new SimpleDateFormat("MM/dd HH:mm");
        SimpleDateFormat yearTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        String timeDiffString = "";
        // The string holds epoch seconds, hence the factor of 1000. An empty string, or a time
        // equal to or later than now, returns "".
        if (!TextUtils.isEmpty(timestamp)) {
            long time = Long.parseLong(timestamp) * 1000;
            long now = System.currentTimeMillis();
            long diff = now - time;
            if (diff > 0) {
                Date oneDate = new Date(time);
                Date nowDate = new Date(now);
                // Calendar fields are compared from year down to second, and the first field where
                // now is larger picks the label. A different year gives the full date; a different
                // month or day gives month/day. Within the same day the label is the difference of
                // that single field, not of elapsed time, so 10:50 to 11:05 reads as 1 hour.
                // Because diff > 0, earlier fields are known to be equal when a later one is
                // checked.
                if (nowDate.getYear() > oneDate.getYear()) {
                    timeDiffString = yearTimeFormat.format(oneDate);
                } else if (nowDate.getMonth() > oneDate.getMonth()) {
                    timeDiffString = monthTimeFormat.format(oneDate);
                } else if (nowDate.getDate() > oneDate.getDate()) {
                    timeDiffString = monthTimeFormat.format(oneDate);
                } else if (nowDate.getHours() > oneDate.getHours()) {
                    timeDiffString = (nowDate.getHours() - oneDate.getHours()) + "小时前";
                } else if (nowDate.getMinutes() > oneDate.getMinutes()) {
                    timeDiffString = (nowDate.getMinutes() - oneDate.getMinutes()) + "分钟前";
                } else if (nowDate.getSeconds() > oneDate.getSeconds()) {
                    timeDiffString = (nowDate.getSeconds() - oneDate.getSeconds()) + "秒前";
                } else {
                    timeDiffString = "刚刚";
                }
            }
        }
        return timeDiffString;
    }

    public static String formatTimestamp(Long timestamp) {
        SimpleDateFormat monthTimeFormat = new SimpleDateFormat("MM/dd HH:mm");
        SimpleDateFormat yearTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        String timeDiffString = "";
        // Unlike the String overload, this one takes milliseconds, and both null and 0 return "".
        if (timestamp != null && timestamp != 0) {
            long time = timestamp;
            long now = System.currentTimeMillis();
            long diff = now - time;
            if (diff > 0) {
                Date oneDate = new Date(time);
                Date nowDate = new Date(now);
                if (nowDate.getYear() > oneDate.getYear()) {
                    timeDiffString = yearTimeFormat.format(oneDate);
                } else if (nowDate.getMonth() > oneDate.getMonth()) {
                    timeDiffString = monthTimeFormat.format(oneDate);
                } else if (nowDate.getDate() > oneDate.getDate()) {
                    timeDiffString = monthTimeFormat.format(oneDate);
                } else if (nowDate.getHours() > oneDate.getHours()) {
                    timeDiffString = (nowDate.getHours() - oneDate.getHours()) + "小时前";
                } else if (nowDate.getMinutes() > oneDate.getMinutes()) {
                    timeDiffString = (nowDate.getMinutes() - oneDate.getMinutes()) + "分钟前";
                } else if (nowDate.getSeconds() > oneDate.getSeconds()) {
                    timeDiffString = (nowDate.getSeconds() - oneDate.getSeconds()) + "秒前";
                } else {
                    timeDiffString = "刚刚";
                }
            }
        }
        return timeDiffString;
    }

    public static void openWebPage(Context context, String title, String url) {
        // WebActivity receives the page through the "title" and "url" extras.
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("url",url);
        context.startActivity(intent);
    }

    public static String stripHtml(String rawcontents) {
        // Order matters. Script blocks go first so their body text is not left behind once the
        // bare tags are stripped. Opening p tags become a two-character full-width indent, and
        // every other tag becomes a newline.
        if (rawcontents == null) return null;
        String contents = rawcontents;
        try {
            // 过滤script标签
            Pattern pScript = Pattern.compile("<script(.*?)</script>", Pattern.CASE_INSENSITIVE);
            contents = pScript.matcher(contents).replaceAll("\n");

            // 过滤p标签
            contents = contents.replaceAll("<p(.*?)>", "　　");

            // 过滤html标签
            Pattern pHtml = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
            contents = pHtml.matcher(contents).replaceAll("\n");
        } catch (Exception e) {
            LogUtil.x(e);
        }
        // Collapses runs of blank or whitespace-only lines that the tag replacement produced into
        // one newline. This runs even when the regex block above failed.
        contents = contents.replaceAll("\\n((\\s*?)\\n)+", "\n");
        contents = contents.replace("&nbsp;", " ");
        contents = contents.replace("&quot;", "\"");
        contents = contents.replace("&lt;", "<");
        contents = contents.replace("&gt;", ">");
        // These two literal fragments are removed from the text verbatim.
        contents = contents.replace("shipei_x()", "");
        contents = contents.replace("shuqi_6();", "");
        contents = contents.trim();
        // Leading ASCII spaces, and then full-width spaces, after each newline are stripped so
        // that indentParagraphs can apply one uniform indent.
        contents = contents.replaceAll("\n[ ]+", "\n");
        contents = contents.replaceAll("\n[　]+", "\n");
        contents = indentParagraphs(contents);
        return contents;
    }

    public static String indentParagraphs(String contents) {
        // 统一段落样式
        if (contents != null) {
            int pos = contents.indexOf('\n');
            if (pos != -1 && contents.length() > pos + 1 && contents.charAt(pos + 1) != ' ' && contents.charAt(pos + 1) != '　') {
                contents = contents.replace("\n", "\n　　");
            }
            // An empty string is returned unchanged, and a null returns null.
            if (contents.length() > 0 && contents.charAt(0) != ' ' && contents.charAt(0) != '　') {
                contents = "　　" + contents;
            }
        }
        return contents;
    }

    public static String getUrlOrigin(String url) {
        String host = "";
        try {
            Uri uri = Uri.parse(url);
            host = uri.getScheme() + "://" + uri.getHost();
        } catch (Exception e) {
            LogUtil.x(e);
        }
        return host;
    }

    public static String getParentDirectory(String url) {
        return matchGroup(url, "^(.*/)[^/]*$", 1);
    }

    public static boolean removeStaleChapters(Context context, ShelfBook book, List<BookCatalogItem> oldItems, List<BookCatalogItem> newItems) {
        boolean stale = false;
        // Returns true when the catalog tail changed: an id kept its place but got a new title, or
        // the last chapter id differs. A null list returns false.
        if (oldItems == null || newItems == null) return stale;
        // 比较旧的目录
        ChapterTable chapterTable = null;
        try {
            // Both loops walk back over at most the last five entries of each list. With fewer
            // than five items the index drops below zero and throws, and the catch ends the scan
            // early.
            for (int i = newItems.size() - 1; i >= newItems.size() - 5; i --) {
                BookCatalogItem newItem = newItems.get(i);
                boolean found = false;
                for (int j = oldItems.size() - 1; j >= oldItems.size() - 5; j --) {
                    BookCatalogItem oldItem = oldItems.get(j);
                    if (newItem.getChapterId().equals(oldItem.getChapterId())) {
                        // When the same id now has a different title, the cached chapter stored
                        // under the old title and id key is deleted. The ChapterTable is opened
                        // once, on first need, and closed at the end of the method.
                        if (!newItem.getChapterTitle().equals(oldItem.getChapterTitle())) {
                            if (chapterTable == null) {
                                chapterTable = ChapterTable.from(context, BookHelper.getBookDownloadDir(context),
                                        BookHelper.getBookDownloadName(book.getBookid(), book.getServertag()));
                            }
                            // 删除下载的章节数据
                            chapterTable.delete(oldItem.getChapterId(), ReaderHelper.computeChapterMd5(oldItem.getChapterTitle(), oldItem.getChapterId()));
                            stale = true;
                        } else {
                            found = true;
                        }
                        break;
                    }
                }
                // The first new item, counted from the end, whose id and title both match means
                // the older chapters line up, so scanning stops.
                if (found) break;
            }
        } catch (Exception e) {
            // ignore
        }
        // With no renamed chapter, a different last chapter id still marks the catalog as changed.
        if (!stale && newItems.size() > 0 && oldItems.size() > 0) {
            BookCatalogItem newItem = newItems.get(newItems.size() - 1);
            BookCatalogItem oldItem = oldItems.get(oldItems.size() - 1);
            if (newItem.getChapterId() != null && !newItem.getChapterId().equals(oldItem.getChapterId())) {
                stale = true;
            }
        }
        if (chapterTable != null) {
            chapterTable.close();
        }
        return stale;
    }

    public static void restoreLastPosition(Context context, ShelfBook book, List<BookCatalogItem> oldItems, List<BookCatalogItem> newItems) {
        // 还原阅读位置
        BookshelfDao dao = BookshelfDao.getInstance(context);
        String oldLastChapterId = dao.getColumnValue(book.getBookid(), book.getServertag(), "lastposition_chapter_id");
        String oldLastChapterTitle = dao.getColumnValue(book.getBookid(), book.getServertag(), "lastposition_chapter_title");
        // This column holds how many chapters lay after the saved position. It is turned into a
        // start index near where the chapter should sit.
        String oldLastChapterCount = dao.getColumnValue(book.getBookid(), book.getServertag(), "chapter_count_remain");
        if (TextUtils.isEmpty(oldLastChapterId) || TextUtils.isEmpty(oldLastChapterTitle)) return;
        if (newItems == null || newItems.isEmpty()) return;
        int pos = 0;
        if (!TextUtils.isEmpty(oldLastChapterCount)) {
            try {
                pos = Integer.parseInt(oldLastChapterCount);
                if (oldItems != null && oldItems.size() > 0) {
                    // Counted back from the end of the old list, or of the new list if there is no
                    // old list. For example, 100 old items with 10 remaining gives pos = 99 - 10 =
                    // 89, which is then clamped into the new list. A parse failure leaves pos at
                    // 0.
                    pos = Math.max(Math.min(pos, oldItems.size() - 1), 0);
                    pos = oldItems.size() - 1 - pos;
                } else {
                    pos = newItems.size() - 1 - pos;
                }
            } catch (Exception e) {
            }
            pos = Math.max(Math.min(pos, newItems.size() - 1), 0);
        }
        int begin = pos;
        int end = pos;
        boolean restored = false; // 新目录中是否仍有旧的章节ID
        // Searches outward from pos, checking pos-k and then pos+k, until both ends are passed. If
        // the saved id still exists, the stored position is left untouched.
        for (;begin >= 0 || end < newItems.size();begin --,end ++) {
            if (begin >= 0  && oldLastChapterId.equals(newItems.get(begin).getChapterId())) {
                restored = true;
                break;
            }
            if (end < newItems.size() && oldLastChapterId.equals(newItems.get(end).getChapterId())) {
                restored = true;
                break;
            }
        }
        if (restored) return;
        // 匹配旧章节的标题
        BookCatalogItem newLastItem = null;
        // The id is gone, so the same outward search now matches by chapter number or exact title
        // through isSameChapter. The nearest hit to pos wins, with the lower index checked first
        // at each distance.
        for (begin = pos, end = pos;begin >= 0 || end < newItems.size();begin --,end ++) {
            if (begin >= 0) {
                BookCatalogItem item = newItems.get(begin);
                if (ReaderHelper.isSameChapter(oldLastChapterTitle, item.getChapterTitle())) {
                    newLastItem = item;
                    break;
                }
            }
            if (end < newItems.size()) {
                BookCatalogItem item = newItems.get(end);
                if (ReaderHelper.isSameChapter(oldLastChapterTitle, item.getChapterTitle())) {
                    newLastItem = item;
                    break;
                }
            }
        }
        if (newLastItem != null) {
            // 在新目录中已匹配到旧的阅读位置
            String lastPositionByteIndex = dao.getColumnValue(book.getBookid(), book.getServertag(), "lastposition_byte_index");
            Integer byteIndex = 0;
            if (!TextUtils.isEmpty(lastPositionByteIndex)) {
                byteIndex = Integer.parseInt(lastPositionByteIndex);
            }
            lastPositionByteIndex = dao.getColumnValue(book.getBookid(), book.getServertag(), "lastposition_char_index");
            Integer charIndex = 0;
            if (!TextUtils.isEmpty(lastPositionByteIndex)) {
                charIndex = Integer.parseInt(lastPositionByteIndex);
            }
            // Only the chapter id and title are replaced. The stored byte and char offsets are
            // read back and written unchanged, so reading resumes at the same offset inside the
            // matched chapter.
            dao.updateLastPosition(book.getBookid(), book.getServertag(), newLastItem.getChapterId(), newLastItem.getChapterTitle(), byteIndex, charIndex);
        }
    }

    public static boolean isSameChapter(String titleA, String titleB) {
        int chapterNumA = 0;
        int chapterNumB = 0;
        chapterNumA = parseChapterNumber(titleA);
        chapterNumB = parseChapterNumber(titleB);
        // Positive chapter numbers only have to be equal: "第12章 A" and "第十二章 B" both give 12, so
        // they match. With no number on either side (-1) or a number of 0, the titles must be
        // equal and non-empty.
        return chapterNumA == chapterNumB && (chapterNumA > 0 || !TextUtils.isEmpty(titleA) && titleA.equals(titleB));
    }

    public static int parseChapterNumber(String title) {
        // Arabic digits are tried first. Only when they are absent, or too large for an int, are
        // Chinese numerals parsed. Returns -1 when neither pattern is found.
        int chapterNum = parseArabicChapterNumber(title);
        if (chapterNum == -1) {
            String numeral = extractChineseNumeral(title);
            chapterNum = ReaderHelper.chineseNumeralToInt(numeral);
        }
        return chapterNum;
    }

    private static int parseArabicChapterNumber(String title) {
        int chapterNum = -1;
        if (title != null) {
            String result = matchGroup(title, "第([0-9]+)章", 1);
            if (result != null) {
                try {
                    chapterNum = Integer.parseInt(result);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return chapterNum;
    }

    private static String extractChineseNumeral(String title) {
        String numeral = null;
        if (title != null) {
            // Takes numerals between 第 and 章 or 节, or else the numerals that follow 章. Returns
            // null if neither matches.
            numeral = matchGroup(title, "第([一二三四五六七八九〇零十百千万]+)[章节]", 1);
            if (TextUtils.isEmpty(numeral)) {
                numeral = matchGroup(title, "章([一二三四五六七八九〇零十百千万]+)", 1);
            }
        }
        return numeral;
    }

    public static int chineseNumeralToInt(String numeral) {
        int result = -1;
        if (numeral == null) return result;
        Map<String, Integer> chiNumMap = new HashMap<String, Integer>();
        chiNumMap.put("一", 1);
        chiNumMap.put("二", 2);
        chiNumMap.put("三", 3);
        chiNumMap.put("四", 4);
        chiNumMap.put("五", 5);
        chiNumMap.put("六", 6);
        chiNumMap.put("七", 7);
        chiNumMap.put("八", 8);
        chiNumMap.put("九", 9);
        chiNumMap.put("〇", 0);
        chiNumMap.put("零", 0);

        Map<String, Integer> chiUnitMap = new HashMap<String, Integer>();
        chiUnitMap.put("十", 10);
        chiUnitMap.put("百", 100);
        chiUnitMap.put("千", 1000);
        chiUnitMap.put("万", 10000);

        // pre holds the last digit seen, which the next unit multiplies. current builds the
        // trailing digits that no unit has consumed. Examples: "二十三" gives 20 + 3 = 23; "一百零五"
        // gives 100, then 零 and 五 give current 5, for 105; "十二" gives 10 + 2 with no digit before
        // 十. Digits without units join up place by place, so "一二三" gives 123. An empty string
        // gives 0, and characters in neither map are skipped.
        int pre = -1;
        int current = -1;
        result = 0;
        for (int i = 0; i < numeral.length(); i++) {
            String ch = numeral.substring(i, i + 1);
            if (chiUnitMap.containsKey(ch)) {
                int zoom = chiUnitMap.get(ch);
                if (pre != -1) {
                    zoom *= pre;
                }
                result += zoom;
                pre = -1;
                current = -1;
            } else if (chiNumMap.containsKey(ch)) {
                pre = chiNumMap.get(ch);
                current = current != -1 ? current * 10 : 0;
                current += pre;
            }
        }

        if (current != -1) {
            result += current;
        }

        return result;
    }

    public static String computeChapterMd5(String title, String chapterId) {
        String md5 = "";
        // The chapter id is appended to the title before hashing, so equal titles with different
        // ids give different keys.
        String content = title + chapterId;
        if (content != null) {
            // 去掉章节编号
            String temp = ReaderHelper.matchGroup(content, "第([^ 章]+)章 (.+)$", 2);
            if (!TextUtils.isEmpty(temp)) {
                md5 = APUtil.md5(temp);
            } else {
                md5 = APUtil.md5(content);
            }
        }
        return md5;
    }

    public static String getFontDisplayName(String fontKey) {
    	HashMap<String, String> fontNameMap = new HashMap<String, String>();
    	fontNameMap.put("type_face_system", "系统");
    	fontNameMap.put("type_face_huakangshaonv", "华康少女体");
    	fontNameMap.put("type_face_xingkai", "行楷(简体）");
    	fontNameMap.put("type_face_kaiti", "楷体(简体）");
    	fontNameMap.put("type_face_stkaiti", "楷体");
    	fontNameMap.put("type_face_hyxiyuanj", "细圆(简体）");
    	fontNameMap.put("type_face_tianshi", "宋体");
    	// Returns the display name for a font key, or "" for an unknown key.
    	return ReaderHelper.lookupValue(fontKey, "", fontNameMap);
    }
    
    /**
     * A linear scan that matches keys with equals. A null key never matches, so it returns
     * defaultValue.
     */
    public static String lookupValue(String key, String defaultValue, HashMap<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String entryKey = entry.getKey();
                String entryValue = entry.getValue();
                if (entryKey != null && entryKey.equals(key)) {
                    return entryValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * A reverse lookup by value. If several keys share the value, which one is returned depends on
     * the HashMap's iteration order.
     */
    public static String lookupKey(String value, String defaultKey, HashMap<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String entryKey = entry.getKey();
                String entryValue = entry.getValue();
                if (entryValue != null && entryValue.equals(value)) {
                    return entryKey;
                }
            }
        }
        return defaultKey;
    }
    
    /**
     * The pattern is compiled on every call, and only the first match is used. No match, a null
     * input, or an invalid group or pattern all return null, and exceptions are logged.
     */
    public static String matchGroup(String string, String pattern, int group) {
        try {
            Matcher m = null;
            Pattern p = Pattern.compile(pattern);
            m = p.matcher(string);
            if (m.find()) {
                return m.group(group);
            }
        } catch (Exception e) {
            LogUtil.x(e);
        }
        return null;
    }

    /**
     * json数组字符串转对象列表
     */
    public static <T> ArrayList<T> parseJsonList(String json, Class<T> clazz) {
    	// The JSON must be a top-level array of objects. Each element is first read as a generic
    	// JsonObject and then converted on its own into clazz.
    	Type type = new TypeToken<ArrayList<JsonObject>>(){}.getType();
		ArrayList<JsonObject> objs= new Gson().fromJson(json, type);
		ArrayList<T> list = new ArrayList<T>();
		for(JsonObject jobj:objs){
			list.add(new Gson().fromJson(jobj, clazz));
		}
		return list;
    }

    public static ShapeDrawable createRoundedShape(Context context, int radius) {
        float radiusPx = PixelUtil.dpToPx(context, radius);
        // Eight values give an x and y radius for each of the four corners. The radius is
        // converted from dp to pixels first.
        float[] radii = new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setAntiAlias(true);
        return drawable;
    }

    public static Drawable createRoundedDrawable(Context context, int color, int radius) {
        float radiusPx = PixelUtil.dpToPx(context, radius);
        float[] radii = new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setAntiAlias(true);
        // Same shape as createRoundedShape, but the paint is set to fill with the given color.
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    public static void showNotification(Context context, String title, String contentText, PendingIntent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The application context is passed to the builder, and the title also serves as the
        // ticker.
        NotificationCompat.Builder builder = buildNotification(context.getApplicationContext(), title, contentText, title);
        builder.setContentIntent(intent);
        Notification notification = builder.build();
        // Auto-cancel removes the notification when it is tapped. The static counter is read and
        // then incremented, so each call gets a new id and does not replace an earlier
        // notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        nm.notify(ReaderConstants.defaultId++, notification);
    }

    /**
     * 通知栏提醒
     */
    public static NotificationCompat.Builder buildNotification(Context context, String title, String contentText, String ticker) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Title and text are parsed as HTML, so markup in them is rendered. Both icons are looked
        // up by resource name at run time.
        builder.setWhen(System.currentTimeMillis())  //notification创建的时间
                .setSmallIcon(ResourceUtil.getMipMapId(context,"notice_small_logo"))
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(contentText))
                .setTicker(ticker)   //状态栏中的提示
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(Color.GREEN, 300, 1000)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ResourceUtil.getDrawableId(context, "ic__launcher")));
        return builder;
    }

    public static int indexOfChapter(List<BookCatalogItem> mCatalogItems, String currentChapterId) {
        // Scans from the end and returns the last index whose chapter id matches. Returns -1 for a
        // null argument or when the id is absent.
        if (currentChapterId == null || mCatalogItems == null) return -1;
        for(int i = mCatalogItems.size() - 1;i >= 0;i --) {
            if (currentChapterId.equals(mCatalogItems.get(i).getChapterId())) return i;
        }
        return -1;
    }

    public static Bitmap tintBitmap(Bitmap inputBitmap, int tintColor) {
        Bitmap result = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(inputBitmap, 0, 0, paint);
        // SRC_IN keeps the alpha of the pixels already drawn but takes the color from the paint.
        // Filling the whole rect therefore gives the input's shape in the single tint color, as a
        // new ARGB_8888 bitmap of the same size.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setColor(tintColor);
        canvas.drawRect(new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight()), paint);
        return result;
    }

    public static String getFontPath(Context context, String typeFace) {
        // Builds <external package dir>/res/font/<typeFace>.ttf; the file itself is not checked.
        return FileUtil.concatPath(FileUtil.concatPath(FileUtil.getExternalPackageDir(context), "res/font"), typeFace + ".ttf");
    }
}
