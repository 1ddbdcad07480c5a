/*
 * Persists reader, speech, account, audio and ad settings in one private SharedPreferences file
 * named pref_local, reading through getPrefs and writing through getEditor. Each setter opens a
 * fresh Editor, changes one key and commits at once, so every call is its own synchronous disk
 * write. Flags are mostly stored as 1/0 ints and a few as real booleans. Objects and lists are
 * stored as JSON text via Gson. List-valued keys such as the read-info cache and audio history are
 * updated by loading the whole list, changing it in memory and writing all of it back.
 */
package com.drabelix.reader.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.lanlemex.util.APUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.entity.AdConfig;
import com.drabelix.reader.internal.entity.AudioBookCatalogRoot;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.entity.AudioPlaySelectTiming;
import com.drabelix.reader.internal.entity.UserReadInfo;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PreferenceStore {

    
    /**
     * All keys in this class live in this one file, so every key string must stay unique across
     * the setters below and keep the same value type.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("pref_local", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    
    /**
     * Returns a new Editor on each call, so changes are grouped only when made on the same
     * returned Editor. The setters here each call commit(), which blocks until the write has
     * finished.
     */
    public static Editor getEditor(Context context) {
        return context.getSharedPreferences("pref_local", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
    }

    /**
     * Serializes only fields marked with Gson's Expose annotation. A null object is stored as an
     * empty string, which getObject reads back as null, so null round-trips. Data saved here
     * should be read with getObject, because the plain Gson used elsewhere in this class does not
     * apply the same field filter.
     */
    public static void putObject(Context context, String key, Object object) {
        String json = "";
        if (null != object) {
            json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(object);
        }
        getEditor(context).putString(key, json).commit();
    }

    /**
     * Returns null when the key is missing or holds an empty string. Fields of cls that lack
     * Expose are not filled from the JSON.
     */
    public static <T> T getObject(Context context, String key, Class<T> cls) {
        String data = getPrefs(context).getString(key, "");
        if (!TextUtils.isEmpty(data)) {
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(data, cls);
        }
        return null;
    }

    /**
     * 设置token
     *
     * @param context
     * @param token
     */
    public static void setToken(Context context, String token) {
        getEditor(context).putString("token", token).commit();
    }

    /**
     * 获取token
     *
     * @param context
     * @return
     */
    public static String getToken(Context context) {
        // A null context yields an empty string instead of an exception. A missing token also
        // yields the empty string, so callers cannot tell the two cases apart.
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            return prefs.getString("token", "");
        } else {
            return "";
        }
    }

    /**
     * Stores the string exactly as given, with no format check.
     */
    public static void setUserInfo(Context context, String info) {
        getEditor(context).putString("user_info", info).commit();
    }

    /**
     * Uses the same guards as getToken: an empty string for a null context or a missing key.
     */
    public static String getUserInfo(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            return prefs.getString("user_info", "");
        } else {
            return "";
        }
    }

    public static String getUid2(Context context) {
        return UserInfo.readFromLocal(context).getUid();
    }

    public static String getPassword2(Context context) {
        return UserInfo.readFromLocal(context).getPassword();
    }

    /**
     * Read-modify-write: it loads the local user record, replaces only the password, and writes
     * the record back through writeIntoLocal on the object that setPassword returns.
     */
    public static void setPassword2(Context context, String psw) {
        UserInfo.readFromLocal(context).setPassword(psw).writeIntoLocal(context);
    }

    public static String getUtype2(Context context) {
        return UserInfo.readFromLocal(context).getUtype();
    }

    /**
     * Login state comes only from the locally stored uid. Both null and "" count as logged out,
     * because TextUtils.isEmpty accepts null.
     */
    public static boolean isLoggedIn(Context context) {
        String uid = getUid2(context);
        return !TextUtils.isEmpty(uid);
    }

    public static void setSpeaker(Context context, String speaker) {
        getEditor(context).putString("speaker", speaker).commit();
    }

    public static String getSpeaker(Context context) {
        // Returns a fixed default speaker name until setSpeaker has been called.
        return getPrefs(context).getString("speaker","xiaoyan");
    }

    public static void setSpeedSpeech(Context context, int speed) {
        getEditor(context).putInt("speed_speech", speed).commit();
    }

    public static int getSpeedSpeech(Context context) {
        // The default of 50 equals ReaderConstants.defaultSpeed. No range is enforced on stored
        // values.
        return getPrefs(context).getInt("speed_speech", 50);
    }

    public static void setFontSizeIndex(Context context, int value) {
        // Clamps the value before saving: 5 is stored as 8, 100 as 80, and 20 stays 20. Values
        // written through this setter therefore always lie in 8..80.
        value = Math.min(80, Math.max(8, value));// 最小8, 最大80
        getEditor(context).putInt("font_size_dp_index", value).commit();
    }

    public static int getFontSizeIndex(Context context) {
        // The default of 15 lies inside the setter's clamp range.
        return getPrefs(context).getInt("font_size_dp_index", 15);
    }

    /**
     * Written as a real boolean, so this key must be read with getBoolean. Reading it with getInt
     * would throw ClassCastException.
     */
    public static void setAttentionChanged(Context context, boolean changed) {
        getEditor(context).putBoolean("attention_changed", changed).commit();
    }

    public static void setBoldText(Context context, boolean isBold) {
        // Stored as a 1/0 int rather than a boolean. isBoldText treats any value other than 1 as
        // not bold.
        getEditor(context).putInt("bold_text", isBold ? 1 : 0).commit();
    }

    public static boolean isBoldText(Context context) {
        return getPrefs(context).getInt("bold_text", 0) == 1;
    }

    /**
     * Chooses the day or night slot from the current night-mode flag. If night mode is switched
     * between a set and a later get, the get reads the other slot's value.
     */
    public static void setBrightness(Context context, int brightness) {
        // set day or night brightness.
        if (!isNightMode(context)) {
            setDayBrightness(context, brightness);
        } else {
            setNightBrightness(context, brightness);
        }
    }

    /**
     * Chooses the slot the same way as setBrightness, so the pair always agree for the current
     * mode.
     */
    public static int getBrightness(Context context) {
        int brightness;
        // get day or night brightness.
        if (!isNightMode(context)) {
            brightness = getDayBrightness(context);
        } else {
            brightness = getNightBrightness(context);
        }

        return brightness;
    }

    public static void setDayBrightness(Context context, int brightness) {
        // Passing -1 makes getDayBrightness follow the system screen brightness again, because -1
        // is also the unset marker.
        getEditor(context).putInt("brightness", brightness).commit();
    }

    public static int getDayBrightness(Context context) {
        // On a fresh install the -1 default returns ReaderHelper.getScreenBrightness(context). A
        // stored value such as 120 is returned unchanged.
        int brightness = getPrefs(context).getInt("brightness", -1);
        // 如果值为-1, 则取系统的亮度.
        if (-1 == brightness) {
            brightness = ReaderHelper.getScreenBrightness(context);
        }
        return brightness;
    }

    public static void setNightBrightness(Context context, int brightness) {
        getEditor(context).putInt("brightness_in_night_mode", brightness).commit();
    }

    public static int getNightBrightness(Context context) {
        // Unlike the day value, there is no system fallback here: an unset night brightness is
        // simply 1.
        int brightness = getPrefs(context).getInt("brightness_in_night_mode", 1);
        return brightness;
    }

    /**
     * Uses the same day/night routing as setBrightness, so each mode keeps its own follow-system
     * flag.
     */
    public static void setSystemBrightness(Context context, boolean flag) {
        // set day or night flag.
        if (!isNightMode(context)) {
            setDaySystemBrightness(context, flag);
        } else {
            setNightSystemBrightness(context, flag);
        }
    }

    public static boolean isSystemBrightness(Context context) {
        boolean flag;
        // get day or night flag.
        if (!isNightMode(context)) {
            flag = isDaySystemBrightness(context);
        } else {
            flag = isNightSystemBrightness(context);
        }

        return flag;
    }

    public static void setDaySystemBrightness(Context context, boolean flag) {
        getEditor(context).putInt("is_system_brightness", (flag ? 1 : 0)).commit();
    }

    public static boolean isDaySystemBrightness(Context context) {
        // Both the day and night flags default to 1, so brightness follows the system until a
        // mode's flag is cleared.
        return getPrefs(context).getInt("is_system_brightness", 1) == 1;
    }

    public static void setNightSystemBrightness(Context context, boolean flag) {
        getEditor(context).putInt("is_system_brightness_in_night_mode", (flag ? 1 : 0)).commit();
    }

    public static boolean isNightSystemBrightness(Context context) {
        return getPrefs(context).getInt("is_system_brightness_in_night_mode", 1) == 1;
    }

    public static void setNightMode(Context context, boolean isNightMode) {
        getEditor(context).putInt("is_night_mode", isNightMode ? 1 : 0).commit();
    }

    public static boolean isNightMode(Context context) {
        // The default of 0 means day mode on first run. This flag decides which brightness keys
        // the methods above read and write.
        return getPrefs(context).getInt("is_night_mode", 0) == 1;
    }

    public static void setFirstRead(Context context, boolean bFirstRead) {
        getEditor(context).putInt("is_first_read", bFirstRead ? 1 : 0).commit();
    }

    public static boolean isFirstRead(Context context) {
        // Defaults to false, so it returns true only after setFirstRead(context, true).
        return getPrefs(context).getInt("is_first_read", 0) == 1;
    }

    public static void setWallpaperIndex(Context context, int value) {
        getEditor(context).putInt("wallpaper_index", value).commit();
    }

    public static int getWallpaperIndex(Context context) {
        // Returns 8 until a wallpaper index has been saved.
        return getPrefs(context).getInt("wallpaper_index", 8);
    }

    public static void setReadOrientationPortrait(Context context, boolean isPortrait) {
        getEditor(context).putInt("is_read_orientation_portrait", isPortrait ? 1 : 0).commit();
    }

    public static boolean isReadOrientationPortrait(Context context) {
        return getPrefs(context).getInt("is_read_orientation_portrait", 1) == 1;
    }

    public static void setWallpaperExternal(Context context, String path) {
        getEditor(context).putString("wallpaper_set_external", path).commit();
    }

    public static String getWallpaperExternal(Context context) {
        // An empty string means no external wallpaper path has been set.
        return getPrefs(context).getString("wallpaper_set_external", "");
    }

    public static void setSpeakTimerMinute(Context context, int minute) {
        getEditor(context).putInt("speak_timer_minute", minute).commit();
    }

    public static int getSpeakTimerMinute(Context context) {
        // Returns 0 until a timer length has been saved.
        return getPrefs(context).getInt("speak_timer_minute", 0);
    }

    public static void setBookSyncMap(Context context, String bookMap) {
        getEditor(context).putString("book_sync_map", bookMap).commit();
    }

    public static String getBookSyncMap(Context context) {
        // Stored as an opaque string whose format is owned by the callers.
        return getPrefs(context).getString("book_sync_map", "");
    }

    public static void setRunning(Context context, boolean isRun) {
        getEditor(context).putInt("is_run", isRun ? 1 : 0).commit();
    }

    public static boolean isRunning(Context context) {
        return getPrefs(context).getInt("is_run", 0) == 1;
    }

    public static void setPushEnabled(Context context, boolean isSet) {
        getEditor(context).putInt("is_set_push", isSet ? 1 : 0).commit();
    }

    public static boolean isPushEnabled(Context context) {
        // Push defaults to enabled when the key is absent.
        return getPrefs(context).getInt("is_set_push", 1) == 1;
    }

    public static void setSpareSourceOpen(Context context, boolean isSet) {
        // The encoding is inverted: true is stored as 0 and false as 1. isSpareSourceOpen checks
        // for 0, so the missing-key default of 0 reads as open. Both methods must change together
        // if the encoding ever changes.
        getEditor(context).putInt("is_set_spare_source_open", isSet ? 0 : 1).commit();
    }

    public static boolean isSpareSourceOpen(Context context) {
        return getPrefs(context).getInt("is_set_spare_source_open", 0) == 0;
    }

    public static void setFirstInstall(Context context, boolean isSet) {
        getEditor(context).putInt("is_first_install", isSet ? 1 : 0).commit();
    }

    public static boolean isFirstInstall(Context context) {
        // Returns true until setFirstInstall(context, false) has been called.
        return getPrefs(context).getInt("is_first_install", 1) == 1;
    }

    public static void setAutoReadSpeed(Context context, int speed) {
        getEditor(context).putInt("auto_read_speed", speed).commit();
    }

    public static int getAutoReadSpeed(Context context) {
        return getPrefs(context).getInt("auto_read_speed", 60);
    }

    public static void setBookShelfGrid(Context context, boolean grid) {
        getEditor(context).putInt("is_book_shelf_grid", grid ? 1 : 0).commit();
    }

    public static boolean isBookShelfGrid(Context context) {
        // A missing key reads as grid layout.
        return getPrefs(context).getInt("is_book_shelf_grid", 1) == 1;
    }

    public static void setReaderTextColor(Context context, int color) {
        getEditor(context).putInt("color_reader_text", color).commit();
    }

    public static int getReaderTextColor(Context context) {
        return getPrefs(context).getInt("color_reader_text", 0xFF000000);// 255, 0, 0, 0表示黑色
    }

    public static void setReaderBgColor(Context context, int color) {
        getEditor(context).putInt("color_reader_bg", color).commit();
    }

    public static int getReaderBgColor(Context context) {
        return getPrefs(context).getInt("color_reader_bg", 0xFFFFFFFF);// 255, 255, 255, 255表示白色
    }

    public static void setReaderColorCustomSelected(Context context, boolean isSelected) {
        getEditor(context).putInt("is_reader_color_custom_selected", isSelected ? 1 : 0).commit();
    }

    public static boolean isReaderColorCustomSelected(Context context) {
        // Defaults to 0, so the custom colour pair is unselected until it is set.
        return getPrefs(context).getInt("is_reader_color_custom_selected", 0) == 1;
    }

    public static void setUpdateOnlyWifi(Context context, boolean wifi) {
        getEditor(context).putInt("is_update_only_wifi", wifi ? 1 : 0).commit();
    }

    public static boolean isUpdateOnlyWifi(Context context) {
        return getPrefs(context).getInt("is_update_only_wifi", 0) == 1;
    }

    /**
     * With the Wi-Fi-only flag off, this method always returns true. With the flag on, the answer
     * is whatever APUtil.isWifi returns for the current connection.
     */
    public static boolean isUpdateAllowed(Context context) {
        if (isUpdateOnlyWifi(context)) {
            // 只有WiFi下才YES
            return APUtil.isWifi(context);
        }
        // 不限制则YES
        return true;
    }

    public static void setReaderFullscreen(Context context, boolean fullscreen) {
        getEditor(context).putInt("is_reader_fullscreen", fullscreen ? 1 : 0).commit();
    }

    public static boolean isReaderFullscreen(Context context) {
        return getPrefs(context).getInt("is_reader_fullscreen", 1) == 1;
    }

    public static void setPageFlipMode(Context context, String mode) {
        getEditor(context).putString("page_flip_mode", mode).commit();
    }

    public static String getPageFlipMode(Context context) {
        // Defaults to the curl mode string. Callers compare the result against these fixed mode
        // strings.
        return getPrefs(context).getString("page_flip_mode", "page_flip_mode_curl");
    }

    public static void setCateIdSelected(Context context, int id) {
        getEditor(context).putInt("cate_id_selected", id).commit();
    }

    public static int getCateIdSelected(Context context) {
        // Returns -10001 until a category id has been stored.
        return getPrefs(context).getInt("cate_id_selected", -10001);
    }

    public static void setBrightnessWakeTime(Context context, String str) {
        getEditor(context).putString("brightness_wake_time", str).commit();
    }

    public static String getBrightnessWakeTime(Context context) {
        // Holds one of the mode strings that getBrightnessWakeMinutes decodes. The default is the
        // two-minute mode.
        return getPrefs(context).getString("brightness_wake_time", "brightness_wake_time_two_minutes");
    }

    /**
     * Maps the stored mode string to minutes: the two-, five- and ten-minute modes give 2, 5 and
     * 10. The always mode and any unrecognised string both give -1, so an unknown value behaves
     * like always.
     */
    public static int getBrightnessWakeMinutes(Context context) {
        int minutes = -1;
        String mode = getBrightnessWakeTime(context);
        if ("brightness_wake_time_two_minutes".equals(mode)) {
            minutes = 2;
        } else if ("brightness_wake_time_five_minutes".equals(mode)) {
            minutes = 5;
        } else if ("brightness_wake_time_ten_minutes".equals(mode)) {
            minutes = 10;
        } else if ("brightness_wake_time_always".equals(mode)) {
            minutes = -1;
        }
        return minutes;
    }

    public static void setNextPageOnClickFullScreen(Context context, boolean isNextPage) {
        getEditor(context).putInt("is_next_page_on_click_full_screen", isNextPage ? 1 : 0).commit();
    }

    public static boolean isNextPageOnClickFullScreen(Context context) {
        return getPrefs(context).getInt("is_next_page_on_click_full_screen", 0) == 1;
    }

    public static void setLineSpacingIndex(Context context, int index) {
        getEditor(context).putInt("line_spacing_index", index).commit();
    }

    public static int getLineSpacingIndex(Context context) {
        // Returns index 1 until a line spacing has been chosen.
        return getPrefs(context).getInt("line_spacing_index", 1);
    }

    public static void setVolumeKeyNextPage(Context context, boolean isNextPage) {
        getEditor(context).putInt("is_volume_key_next_page", isNextPage ? 1 : 0).commit();
    }

    public static boolean isVolumeKeyNextPage(Context context) {
        // The volume keys turn pages by default.
        return getPrefs(context).getInt("is_volume_key_next_page", 1) == 1;
    }

    public static void setTypeFace(Context context, String type) {
        getEditor(context).putString("type_face", type).commit();
    }

    public static String getTypeFace(Context context) {
        return getPrefs(context).getString("type_face", "type_face_system");
    }

    public static void setSearchType(Context context, int type) {
        getEditor(context).putInt("search_type", type).commit();
    }

    public static int getSearchType(Context context) {
        // Returns 1011 until a search type has been stored.
        return getPrefs(context).getInt("search_type", 1011);
    }

    public static void setBookGenderMale(Context context, boolean male) {
        getEditor(context).putInt("book_gender_male", male ? 1 : 0).commit();
    }

    public static boolean isBookGenderMale(Context context) {
        return getPrefs(context).getInt("book_gender_male", 1) == 1;
    }

    public static void setForeground(Context context, boolean isForeground) {
        getEditor(context).putInt("is_foreground", isForeground ? 1 : 0).commit();
    }

    public static boolean isForeground(Context context) {
        return getPrefs(context).getInt("is_foreground", 1) == 1;
    }

    public static void setNoticeTimestamp(Context context, long time) {
        getEditor(context).putLong("notice_timestamp", time).commit();
    }

    public static long getNoticeTimestamp(Context context) {
        // Returns 0 until a timestamp has been saved. The unit is set by the callers.
        return getPrefs(context).getLong("notice_timestamp", 0);
    }

    public static void setHasNewNotice(Context context, boolean isNew) {
        getEditor(context).putInt("has_new_notice", isNew ? 1 : 0).commit();
    }

    public static boolean hasNewNotice(Context context) {
        return getPrefs(context).getInt("has_new_notice", 0) == 1;
    }

    // 用来刷新用户信息
    public static void setRefreshUserInformation(Context context, boolean refresh) {
        // Stored as a 1/0 int, like the sign-status flag below, so any reader of these keys must
        // use getInt.
        getEditor(context).putInt("refresh_user_information", refresh ? 1 : 0).commit();
    }

    // 需要签到状态
    public static void setNeedCheckSignStatus(Context context, boolean needCheck) {
        getEditor(context).putInt("need_check_sign_status", needCheck ? 1 : 0).commit();
    }

    // 广告过期时间
    public static void setAdExpirationTime(Context context, long time) {
        getEditor(context).putLong("ad_expiration_time", time).commit();
    }

    /**
     * Returns 0 until an expiration time has been saved.
     */
    public static long getAdExpirationTime(Context context) {
        return getPrefs(context).getLong("ad_expiration_time", 0);
    }

    /**
     * Uses plain Gson, so every non-transient field is written, unlike putObject. A null readInfo
     * is written as the JSON text null.
     */
    public static void saveReadBookInfo(Context context, UserReadInfo readInfo) {
        getEditor(context).putString("read_book_info_new", new Gson().toJson(readInfo)).commit();
    }

    /**
     * Removes the key entirely, so getReadBookInfo returns null afterwards.
     */
    public static void clearReadBookInfo(Context context) {
        Editor editor = getEditor(context);
        editor.remove("read_book_info_new");
        editor.commit();
    }

    /**
     * Returns null when nothing is saved, and also when the stored text is the JSON null.
     */
    public static UserReadInfo getReadBookInfo(Context context) {
        String json = getPrefs(context).getString("read_book_info_new", "");
        UserReadInfo userReadInfo = null;
        if (!TextUtils.isEmpty(json)) {
            userReadInfo = new Gson().fromJson(json, UserReadInfo.class);
        }
        return userReadInfo;
    }

    /**
     * Appends without any duplicate check: the whole cached list is loaded, the entry is added at
     * the end and the full list is rewritten. The list keeps growing until clearReadBookInfoCache
     * runs.
     */
    public static void addReadBookInfoToCache(Context context, UserReadInfo userReadInfo) {
        List<UserReadInfo> infoList = PreferenceStore.getReadBookInfoCache(context);
        infoList.add(userReadInfo);
        PreferenceStore.getEditor(context)
                .putString("read_book_info_cache_new", new Gson().toJson(infoList)).commit();
    }

    /**
     * Returns a new mutable ArrayList that is empty when no cache is stored, so callers such as
     * addReadBookInfoToCache can add to it directly.
     */
    public static List<UserReadInfo> getReadBookInfoCache(Context context) {
        List<UserReadInfo> infoList = new ArrayList<UserReadInfo>();
        SharedPreferences prefs = getPrefs(context);
        String json = prefs.getString("read_book_info_cache_new", "");
        if (!TextUtils.isEmpty(json)) {
            // The anonymous TypeToken subclass keeps the element type UserReadInfo available at
            // runtime. Without it, Gson would build a list of generic maps instead of UserReadInfo
            // objects.
            List<UserReadInfo> list = new Gson().fromJson(json, new TypeToken<ArrayList<UserReadInfo>>() {
            }.getType());
            infoList.addAll(list);
        }
        return infoList;
    }

    public static void clearReadBookInfoCache(Context context) {
        Editor editor = getEditor(context);
        editor.remove("read_book_info_cache_new");
        editor.commit();
    }

    public static void setBaiduSpeechSpeaker(Context context, String speaker) {
        getEditor(context).putString("baidu_speech_speaker", speaker).commit();
    }

    public static String getBaiduSpeechSpeaker(Context context) {
        // This speaker and speed are kept under keys separate from speaker and speed_speech. Their
        // defaults also differ: FEMALE and 5 here, versus the defaults used above.
        return getPrefs(context).getString("baidu_speech_speaker", "FEMALE");
    }

    public static void setBaiduSpeechSpeed(Context context, int speed) {
        getEditor(context).putInt("baidu_speech_speed", speed).commit();
    }

    public static int getBaiduSpeechSpeed(Context context) {
        return getPrefs(context).getInt("baidu_speech_speed", 5);
    }

    public static void setAppConfig(Context context, String config) {
        // Stored as an opaque string, and read back unchanged by getAppConfig.
        getEditor(context).putString("app_config", config).commit();
    }

    public static String getAppConfig(Context context) {
        return getPrefs(context).getString("app_config", "");
    }

    public static void setAppFirstLogin(Context context, boolean isLogin) {
        // The key includes the app version code, so each new version starts with a fresh flag. For
        // example, with version code 12 the key is app_firstlogin12, and isAppFirstLogin returns
        // true until this method is called under that version.
        String key = "app_firstlogin" + APUtil.getVersionCode(context);
        getEditor(context).putBoolean(key, isLogin).commit();
    }

    public static boolean isAppFirstLogin(Context context) {
        String key = "app_firstlogin" + APUtil.getVersionCode(context);
        return getPrefs(context).getBoolean(key, true);
    }

    public static void setReadEngine(Context context, String engine) {
        getEditor(context).putString("read_engine", engine).commit();
    }

    public static String getReadEngine(Context context) {
        // Defaults to the read_engine_ifly string until an engine is chosen.
        return getPrefs(context).getString("read_engine", "read_engine_ifly");
    }

    public static void setMessageTimestamp(Context context, long time) {
        getEditor(context).putLong("message_timestamp", time).commit();
    }

    public static long getMessageTimestamp(Context context) {
        return getPrefs(context).getLong("message_timestamp", 0);
    }

    public static void setHasNewMessage(Context context, boolean isNew) {
        getEditor(context).putInt("has_new_message", isNew ? 1 : 0).commit();
    }

    public static boolean hasNewMessage(Context context) {
        return getPrefs(context).getInt("has_new_message", 0) == 1;
    }

    public static void setBookStoreCache(Context context, String json) {
        // Holds raw JSON text, with no parsing or validation at this layer.
        getEditor(context).putString("book_store_cache", json).commit();
    }

    public static String getBookStoreCache(Context context) {
        return getPrefs(context).getString("book_store_cache", "");
    }

    /**
     * Replaces the stored map as a whole, so any entry missing from map is dropped from storage.
     */
    public static void setBookReadTimes(Context context, Map<String, Long> map) {

        String json = new Gson().toJson(map);
        getEditor(context).putString("key_book_read_time", json).commit();
    }

    /**
     * Returns an empty HashMap when nothing is stored. Otherwise it returns the Map that Gson
     * builds for the TypeToken.
     */
    public static Map<String, Long> getBookReadTimes(Context context) {
        String str = getPrefs(context).getString("key_book_read_time", "");
        Map<String, Long> readTimes = new HashMap<String, Long>();
        if (!TextUtils.isEmpty(str)) {
            readTimes = new Gson().fromJson(str, new TypeToken<Map<String, Long>>() {
            }.getType());
        }
        return readTimes;
    }

    public static void setNeedDefaultBook(Context context, boolean need) {
        getEditor(context).putBoolean("key_need_default_book", need).commit();
    }

    public static boolean isNeedDefaultBook(Context context) {
        // Stored as a real boolean that defaults to false, so this key must be read with
        // getBoolean.
        return getPrefs(context).getBoolean("key_need_default_book", false);
    }

    /**
     * A null audio is written as the JSON text null, which getAudioPlayNow reads back as null. The
     * key text must match the getter's key exactly.
     */
    public static void saveAudioPlayNow(Context context, AudioBookCatalogRoot audio){
		
		 String str = new Gson().toJson(audio);
	        getEditor(context).putString("audio_paly_now", str).commit();
	}
		
	public static AudioBookCatalogRoot getAudioPlayNow(Context context){
		String str = getPrefs(context).getString("audio_paly_now", "");
	    AudioBookCatalogRoot audio = null;
	        if (!TextUtils.isEmpty(str)) {
	        	audio = new Gson().fromJson(str, AudioBookCatalogRoot.class);
	        }
	    return audio;
	}
	
	/**
	 * A null timing is ignored and leaves any earlier timing in place. To reset the timing, call
	 * clearAudioPlayTiming.
	 */
	public static void saveAudioPlayTiming(Context context, AudioPlaySelectTiming timing){
		if(timing != null){
			String str = new Gson().toJson(timing);
			getEditor(context).putString("my_audio_paly_timing", str).commit();
		}
	}
	
	public static AudioPlaySelectTiming getAudioPlayTiming(Context context){
		String str = getPrefs(context).getString("my_audio_paly_timing", "");
		AudioPlaySelectTiming timing = null;
	    if (!TextUtils.isEmpty(str)) {
	    	timing = new Gson().fromJson(str, AudioPlaySelectTiming.class);
	    }
		return timing;
	}
	
	/**
	 * Writes an empty string instead of removing the key. getAudioPlayTiming treats that as no
	 * timing and returns null.
	 */
	public static void clearAudioPlayTiming(Context context){
		getEditor(context).putString("my_audio_paly_timing", "").commit();
	}
    
    /**
     * Keeps at most one entry per uid and audio id: matching entries are removed first, then the
     * new entry is appended, so re-adding an item moves it to the end. For example, [A(u1,a1),
     * B(u1,a2)] plus A'(u1,a1) becomes [B, A'].
     */
    public static void addAudioHistory(Context context, AudioBookUserHistory audioUserHistory){
    	//并去掉重复的数据
    	List<AudioBookUserHistory> audioHistories = PreferenceStore.getAudioHistory(context);
    	Iterator<AudioBookUserHistory> iterator = audioHistories.iterator();

    	while(iterator.hasNext()) {
    		AudioBookUserHistory audioBookUserHistory = iterator.next();
    	   // Calls equals on the stored entry's uid and audio id, so stored entries need a
    	   // non-null uid and AudioBookInfo, and the new entry needs an AudioBookInfo.
    	   if(audioBookUserHistory.getUid().equals(audioUserHistory.getUid()) 
    			   &&audioBookUserHistory.getAudioBookInfo().getAudioId().equals(
    					   audioUserHistory.getAudioBookInfo().getAudioId())){
    		   iterator.remove();
    	   }
    	}
    	audioHistories.add(audioUserHistory);
    	String str = new Gson().toJson(audioHistories);
        getEditor(context).putString("user_audio_paly_history", str).commit();
    }
    
    /**
     * Returns an empty ArrayList when nothing is stored. Otherwise it returns the list Gson
     * creates, which the methods above modify through its iterator before writing it back.
     */
    public static List<AudioBookUserHistory> getAudioHistory(Context context){
    	List<AudioBookUserHistory> userHistories = new ArrayList<AudioBookUserHistory>();
        String str = getPrefs(context).getString("user_audio_paly_history", "");
        if (!TextUtils.isEmpty(str)) {
            userHistories = new Gson().fromJson(str, new TypeToken<ArrayList<AudioBookUserHistory>>() {
            }.getType());
        }
        return userHistories;
    }

    /**
     * Drops every entry for this user, whatever its audio id. uid must be non-null because equals
     * is called on it. The list is rewritten even when nothing matched.
     */
    public static void removeAudioHistoryByUid(Context context, String uid){
        List<AudioBookUserHistory> audioHistories = PreferenceStore.getAudioHistory(context);
        Iterator<AudioBookUserHistory> iterator = audioHistories.iterator();

        while(iterator.hasNext()) {
            AudioBookUserHistory audioBookUserHistory = iterator.next();
            if(uid.equals(audioBookUserHistory.getUid())) {
                iterator.remove();
            }
        }

        String str = new Gson().toJson(audioHistories);
        getEditor(context).putString("user_audio_paly_history", str).commit();
    }

    /**
     * Removes every entry that matches both uid and audioId, then rewrites the list. Both
     * arguments must be non-null.
     */
    public static void removeAudioHistory(Context context, String uid, String audioId){
    	List<AudioBookUserHistory> audioHistories = PreferenceStore.getAudioHistory(context);
    	Iterator<AudioBookUserHistory> iterator = audioHistories.iterator();

    	while(iterator.hasNext()) {
    		AudioBookUserHistory audioBookUserHistory = iterator.next();
    	   if(uid.equals(audioBookUserHistory.getUid())  && audioId.equals(audioBookUserHistory.getAudioBookInfo().getAudioId())){
    		   iterator.remove();
    	   }
    	}
    	String str = new Gson().toJson(audioHistories);
        getEditor(context).putString("user_audio_paly_history", str).commit();
    }

    /**
     * Scans the list in order and returns the first entry that matches both ids, or null if none
     * does. Lists written only through addAudioHistory hold at most one such entry.
     */
    public static AudioBookUserHistory getAudioHistoryItem(Context context, String uid, String audioId){
    	List<AudioBookUserHistory> audioHistories = PreferenceStore.getAudioHistory(context);
    	Iterator<AudioBookUserHistory> it = audioHistories.iterator();
    	while(it.hasNext()){
    		AudioBookUserHistory audioBookUserHistory = it.next();
            if(uid.equals(audioBookUserHistory.getUid())  && audioId.equals(
                    audioBookUserHistory.getAudioBookInfo().getAudioId())){
                return audioBookUserHistory;
            }
    	}
    	return null;
    }

	/**
	 * 设置广告位配置
	 * @param context
	 * @param config 广告位
	 */
	public static void setAdConfig(Context context, String config){
		// Stored as raw JSON text, which getAdConfigs parses into a list.
		getEditor(context).putString("key_ad_config", config).commit();
	}

	/**
	 * 获取广告位配置
	 * @param context
	 */
	public static List<AdConfig> getAdConfigs(Context context){
		List<AdConfig> adConfigs = new ArrayList<AdConfig>();
		if(context != null){
			SharedPreferences prefs = getPrefs(context);
			if(prefs != null){
				String config = prefs.getString("key_ad_config", "");
				if (!TextUtils.isEmpty(config)) {
					adConfigs = new Gson().fromJson(config, new TypeToken<ArrayList<AdConfig>>() {  }.getType());
				}
			}}
		return adConfigs;
	}
}
