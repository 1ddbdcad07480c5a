/*
 * Bottom sheet that lists the chapters of the audio book stored as currently playing and reports
 * which row the user taps. The constructor inflates the layout, sizes the list to half the
 * activity content height and loads the catalog once. showAtPlayPosition then pushes the listening
 * history into the adapter and scrolls near the play position before showing. A tap passes the row
 * position to the registered listener and always dismisses the dialog.
 */
package com.drabelix.reader.internal.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APDialog;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.AudioCatalogAdapter;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookCatalogRoot;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;

import java.util.List;

public class AudioBookCatalogDialog extends APDialog implements AdapterView.OnItemClickListener {
    private Context context;
    private AudioCatalogAdapter adapter;
    private ListView listView;

    private OnCatalogItemClickListener listener;

    public AudioBookCatalogDialog(Context context) {
        super(context, ResourceUtil.getLayoutId(context, "audio_book_catalog_list_dialog_layout"), ResourceUtil.getStyleId(context, "ActionSheetDialogStyle"));
        this.context = context;
        setGravity(Gravity.BOTTOM | Gravity.LEFT);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));

        Rect frame = new Rect();
        // The context must be an Activity or this cast throws; its content view's drawing rect
        // gives the available height, e.g. 1600 px yields an 800 px list.
        Activity activity = ((Activity) context);
        
        activity.getWindow().findViewById(android.R.id.content).getDrawingRect(frame);
        int height = frame.height() / 2;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        listView.setLayoutParams(params);

        loadCatalog();
    }

    /**
     * Builds a fresh adapter from the stored playing catalog, so calling it again replaces the
     * list with whatever is stored now; the stored root must be non-null with a play position
     * inside its chapter list.
     */
    public void loadCatalog() {
        AudioBookCatalogRoot root = PreferenceStore.getAudioPlayNow(context);

        List<AudioBookCatalog> catalogs = root.getChapters();

        AudioBookCatalog now = catalogs.get(root.getPalyPosition());

        adapter = new AudioCatalogAdapter(context, root.getChapters(), root.getAudioBookInfo(), false);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
    }

    /**
     * When reload is true the list is shown as it is; otherwise the history for the logged-in
     * user, or for uid "-1" when logged out, is pushed into the adapter first.
     */
    public void showAtPlayPosition(boolean reload) {
        if (!reload) {
            String uid2 = "-1";
            if (PreferenceStore.isLoggedIn(context)) {
                uid2 = PreferenceStore.getUid2(context);
            }

            AudioBookCatalogRoot root = PreferenceStore.getAudioPlayNow(context);
            
            AudioBookUserHistory history = PreferenceStore.getAudioHistoryItem(context, uid2, root.getAudioBookInfo().getAudioId());

            int position = root.getPalyPosition();

            adapter.updateHistory(history, root);

            // Keeps two rows above the playing chapter in view: position 7 selects row 5, while
            // positions 0 to 2 leave the scroll unchanged.
            if (position > 2)
                listView.setSelection(position - 2);

        }

        show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.listener != null) {
            this.listener.onCatalogItemSelected(position);
        }

        dismiss();
    }

    public void setOnCatalogItemClickListener(OnCatalogItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnCatalogItemClickListener {
        void onCatalogItemSelected(int position);
    }
}
