/*
 * Runs every request: the constructor fills the shared fields and reads the saved token, then
 * performRequest makes sure a token exists, lets the subclass adjust fields in onPreExecute, posts
 * the @Expose fields as JSON and parses the reply into the given class. The token is shared
 * through PreferenceStore and written back after a matching reply.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.json.response.JsonResponse;

/**
 * Json请求基类，所有的json请求类均应从此类继承。
 */
public abstract class JsonRequest {
	
	protected Context context;
	
	@Expose
	private String action;
	@Expose
	private String pid;
	@Expose
	private String mobiletype;
	@Expose
	private String token;
	
	public JsonRequest(Context c) {
		context = c;
		// Calls the subclass override during construction, before subclass fields are set, so
		// getAction must not read them.
		action = getAction();
		pid = "2.0";
		mobiletype = "android";
		token = PreferenceStore.getToken(context);
	}
	
	public abstract String getAction();
	
	public abstract void onPreExecute();
	
	private void requestToken(){
		// Excluding installedinfo keeps a token request from starting another one; if the nested
		// call stores no token, this one stays empty and the request still goes out.
		if (!"installedinfo".equals(getAction())){
			new InstalledInfoRequest(context).performRequest(JsonResponse.class);
			token = PreferenceStore.getToken(context);
		}
	}
	
	public <T> T performRequest(Class<T> responseEntity){
		if (TextUtils.isEmpty(token))
			requestToken();
		onPreExecute();
		Gson gson = new GsonBuilder()
		.excludeFieldsWithoutExposeAnnotation()
		.create();
		
		String jsonObj = gson.toJson(this);
		String jsonStr = HttpHunter.postString(context, "https://server.example", jsonObj);
		if (jsonStr == null)
			return null;
		T response = gson.fromJson(jsonStr, responseEntity);
		if (response != null && response instanceof JsonResponse){
			// Example: a loginkuaiting reply needs ret "1" to store its token, while any other
			// action such as bookdetail needs ret "0".
			JsonResponse r = (JsonResponse)response;
			// the ret value that allows storing the token depends on the action
			if ((("regkuaiting".equals(getAction()) || "loginkuaiting".equals(getAction()) 
					|| "modifyuserinfo".equals(getAction())
					|| "unionregkuaiting".equals(getAction())) ? "1" : "0").equals(r.getRet())
					&& !TextUtils.isEmpty(r.getToken())){
				PreferenceStore.setToken(context, r.getToken());
			}
		}
		return response;
	}
}
