/*
 * The contract every share class fulfils. Setters return this so calls can chain. A share class
 * also needs a public constructor taking an Activity, because ZalnoNorShareImp creates it by
 * reflection with one.
 */
package com.zalnonor.common.share;

import android.content.Intent;

/**
 * A share implementation: set what to share and where, then share(). The host activity hands the
 * platforms' results on through onActivityResult and onNewIntent.
 */
public abstract class ZalnoNorShare {

    public abstract ZalnoNorShare setPlatform(SharePlatform platform);

    public abstract ZalnoNorShare setShareType(ShareType shareType);

    public abstract ZalnoNorShare setShareContent(ZalnoNorShareContent shareContent);

    public abstract void share();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onNewIntent(Intent intent);
}
