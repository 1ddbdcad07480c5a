/*
 * Wraps a BaiDuBookResult under the key result; since it does not extend JsonResponse,
 * performRequest stores no token from it.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BaiDuBookResult;

public class BaiDuBookResultResponse {
    @Expose
    private BaiDuBookResult result;

    public BaiDuBookResult getResult() {
        return result;
    }

    public void setResult(BaiDuBookResult result) {
        this.result = result;
    }
}
