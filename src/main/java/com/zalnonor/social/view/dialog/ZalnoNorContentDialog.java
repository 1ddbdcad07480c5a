/*
 * Shows a styled dialog with a network image, an HTML body and one confirm button, and reports the
 * click through DialogClickListener. onCreate inflates the layout and looks up the three views. A
 * Dialog runs onCreate on its first show or create, so loadImage, loadHtml and setButtonText must
 * be called after that, or they reach null views. The image download runs on a worker thread, and
 * the bitmap is handed back on the UI thread.
 */
package com.zalnonor.social.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnonor.common.utils.AsyncImageBitmapLoader;
import com.zalnonor.social.R;

public class ZalnoNorContentDialog extends Dialog implements View.OnClickListener{

    private ImageView bigImage;
    private TextView confirmButton;
    private WebView contentWebView;
    private DialogClickListener clickListener;
    private Context context;
    public ZalnoNorContentDialog(Context context) {
        super(context, R.style.ad_public_dialog);
        this.context = context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_public_dialog_normol_from_net);
        confirmButton = (TextView) findViewById(R.id.ad_public_dialog_bt);
        bigImage = (ImageView)findViewById(R.id.ad_public_dialog_big_iv);
        contentWebView = (WebView)findViewById(R.id.ad_public_dialog_tv);
        confirmButton.setOnClickListener(this);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void show() {
        super.show();
    }

    public void loadImage(final String url){
        if(!TextUtils.isEmpty(url)){
            // Downloads off the main thread. The context given to the constructor must be an
            // Activity, because the result is posted back with runOnUiThread through a cast.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    AsyncImageBitmapLoader loader = new AsyncImageBitmapLoader();
                    final Bitmap bitmap = loader.loadImageBitmapFromUrl(url);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bigImage.setImageBitmap(bitmap);
                        }
                    });
                }
            }.start();
        }
    }
    public void loadHtml(String html){
        if(!TextUtils.isEmpty(html)){
            // A null base URL loads the markup as standalone data, with UTF-8 declared in both the
            // MIME type and the encoding arguments.
            contentWebView.loadDataWithBaseURL(null, html, "text/html;charset=utf-8", "utf-8", null);
         }
    }

    public void setButtonText(String text){
        if(!TextUtils.isEmpty(text)){
           confirmButton.setText(text);
        }
    }

    public void setClickListener(DialogClickListener listener){
        clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener the button neither notifies anyone nor dismisses the dialog, so the
        // dialog stays open.
        if(clickListener != null){
            clickListener.onConfirm();
            dismiss();
        }
    }

    public interface DialogClickListener{
        void onConfirm();
    }
}
