/*
 * A base support Fragment that mirrors APActivity: a first-resume hook, lifecycle logging under
 * the LifeCycle tag, progress dialog helpers, and async-task callbacks gated on a live activity.
 * The progress calls go to the host's dialog when the host is an APActivity, so fragment and
 * activity share one dialog; otherwise the fragment keeps its own. handleBack,
 * handleActivityResult and handleTabChanged are empty hooks for subclasses.
 */
package com.lanlemex.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.LogUtil;

public class APFragment extends Fragment implements APAsyncTask.OnAsyncTaskListener {
    private static final String TAG = "LifeCycle";

    private APProgressDialog progressDialog;
    private boolean hasResumed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resetting here means each new view creation reports its next resume as the first one;
        // subclasses supply the real view.
        hasResumed = false;
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only for the first resume after onCreateView.
        onResume(!hasResumed);
        hasResumed = true;
        LogUtil.v(TAG, getClass().getSimpleName()+"onResume");
    }

    public void onResume(boolean isFirstResume) {
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.v(TAG, getClass().getSimpleName()+"onPause");
    }

    /**
     * Does nothing while the host is finishing. For an APActivity host the host's non-cancelable
     * dialog is used; otherwise a local one replaces any earlier local dialog.
     */
    protected void showProgressDialog(String message) {
        Activity activity = getActivity();
        if (!activity.isFinishing()) {
            if (activity instanceof  APActivity) {
                ((APActivity) activity).showProgressDialog(message);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = APProgressDialog.from(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        }
    }

    /**
     * Same routing, with one flag that controls both back-press and outside-touch cancelling.
     */
    protected void showProgressDialog(String message, boolean cancelable) {
        Activity activity = getActivity();
        if (!activity.isFinishing()) {
            if (activity instanceof APActivity) {
                ((APActivity) activity).showProgressDialog(message, cancelable);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = APProgressDialog.from(getActivity());
                progressDialog.setCancelable(cancelable);
                progressDialog.setCanceledOnTouchOutside(cancelable);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        }
    }

    /**
     * For an APActivity host the host's dialog is dismissed; the local dialog is only dismissed
     * and cleared while it is showing.
     */
    protected void dismissProgressDialog() {
        Activity activity = getActivity();
        if (!activity.isFinishing()) {
            if (activity instanceof APActivity) {
                ((APActivity) activity).dismissProgressDialog();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

    @Override
    public void onAsyncTaskFinish(String task, Object result) {
        FragmentActivity activity = getActivity();
        // Dropped when the fragment has no activity or the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            onAsyncTaskFinishSafely(task, result);
        }
    }
    public void onAsyncTaskFinishSafely(String task, Object result) {

    };

    /**
     * Fragment 后退键监听器
     * @return True 表示已处理事件；False 表示未处理事件。
     */
    public boolean handleBack() {
        // Default false means back presses are left to the host.
        return false;
    }

    /**
     * Activity 返回结果处理
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    };

    /**
     * Fragment Tab 切换处理
     * @param tabId Tab 名称
     */
    public void handleTabChanged(String tabId) {
    }
}
