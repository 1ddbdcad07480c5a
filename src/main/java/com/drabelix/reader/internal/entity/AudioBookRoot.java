/*
 * Groups four separate AudioBookInfo lists, one per section, each with a getter and setter and no
 * logic between them.
 */
package com.drabelix.reader.internal.entity;

import java.util.List;

public class AudioBookRoot {
	//记录KT精选数据
	private List<AudioBookInfo>  ktSelection;
	//记录新书推荐数据
	private List<AudioBookInfo>  newBookRecommend;
	//热门小说
	private List<AudioBookInfo>  popularNovel;
	//原创天空
	private List<AudioBookInfo>  originalSky;
	/**
	 * Each list stays null until its setter runs, because no constructor initializes them, so
	 * readers must check for null before iterating.
	 */
	public List<AudioBookInfo> getKtSelection() {
		return ktSelection;
	}
	public void setKtSelection(List<AudioBookInfo> ktSelection) {
		this.ktSelection = ktSelection;
	}
	public List<AudioBookInfo> getNewBookRecommend() {
		return newBookRecommend;
	}
	public void setNewBookRecommend(List<AudioBookInfo> newBookRecommend) {
		this.newBookRecommend = newBookRecommend;
	}
	public List<AudioBookInfo> getPopularNovel() {
		return popularNovel;
	}
	public void setPopularNovel(List<AudioBookInfo> popularNovel) {
		this.popularNovel = popularNovel;
	}
	public List<AudioBookInfo> getOriginalSky() {
		return originalSky;
	}
	public void setOriginalSky(List<AudioBookInfo> originalSky) {
		this.originalSky = originalSky;
	}
	
}
