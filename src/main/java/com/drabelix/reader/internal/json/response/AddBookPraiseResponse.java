/*
 * Reply holding praisescount as a string beside the ret and token fields inherited from
 * JsonResponse.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

/**
 * 赞一个响应信息
 */
public class AddBookPraiseResponse extends JsonResponse {
    @Expose
    private String praisescount;

    public String getPraisescount() {
        return praisescount;
    }

    public void setPraisescount(String praisescount) {
        this.praisescount = praisescount;
    }
}
