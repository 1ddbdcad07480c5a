/*
 * Each getter passes its resource type name to getIdentifier, which asks the Resources of the
 * given context for that name. Ids come from whatever resources the running app holds, so they are
 * only known at run time and callers must check the result before using it.
 */
package com.lanlemex.util;

import android.content.Context;

/**
 * Looks up the app's resource ids by name, so that library code needs no generated R class.
 * A name that no resource has gives 0.
 */
public class ResourceUtil {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getMipMapId(Context context, String name) {
        return getIdentifier(context, name, "mipmap");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getDimenId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getArraysId(Context context, String name) {
        return getIdentifier(context, name, "array");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // The package is always context.getPackageName(), so resources under any other package
        // name are never found here.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
