/*
 * Reader settings screen with two switches and four rows, each persisting its choice through
 * PreferenceStore and updating its own description text. refreshSettings runs on every onResume.
 * It copies the stored preferences into the views and rebuilds brightnessOptions, the key-to-label
 * map that the wake-time text and the wake-time dialog both read. Three rows open APActionDialogs
 * whose action ids (1–2 page flip, 3–6 wake time, 7–8 read engine) each listener maps to a stored
 * preference key. The typeface row opens BookReaderTypeFaceActivity instead, and the next onResume
 * shows the choice made there.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionDialog;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.widget.ToggleImageView;

import java.util.HashMap;

public class BookReaderSettingActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener, ToggleImageView.OnToggleChangeListener {
    private APActionBar actionBar;

    private ToggleImageView volumeNextPageSwitch;
    private ToggleImageView fullScreenNextPageSwitch;

    private RelativeLayout brightnessWakeTimeLayout;
    private TextView brightnessWakeTimeDesc;

    private RelativeLayout pageFlipLayout;
    private TextView pageFlipDesc;

    private RelativeLayout typeFaceLayout;
    private TextView typeFaceDesc;

    private RelativeLayout readEngineLayout;
    private TextView readEngineText;

    /**
     * Maps the stored wake-time keys to their display labels. It is filled only in
     * refreshSettings, so showBrightnessWakeTimeDialog depends on onResume having run first.
     */
    private HashMap<String, String> brightnessOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_reader_setting"));
        initActionBar();
        volumeNextPageSwitch = (ToggleImageView) findViewById(ResourceUtil.getId(context, "switch_volume_next_page"));
        fullScreenNextPageSwitch = (ToggleImageView) findViewById(ResourceUtil.getId(context, "switch_full_screen_next_page"));
        brightnessWakeTimeLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_brightness_wake_time"));
        brightnessWakeTimeDesc = (TextView) findViewById(ResourceUtil.getId(context, "text_desc_brightness_wake_time"));
        pageFlipLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_page_flip"));
        pageFlipDesc = (TextView) findViewById(ResourceUtil.getId(context, "text_desc_page_flip"));
        typeFaceLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_type_face"));
        typeFaceDesc = (TextView) findViewById(ResourceUtil.getId(context, "text_desc_type_face"));
        readEngineLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "layout_read_engine"));
        readEngineText = (TextView) findViewById(ResourceUtil.getId(context, "text_read_engine"));
        // onClick has no branch for the two switches. Their changes reach onToggleChanged through
        // the change listeners attached in refreshSettings.
        volumeNextPageSwitch.setOnClickListener(this);
        fullScreenNextPageSwitch.setOnClickListener(this);
        brightnessWakeTimeLayout.setOnClickListener(this);
        pageFlipLayout.setOnClickListener(this);
        typeFaceLayout.setOnClickListener(this);
        readEngineLayout.setOnClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("阅读设置");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading every preference on each resume keeps the typeface row current after
        // returning from BookReaderTypeFaceActivity.
        refreshSettings();
    }

    private void refreshSettings() {
        // A new map is built on each resume and then filled below, before any dialog can read it.
        brightnessOptions = new HashMap<String, String>();
        boolean volumeKeyNextPage = PreferenceStore.isVolumeKeyNextPage(context);
        volumeNextPageSwitch.setChecked(volumeKeyNextPage);
        // The listener is attached after setChecked, so on the first resume it is not yet set
        // while the stored state is applied.
        volumeNextPageSwitch.setOnCheckedChangeListener(this);

        boolean nextPageOnClick = PreferenceStore.isNextPageOnClickFullScreen(context);
        fullScreenNextPageSwitch.setChecked(nextPageOnClick);
        fullScreenNextPageSwitch.setOnCheckedChangeListener(this);

        String wakeTime = PreferenceStore.getBrightnessWakeTime(context);
        brightnessOptions.put("brightness_wake_time_two_minutes", "2分钟");
        brightnessOptions.put("brightness_wake_time_five_minutes", "5分钟");
        brightnessOptions.put("brightness_wake_time_ten_minutes", "10分钟");
        brightnessOptions.put("brightness_wake_time_always", "屏幕常亮");

        // Cleared first, so a null or unknown stored key leaves the text blank rather than showing
        // a stale label.
        brightnessWakeTimeDesc.setText("");
        if (wakeTime != null) {
            if (brightnessOptions.containsKey(wakeTime)) {
                brightnessWakeTimeDesc.setText(brightnessOptions.get(wakeTime));
            }
        }
        String pageFlipMode = PreferenceStore.getPageFlipMode(context);
        // Any page-flip value other than these two keys leaves the text as it was.
        if ("page_flip_mode_curl".equals(pageFlipMode)) {
            pageFlipDesc.setText(getString(ResourceUtil.getStringId(context,
                    "page_flip_curl")));
        } else if ("page_flip_mode_slide".equals(pageFlipMode)) {
            pageFlipDesc.setText(getString(ResourceUtil.getStringId(context,
                    "page_flip_slide")));
        }

        String typeFace = PreferenceStore.getTypeFace(context);
        // Whatever key is stored, ReaderHelper supplies the label, the same helper the typeface
        // list uses.
        typeFaceDesc.setText(ReaderHelper.getFontDisplayName(typeFace));

        String readEngine = PreferenceStore.getReadEngine(context);

        // As with page flip, an unrecognised engine key leaves the text unchanged.
        if ("read_engine_baidu".equals(readEngine)) {
            readEngineText.setText(getString(ResourceUtil.getStringId(context,
                    "read_engine_baidu")));
        } else if ("read_engine_ifly".equals(readEngine)) {
            readEngineText.setText(getString(ResourceUtil.getStringId(context,
                    "read_engine_ifly")));
        }
    }

    private void showPageFlipDialog() {
        APActionDialog.Builder builder = new APActionDialog.Builder(context);
        builder.setTitle("翻页动画");
        builder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {
            @Override
            public void onDialogAction(APActionDialog dialog, int which) {
                // The which values match the ids passed to addAction below. The ids 1 and 2 are
                // kept distinct from the other dialogs' ids.
                if (1 == which) {
                    PreferenceStore.setPageFlipMode(context, "page_flip_mode_curl");
                    pageFlipDesc.setText(getString(ResourceUtil.getStringId(context, "page_flip_curl")));
                } else if (2 == which) {
                    PreferenceStore.setPageFlipMode(context, "page_flip_mode_slide");
                    pageFlipDesc.setText(getString(ResourceUtil.getStringId(context, "page_flip_slide")));
                }
            }
        });
        builder.addAction(1, getString(ResourceUtil.getStringId(context, "page_flip_curl")));
        builder.addAction(2, getString(ResourceUtil.getStringId(context, "page_flip_slide")));
        APActionDialog dialog = builder.build();
        dialog.show();
    }

    private void showBrightnessWakeTimeDialog() {
        APActionDialog.Builder builder = new APActionDialog.Builder(context);
        builder.setTitle("屏幕关闭时间");
        builder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {
            @Override
            public void onDialogAction(APActionDialog dialog, int which) {
                // Starts at the two-minute key, so every selection stores some key. For example,
                // action 5 stores "brightness_wake_time_ten_minutes" and shows that key's label
                // from brightnessOptions.
                String temp = "brightness_wake_time_two_minutes";
                if (3 == which) {
                    temp = "brightness_wake_time_two_minutes";
                } else if (4 == which) {
                    temp = "brightness_wake_time_five_minutes";
                } else if (5 == which) {
                    temp = "brightness_wake_time_ten_minutes";
                } else if (6 == which) {
                    temp = "brightness_wake_time_always";
                }
                PreferenceStore.setBrightnessWakeTime(context, temp);
                if (temp != null) {
                    if (brightnessOptions.containsKey(temp)) {
                        brightnessWakeTimeDesc.setText(brightnessOptions.get(temp));
                    }
                }

            }
        });
        // The labels are read from brightnessOptions at build time. The ids 3–6 must match the
        // branches in the listener above.
        builder.addAction(3, brightnessOptions.get("brightness_wake_time_two_minutes"));
        builder.addAction(4, brightnessOptions.get("brightness_wake_time_five_minutes"));
        builder.addAction(5, brightnessOptions.get("brightness_wake_time_ten_minutes"));
        builder.addAction(6, brightnessOptions.get("brightness_wake_time_always"));
        APActionDialog dialog = builder.build();
        dialog.show();
    }

    private void showReadEngineDialog() {
        APActionDialog.Builder builder = new APActionDialog.Builder(context);
        builder.setTitle("朗读引擎");
        builder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {
            @Override
            public void onDialogAction(APActionDialog dialog, int which) {
                if (7 == which) {
                    PreferenceStore.setReadEngine(context, "read_engine_baidu");
                    readEngineText.setText(getString(ResourceUtil.getStringId(context, "read_engine_baidu")));
                } else if (8 == which) {
                    PreferenceStore.setReadEngine(context, "read_engine_ifly");
                    readEngineText.setText(getString(ResourceUtil.getStringId(context, "read_engine_ifly")));
                }
            }
        });
        // Ids 7 and 8 are matched in the listener above to the engine keys that refreshSettings
        // also recognises.
        builder.addAction(7, getString(ResourceUtil.getStringId(context, "read_engine_baidu")));
        builder.addAction(8, getString(ResourceUtil.getStringId(context, "read_engine_ifly")));
        APActionDialog dialog = builder.build();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Matches by view identity against the row layouts stored in onCreate.
        if (pageFlipLayout == view) {
            showPageFlipDialog();
        } else if (brightnessWakeTimeLayout == view) {
            showBrightnessWakeTimeDialog();
        } else if (typeFaceLayout == view) {
            // Started with no result callback. The chosen font is written to PreferenceStore by
            // that screen and read back in refreshSettings.
            Intent intent = new Intent(context, BookReaderTypeFaceActivity.class);
            startActivity(intent);
        } else if (readEngineLayout == view) {
            showReadEngineDialog();
        }
    }

    @Override
    public void onToggleChanged(View view, boolean isCheck) {
        if (fullScreenNextPageSwitch == view) {
            // Each switch persists immediately on change; there is no save step.
            PreferenceStore.setNextPageOnClickFullScreen(context, isCheck);
        } else if (volumeNextPageSwitch == view) {
            PreferenceStore.setVolumeKeyNextPage(context, isCheck);
        }
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int actionType, View view) {

    }

}
