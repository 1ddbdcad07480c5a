/*
 * A lazily created singleton configured through setters that return this, so calls chain; the
 * fields start with a dark title bar and white text.
 */
package com.zalnonor.social.model;

import android.content.Context;
import android.text.TextUtils;

import com.zalnonor.social.R;

/**
 * How the app wants the wall's pages to look: title bar colours, back button and wall title.
 */
public class ZalnoNorCustomStyle {
    private static ZalnoNorCustomStyle instance;
    /**
     * Colours are kept as hex strings exactly as passed; the setters do no checking.
     */
    public String pageTitleBackgroundColor = "#333333";
    public String pageTitleTextColor = "#ffffff";
    public int pageTitleBackButtonImage = R.drawable.ad_public_back;
    /**
     * Has no setter, so it can be changed only through the public field.
     */
    public boolean wallPageBackButtonVisible = true;
    private String wallPageTitleText;

    public static synchronized ZalnoNorCustomStyle getInstance() {
        if (instance == null)
            instance = new ZalnoNorCustomStyle();
        return instance;
    }

    public ZalnoNorCustomStyle setPageTitleBackgroundColor(String color) {
        pageTitleBackgroundColor = color;
        return this;
    }

    public ZalnoNorCustomStyle setPageTitleTextColor(String color) {
        pageTitleTextColor = color;
        return this;
    }

    public ZalnoNorCustomStyle setPageTitleBackButtonImage(int imageId) {
        pageTitleBackButtonImage = imageId;
        return this;
    }

    public ZalnoNorCustomStyle setWallPageTitleText(String text) {
        wallPageTitleText = text;
        return this;
    }

    public String getWallPageTitleText(Context context) {
        // A null or empty title falls back to the SDK's ad_public_wall_title string, so setting ""
        // restores the default.
        return TextUtils.isEmpty(wallPageTitleText) ? context.getString(R.string.ad_public_wall_title) : wallPageTitleText;
    }
}
