package com.drabelix.reader.internal.activity;

import android.app.Activity;

/**
 * Banner广告页面
 */
public class BannerAdsActivity extends Activity {

}
