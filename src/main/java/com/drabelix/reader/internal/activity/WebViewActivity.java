package com.drabelix.reader.internal.activity;

/**
 * A web page: opens "url" under the title in "title", signed with the user's token as the game
 * pages are ("token").
 */
public class WebViewActivity extends GameWebViewActivity {
}
