/*
 * Holds a Qidian category list whose books sit two levels down, under data and then records; it is
 * not a JsonResponse, so it has no ret or msg.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 起点分类书籍.
 */
public class QiDianBookListResponse {
	@Expose
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		@Expose
		private List<QiDianBook> records;

		public List<QiDianBook> getRecords() {
			return records;
		}
	}

	public static class QiDianBook {
		@Expose
		private String bid;
		/**
		 * Named after the reply's keys, hence the getters getbName and getbAuth.
		 */
		@Expose
		private String bName;
		@Expose
		private String bAuth;
		@Expose
		private String desc;

		public String getBid() {
			return bid;
		}

		public String getbName() {
			return bName;
		}

		public String getbAuth() {
			return bAuth;
		}

		public String getDesc() {
			return desc;
		}
	}
}
