/*
 * Sends a share's title and target URL as plain text through the system chooser.
 */
package com.zalnonor.common.share.wxtail;

import android.app.Activity;
import android.content.Intent;

import com.zalnonor.common.share.ZalnoNorShareContent;

/**
 * Shares through Android's own share sheet.
 */
public class ShareContext {

    public static void systemShareText(Activity activity, ZalnoNorShareContent shareContent) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.mTitle);
        // The text is the title, a space, then the link; a null field appears as "null".
        intent.putExtra(Intent.EXTRA_TEXT, shareContent.mTitle + " " + shareContent.mTargetUrl);
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }
}
