/*
 * Shows a list of announcements fetched from the server. bindViews wires the views and starts the
 * first load, and onContentReload, the ContentWidget callback registered there, repeats the same
 * connectivity check. Each load posts the request on an AsyncTask background thread and parses the
 * reply on the main thread. It then refills the announcements list that the adapter shares and
 * notifies the adapter, rather than replacing the list. ContentWidget is switched between its
 * loading, empty and content states as the request proceeds.
 */
package com.drabelix.reader.internal.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.AnnouncementAdapter;
import com.drabelix.reader.internal.entity.Announcement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AnnouncementFragment extends BaseFragment implements ContentWidget.OnContentListener {
    private ContentWidget contentWidget;
    private PTRListView listView;
    private AnnouncementAdapter adapter;
    private List<Announcement> announcements;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        View view = layoutInflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_list_layout"), container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        contentWidget = (ContentWidget) view.findViewById(ResourceUtil.getId(getActivity(), "content_widget"));
        listView = (PTRListView) view.findViewById(ResourceUtil.getId(getActivity(), "list_view"));
        contentWidget.setOnContentListener(this);

        // The adapter keeps this same list, so the clear and addAll calls below change what it
        // displays.
        announcements = new ArrayList<Announcement>();
        adapter = new AnnouncementAdapter(getActivity(), announcements);
        listView.setAdapter(adapter);

        // Without a connection no request is made, and the empty state and a net_error toast are
        // shown instead.
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            loadAnnouncements(false);
        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void loadAnnouncements(final boolean refresh) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestAnnouncements(params);
            }

            @Override
            protected void onPostExecute(String response) {
                handleResponse(response);
            }

            protected String requestAnnouncements(Void... params) {
                String url = "https://api.reader-service.example/notice/getAll";
                // Posts an empty parameter map from the background thread, and the raw reply text,
                // which may be empty, is passed to onPostExecute.
                String response = HttpHunter.postMap(getActivity(), url, new HashMap<>());
                return response;
            }

            protected void handleResponse(String response) {
                // The reply can arrive after the fragment is detached or while its activity is
                // finishing, and getString and the toasts need a live activity, so the result is
                // dropped then.
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                String netError = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jobj = new JSONObject(response);
                        // Success needs ret to read as "0", and org.json's getString turns a
                        // numeric 0 into "0", so both forms pass. Otherwise the server's msg is
                        // shown, or net_error when msg is missing or empty.
                        if (!jobj.has("ret") || !"0".equals(jobj.getString("ret"))) {
                            String msg = jobj.has("msg") && !TextUtils.isEmpty(jobj.getString("msg")) ? jobj.getString("msg") : netError;
                            APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
                            contentWidget.showEmpty();
                        } else if (!jobj.has("data") || TextUtils.isEmpty(jobj.getString("data"))) {
                            // do nothing
                        } else {
                            // Reached only when ret is "0" and data is non-empty; when data is
                            // missing or empty the branch above changes nothing, so the widget
                            // stays in its current state, such as loading. getJSONObject throws if
                            // data is not an object, and the catch below handles it.
                            jobj = jobj.getJSONObject("data");
                            contentWidget.showContent();
                            // Old entries are dropped before parsing, so the list holds only this
                            // reply's notices.
                            announcements.clear();
                            List<Announcement> retAnnoucements = new ArrayList<Announcement>();
                            if (jobj.has("notices")) {
                                Gson gson = new Gson();
                                // Gson maps the notices array into Announcement objects, and a
                                // JSON null yields null, hence the null checks below.
                                retAnnoucements = gson.fromJson(jobj.getString("notices"), new TypeToken<ArrayList<Announcement>>() {
                                }.getType());
                                if(retAnnoucements != null && retAnnoucements.size() > 0) {
                                    // Only the first notice's publishdate is stored through
                                    // PreferenceStore as the message timestamp, whatever the later
                                    // notices hold.
                                    long id = retAnnoucements.get(0).getPublishdate();
                                    PreferenceStore.setMessageTimestamp(getActivity(), id);
                                }
                                if (retAnnoucements != null)
                                    announcements.addAll(retAnnoucements);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        // Parse failures are only logged, and the widget keeps whatever state it
                        // had at that moment.
                        e.printStackTrace();
                    }
                }else{
                    contentWidget.showEmpty();
                    APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(getActivity())) {
            contentWidget.showLoading();
            loadAnnouncements(false);

        } else {
            contentWidget.showEmpty();
            APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(getActivity(), "net_error")), Toast.LENGTH_SHORT);
        }
    }
}
