/*
 * Requests a discussion under the derived action discusscontent, sending the discussion id and uid
 * beside the shared fields from JsonRequest; either value left null is omitted from the JSON body.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

/**
 * 获取讨论内容请求
 */
public class DiscussContentRequest extends SimpleRequest {
    @Expose
    private String disscussid;
    @Expose
    private String uid;

    public DiscussContentRequest(Context context) {
        super(context);
    }

    public String getDisscussid() {
        return disscussid;
    }

    public void setDisscussid(String disscussid) {
        this.disscussid = disscussid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
