/*
 * Executes a JsonRequest in the background and delivers the typed response, or null on failure or
 * a missing request, to the listener together with the tag given at creation. configAndExecute is
 * the call that starts the task, because it sets the request and target class just before execute.
 * Failures are logged under the SimpleJsonTask tag.
 */
package com.drabelix.reader.internal.json.task;

import android.content.Context;
import android.util.Log;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.task.BaseTask;
import com.lanlemex.util.APConfig;
import com.lanlemex.util.LogUtil;
import com.google.gson.Gson;
import com.drabelix.reader.internal.json.request.JsonRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;

public class SimpleMapTask extends BaseTask {
	private JsonRequest request;
	private Class classOfResponse;

	public static SimpleMapTask from(Context context, String tag, APAsyncTask.OnAsyncTaskListener listener) {
		return new SimpleMapTask(context, tag, listener);
	}

	private SimpleMapTask(Context context, String tag, APAsyncTask.OnAsyncTaskListener listener) {
		super(context, tag, listener);
	}

	public <T> SimpleMapTask configAndExecute(JsonRequest request, Class<T> classOfT) {
		this.request = request;
		this.classOfResponse = classOfT;
		execute();
		return this;
	}

	@Override
	protected Object doInBackground() {
		try {
			if (request != null) {
				JsonResponse response = (JsonResponse) request.performRequest(classOfResponse);
				return response;
			}
		} catch (Exception e) {
			LogUtil.e("SimpleJsonTask", e.getMessage());
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Object result) { 
        // Without a listener the result is discarded, and no debug logging happens either.
        if (listener != null) {

			if (APConfig.DEBUG) {
				Gson gson = new Gson();
				Log.d("httpresult", gson.toJson(result));
			}

            listener.onAsyncTaskFinish(tag, result);
        }
    }
	
}
