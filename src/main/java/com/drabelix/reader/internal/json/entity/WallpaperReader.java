/*
 * Describes one reader background: the from code selects which source applies, a resource id, a
 * single text color, a text plus background color, or a file path, and each factory sets from
 * together with its matching field. Only path and from are @Expose, so after a Gson round trip
 * only file-based entries keep their data.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class WallpaperReader {
    public static final int FROM_RESOURCE = 1;// 位于本地资源内
    public static final int FROM_COLOR = 2;// 使用Java代码直接设定颜色
    public static final int FROM_FILE = 3;// 位于本地磁盘内
    public static final int FROM_DOUBLE_COLOR = 4;// 使用Java代码直接设定颜色,一个设置颜色和一个背景颜色

    @Expose
    public String path;
    @Expose
    public int from;// 从哪儿加载
    /**
     * Not serialized; WallpaperReaderSet sets title when a list is loaded or extended.
     */
    public int resId;// 资源ID
    public String title;// 条目显示的标题
    public int colorText;
    public int colorBg;

    public static WallpaperReader fromResource(int resId) {
        WallpaperReader reader = new WallpaperReader();
        reader.from = FROM_RESOURCE;
        reader.resId = resId;
        return reader;
    }

    public static WallpaperReader fromColor(int colorText) {
        WallpaperReader reader = new WallpaperReader();
        reader.from = FROM_COLOR;
        reader.colorText = colorText;
        return reader;
    }

    public static WallpaperReader fromDoubleColor(int colorText, int colorBg) {
        WallpaperReader reader = new WallpaperReader();
        reader.from = FROM_DOUBLE_COLOR;
        reader.colorText = colorText;
        reader.colorBg = colorBg;
        return reader;
    }

    public static WallpaperReader fromFile(String path) {
        WallpaperReader reader = new WallpaperReader();
        reader.from = FROM_FILE;
        reader.path = path;
        return reader;
    }
}
