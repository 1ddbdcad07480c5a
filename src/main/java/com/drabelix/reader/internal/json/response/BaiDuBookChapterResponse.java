/*
 * Wraps a BaiDuBookChapterData under the key data; not being a JsonResponse, it skips the ret and
 * token check in performRequest.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BaiDuBookChapterData;

public class BaiDuBookChapterResponse {
    @Expose
    private BaiDuBookChapterData data;

    public BaiDuBookChapterData getData() {
        return data;
    }

    public void setData(BaiDuBookChapterData data) {
        this.data = data;
    }
}
