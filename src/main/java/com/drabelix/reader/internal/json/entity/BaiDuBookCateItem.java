/*
 * Gson-bound category entry holding an id, a name and a first novel value, all strings; only the
 * @Expose fields take part when Gson is built to skip unexposed fields, as the other entities here
 * do.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

public class BaiDuBookCateItem {
    @Expose
    private String cateid;
    @Expose
    private String catename;
    @Expose
    private String firstnovel;

    public String getCateid() {
        return cateid;
    }

    /**
     * Each setter returns this, so an item can be filled in one chained expression.
     */
    public BaiDuBookCateItem setCateid(String cateid) {
        this.cateid = cateid;
        return this;
    }

    public String getCatename() {
        return catename;
    }

    public BaiDuBookCateItem setCatename(String catename) {
        this.catename = catename;
        return this;
    }

    public String getFirstnovel() {
        return firstnovel;
    }

    public BaiDuBookCateItem setFirstnovel(String firstnovel) {
        this.firstnovel = firstnovel;
        return this;
    }
}
