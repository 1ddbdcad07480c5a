/*
 * Holds a book search reply parsed by Gson; unlike most responses here it does not extend
 * JsonResponse, so it has only its own fields.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.SouGouNewBook;

import java.util.List;

/** 搜狗搜索图书. */
public class SouGouSearchBookResponse {
	/** 总页数. */
	@Expose
	private String pageTotal;
	/** 总页数. */
	@Expose
	private String pagetotal;
	/** 原数据. */
	@Expose
	private List<SouGouBook> list;
	/** 转化后的数据. */
	@Expose
	private List<SouGouNewBook> newlist;

	public String getPageTotal() {
		// pageTotal and pagetotal are separate fields; Gson matches keys case-sensitively, so each
		// is filled only from its own spelling and the other stays null.
		return pageTotal;
	}

	public void setPageTotal(String pageTotal) {
		this.pageTotal = pageTotal;
	}

	public String getPagetotal() {
		return pagetotal;
	}

	public void setPagetotal(String pagetotal) {
		this.pagetotal = pagetotal;
	}

	public List<SouGouBook> getList() {
		return list;
	}

	public void setList(List<SouGouBook> list) {
		this.list = list;
	}

	public List<SouGouNewBook> getNewlist() {
		return newlist;
	}

	public void setNewlist(List<SouGouNewBook> newlist) {
		this.newlist = newlist;
	}
}
