/*
 * Groups four StoreBookInfo lists, one per store section, each reached through its own getter and
 * setter with no logic between them.
 */
package com.drabelix.reader.internal.entity;

import java.util.List;

public class BookStoreRoot {
	//记录KT精选数据
	private List<StoreBookInfo>  ktSelection;
	//记录新书推荐数据
	private List<StoreBookInfo>  newBookRecommend;
	//热门小说
	private List<StoreBookInfo>  popularNovel;
	//原创天空
	private List<StoreBookInfo>  originalSky;
	/**
	 * No constructor creates these lists, so each getter returns null until its setter has run;
	 * callers should check before iterating.
	 */
	public List<StoreBookInfo> getKtSelection() {
		return ktSelection;
	}
	public void setKtSelection(List<StoreBookInfo> ktSelection) {
		this.ktSelection = ktSelection;
	}
	public List<StoreBookInfo> getNewBookRecommend() {
		return newBookRecommend;
	}
	public void setNewBookRecommend(List<StoreBookInfo> newBookRecommend) {
		this.newBookRecommend = newBookRecommend;
	}
	public List<StoreBookInfo> getPopularNovel() {
		return popularNovel;
	}
	public void setPopularNovel(List<StoreBookInfo> popularNovel) {
		this.popularNovel = popularNovel;
	}
	public List<StoreBookInfo> getOriginalSky() {
		return originalSky;
	}
	public void setOriginalSky(List<StoreBookInfo> originalSky) {
		this.originalSky = originalSky;
	}
	
}
