/*
 * Gson-bound result holding three book lists and one list of category entries, all as received
 * from JSON. Any key absent from the input leaves its list null, so callers check before
 * iterating.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

import java.util.List;

public class BaiDuBookResult {
    @Expose
    private List<BaiDuBook> recommend;// 推荐
    @Expose
    private List<BaiDuBook> rank;// 排行
    @Expose
    private List<BaiDuBookCateItem> cates;// cate分类
    /**
     * cate holds books while cates holds category entries; the names differ by one letter, so mind
     * which getter is called.
     */
    @Expose
    private List<BaiDuBook> cate;

    public List<BaiDuBook> getRecommend() {
        return recommend;
    }

    public void setRecommend(List<BaiDuBook> recommend) {
        this.recommend = recommend;
    }

    public List<BaiDuBook> getRank() {
        return rank;
    }

    public void setRank(List<BaiDuBook> rank) {
        this.rank = rank;
    }

    public List<BaiDuBookCateItem> getCates() {
        return cates;
    }

    public void setCates(List<BaiDuBookCateItem> cates) {
        this.cates = cates;
    }

    public List<BaiDuBook> getCate() {
        return cate;
    }

    public void setCate(List<BaiDuBook> cate) {
        this.cate = cate;
    }
}
