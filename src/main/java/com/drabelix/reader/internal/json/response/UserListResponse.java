/*
 * Holds one page of users and the page to request next; every field is a String as the reply gives
 * it.
 */
package com.drabelix.reader.internal.json.response;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 用户列表; nextpage is the page to ask for next.
 */
public class UserListResponse extends JsonResponse {
	@Expose
	private List<UserInfo> userlist;
	/**
	 * A String, matching the String page fields of the list requests, so it can be passed to their
	 * setPage unchanged.
	 */
	@Expose
	private String nextpage;

	public List<UserInfo> getUserlist() {
		return userlist;
	}

	public String getNextpage() {
		return nextpage;
	}

	/**
	 * A user of the list; isattention is "1" when the viewer follows the user.
	 */
	public static class UserInfo {
		@Expose
		private String uid;
		@Expose
		private String nickname;
		@Expose
		private String image;
		@Expose
		private String personalizedsignature;
		@Expose
		private String isattention;

		public String getUid() {
			return uid;
		}

		public String getNickname() {
			return nickname;
		}

		public String getImage() {
			return image;
		}

		public String getPersonalizedsignature() {
			return personalizedsignature;
		}

		public String getIsattention() {
			return isattention;
		}

		/**
		 * The only setter, changing this object alone; it sends nothing to the server.
		 */
		public void setIsattention(String isattention) {
			this.isattention = isattention;
		}
	}
}
