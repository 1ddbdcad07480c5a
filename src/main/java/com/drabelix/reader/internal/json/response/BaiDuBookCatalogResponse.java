/*
 * Wraps a BaiDuBookCatalogData under the key data; it does not extend JsonResponse, so
 * performRequest's token handling never applies to it.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.BaiDuBookCatalogData;

public class BaiDuBookCatalogResponse {
    @Expose
    private BaiDuBookCatalogData data;

    public BaiDuBookCatalogData getData() {
        return data;
    }

    public void setData(BaiDuBookCatalogData data) {
        this.data = data;
    }
}
