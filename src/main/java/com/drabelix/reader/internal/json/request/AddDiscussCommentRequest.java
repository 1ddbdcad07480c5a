/*
 * Carries a user id, discussion id and comment text under the action adddiscusscomment, which
 * SimpleRequest derives from this class name.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 添加评论
 */
public class AddDiscussCommentRequest extends SimpleRequest {
    /**
     * Gson writes each field under its Java name, so renaming one changes the key sent.
     */
    @Expose
    private String uid;
    @Expose
    private String disscussid;
    @Expose
    private String text;

    public AddDiscussCommentRequest(Context context) {
        super(context);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDisscussid() {
        return disscussid;
    }

    public void setDisscussid(String disscussid) {
        this.disscussid = disscussid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
