/*
 * Mutable shelf category with setters for all three fields. isBuildIn tests only the sign of
 * cateId: -1 gives true, while 0 and positive ids count as user categories.
 */
package com.drabelix.reader.internal.entity;

/**
 * A shelf category. The built-in ones (全部分类, 未分类, 养肥区) have negative ids.
 */
public class BookCategory {
	private int cateId;
	private String name;
	private int count;

	public int getCateId() {
		return cateId;
	}

	public void setCateId(int cateId) {
		this.cateId = cateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isBuildIn() {
		return cateId < 0;
	}
}
