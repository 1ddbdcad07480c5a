/*
 * Binds a list of book reviews into list rows and lets a signed-in user toggle a like on one
 * review. When showAll is false, getCount caps the rows at five, while getView and the click
 * handler still index the full list. A tap on a row's like area does one of two things. A user who
 * is not logged in is sent to the sign-in screen for a result. For a logged-in user, it shows the
 * listener's loading state and sends the toggle request on a background task. When that task
 * finishes on the UI thread, it updates the review's like flag and count in place, redraws the
 * list and shows a toast.
 */
package com.drabelix.reader.internal.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActivity;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.entity.BookCommentItemInterface;
import com.drabelix.reader.internal.entity.BookCommentList;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BookCommentAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * When false, getCount shows at most the first five comments. It is set only by the
     * constructor.
     */
    boolean showAll = true;
    protected Context context;
    private APActivity activity;
    private List<BookCommentList> comments;
    private LayoutInflater inflater;
    /**
     * Optional. When set, it is told to show loading before a like request and to dismiss it when
     * the result arrives. When null, no loading state is shown.
     */
    private BookCommentItemInterface listener;

    public BookCommentAdapter(Context context, List<BookCommentList> comments, boolean showAll) {
        this.context = context;
        // The context must be an APActivity or this cast throws. It is used to start the sign-in
        // screen for a result, and handleResult also casts it to Activity.
        this.activity = (APActivity) context;
        this.comments = comments;
        this.inflater = LayoutInflater.from(context);
        this.showAll = showAll;
    }

    @Override
    public int getCount() {
        if (this.showAll) {
            return this.comments.size();
        }
        // With 8 comments and showAll false the count is 5. With 3 comments it is 3.
        if (this.comments.size() > 5) {
            return 5;
        }
        return this.comments.size();
    }

    @Override
    public Object getItem(int position) {
        return this.comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(ResourceUtil.getLayoutId(this.context, "new_book_comment_item_layout"), null);
            holder.photo = (ImageView) convertView.findViewById(ResourceUtil.getId(this.context, "user_photo"));
            holder.name = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "user_name"));
            holder.ratingBar = (RatingBar) convertView.findViewById(ResourceUtil.getId(this.context, "book_ratingbar"));
            holder.praise = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "praise_view"));
            holder.commentCount = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "comment_view"));
            holder.content = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "comment_content"));
            holder.time = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "time_view"));
            holder.praiseImg = (ImageView) convertView.findViewById(ResourceUtil.getId(this.context, "praise_img"));
            holder.commentClick = (LinearLayout) convertView.findViewById(ResourceUtil.getId(this.context, "comment_click"));
            holder.praiseClick = (LinearLayout) convertView.findViewById(ResourceUtil.getId(this.context, "praise_click"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookCommentList commentList = this.comments.get(position);
        // The default icon is set first, so a recycled row never shows the previous user's photo
        // while the new one loads or when no avatar is set.
        holder.photo.setImageDrawable(this.context.getResources().getDrawable(ResourceUtil.getDrawableId(this.context, "icon_man")));
        // An empty avatar becomes a null load, which Picasso treats as no image, so the default
        // icon stays. NO_CACHE tells Picasso not to read the disk cache for this request.
        Picasso.with(this.context)
                .load(TextUtils.isEmpty(commentList.getAvatar()) ? null : commentList.getAvatar())
				.noPlaceholder()
				.networkPolicy(NetworkPolicy.NO_CACHE)
                .into(holder.photo);
        holder.name.setText(commentList.getUserName());
        // The like flag counts as not liked when it is empty or "0", and any other value shows the
        // liked icon and colour. The same test picks the request status and the update in
        // handleResult, so the three must stay in step.
        if (TextUtils.isEmpty(commentList.getLike()) || "0".equals(commentList.getLike())) {
            holder.praiseImg.setImageResource(ResourceUtil.getMipMapId(this.context, "book_praise_icon"));
            holder.praise.setTextColor(this.context.getResources().getColor(ResourceUtil.getColorId(this.context, "nick_name")));
        } else {
            holder.praiseImg.setImageResource(ResourceUtil.getMipMapId(this.context, "book_has_praise_icon"));
            holder.praise.setTextColor(this.context.getResources().getColor(ResourceUtil.getColorId(this.context, "book_score")));
        }
        holder.praise.setText(commentList.getLikeCount() + "");
        holder.commentCount.setText(commentList.getReplyCount() + "");
        // The score is halved for the star bar, so a score of 8 shows 4.0 stars.
        holder.ratingBar.setRating(commentList.getScore() / 2.0f);
        holder.content.setText(commentList.getContent());
        // The update time must be a plain decimal number string, since Long.valueOf throws
        // NumberFormatException otherwise.
        holder.time.setText(ReaderHelper.formatTimestamp(Long.valueOf(commentList.getUpdateTime())));
        // The row position is stored as the tag so the shared click handler knows which review was
        // tapped. It is an index into the full comments list.
        holder.praiseClick.setTag(Integer.valueOf(position));
        holder.praiseClick.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by resource name at run time. The adapter registers itself only on
        // praise_click views.
        if (v.getId() == ResourceUtil.getId(this.context, "praise_click")) {
            if (!PreferenceStore.isLoggedIn(this.context)) {
                Intent sign = new Intent(this.context, SignActivity.class);
                // Request code 10001 comes back to the activity's onActivityResult. No like is
                // sent on this path, so the user has to tap again after signing in.
                this.activity.startActivityForResult(sign, 10001);
                return;
            }
            // getView always stores an Integer here, so the unboxing cast holds.
            int position = (Integer) v.getTag();
            if (this.listener != null) {
                this.listener.showLoading();
            }
            toggleLike(position);
        } else if (v.getId() == ResourceUtil.getId(this.context, "comment_click")) {
        }
    }

    /**
     * Keeps the caller's list by reference rather than a copy, then redraws.
     */
    public void setComments(List<BookCommentList> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made through it show on the next redraw.
     */
    public List<BookCommentList> getComments() {
        return this.comments;
    }

    public void setListener(BookCommentItemInterface listener) {
        this.listener = listener;
    }

    /**
     * The review object is captured now and changed later by onPostExecute. doInBackground only
     * builds and sends the request, and all view and data changes happen back on the UI thread.
     */
    private void toggleLike(final int position) {
        final BookCommentList review = this.comments.get(position);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return requestLike(params);
            }

            protected String requestLike(Void... arg0) {
                // The request asks for the opposite of the current state: an empty flag or "0" asks
                // for a like and anything else asks for an unlike.
                String status = (TextUtils.isEmpty(review.getLike()) || "0".equals(review.getLike())) ? "1" : "0";
                // Sends the user id, the review id and the target status as form fields.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("uid", PreferenceStore.getUid2(BookCommentAdapter.this.context));
                params.put("reviewId", review.getId());
                params.put("status", status);
                return HttpHunter.postMap(BookCommentAdapter.this.context, "https://api.reader.example/bookReview/like", params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                // When the activity is already finishing, all UI work is skipped, including
                // dismissing the loading state and the toast.
                if (BookCommentAdapter.this.context != null && !((Activity) BookCommentAdapter.this.context).isFinishing()) {
                    if (BookCommentAdapter.this.listener != null) {
                        BookCommentAdapter.this.listener.dismissLoading();
                    }
                    // The network-error text is the default. It stays when the result is empty,
                    // cannot be parsed, or is a failure without a msg.
                    String tips = BookCommentAdapter.this.context.getString(ResourceUtil.getStringId(BookCommentAdapter.this.context, "net_error"));
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String msg = "";
                            if (json.has("msg")) {
                                msg = json.getString("msg");
                            }
                            // Only ret equal to "1" counts as success. The new state is not read
                            // from the response but inferred by flipping the local flag.
                            if (json.has("ret") && "1".equals(json.getString("ret"))) {
                                // A count of 3 becomes 4 on a like. An unlike from 0 would give -1
                                // and is clamped to 0.
                                int count = review.getLikeCount();
                                if (TextUtils.isEmpty(review.getLike()) || "0".equals(review.getLike())) {
                                    review.setLike("1");
                                    count++;
                                    review.setLikeCount(count);
                                } else {
                                    review.setLike("0");
                                    count--;
                                    if (count > 0) {
                                        review.setLikeCount(count);
                                    } else {
                                        review.setLikeCount(0);
                                    }
                                }
                                BookCommentAdapter.this.notifyDataSetChanged();
                                // On success the server's msg is shown if present, otherwise a
                                // fixed success text.
                                if (TextUtils.isEmpty(msg)) {
                                    tips = "成功";
                                } else {
                                    tips = msg;
                                }
                            } else if (!TextUtils.isEmpty(msg)) {
                                tips = msg;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    APUtil.toast(BookCommentAdapter.this.context, tips, Toast.LENGTH_SHORT);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Returns the id of the last comment in the full list, or an empty string when the list is
     * empty. For example, 12 comments give the id at index 11.
     */
    public String getLastReviewId() {
        int index = this.comments.size() - 1;
        if (index < 0 || this.comments.size() <= index) {
            return "";
        }
        return this.comments.get(index).getId();
    }

    /**
     * Holds the row's child views on the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout commentClick;
        TextView commentCount;
        TextView content;
        TextView name;
        TextView praise;
        LinearLayout praiseClick;
        ImageView praiseImg;
        ImageView photo;
        RatingBar ratingBar;
        TextView time;

        ViewHolder() {
        }
    }
}
