/*
 * A base FragmentActivity that adds a first-resume hook, resume/pause logging and stat reporting,
 * one shared progress dialog, and async-task callbacks filtered by finishing state. onResume
 * passes true to onResume(boolean) only on the first resume after onCreate. Subclasses override
 * that hook and onAsyncTaskFinishSafely.
 */
package com.lanlemex.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APMobStat;
import com.lanlemex.util.LogUtil;

public class APActivity extends FragmentActivity implements APAsyncTask.OnAsyncTaskListener {

    private APProgressDialog progressDialog;
    private boolean hasResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation, so a recreated activity reports its next resume as the first
        // one.
        hasResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is read before being set, so the first call sees true and later calls see
        // false.
        onResume(!hasResumed);
        hasResumed = true;
        LogUtil.v(getClass().getSimpleName(), "onResume");
        APMobStat.onResume(this);
    }

    protected void onResume(boolean isFirstResume) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.v(getClass().getSimpleName(), "onPause");
        APMobStat.onPause(this);
    }

    /**
     * Dismisses any dialog already shown, then shows a new one that back and outside taps cannot
     * cancel.
     */
    protected void showProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = APProgressDialog.from(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Same replace-then-show steps, with one flag that controls both back-press and outside-touch
     * cancelling.
     */
    protected void showProgressDialog(String message, boolean cancelable) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = APProgressDialog.from(this);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelable);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Errors from dismiss are swallowed, and the finally block always clears the field so the next
     * show starts fresh.
     */
    protected void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        } finally {
            progressDialog = null;
        }
    }

    @Override
    public void onAsyncTaskFinish(String task, Object result) {
        // Results that arrive while the activity is finishing are dropped without calling the
        // hook.
        if (!isFinishing()) {
            onAsyncTaskFinishSafely(task, result);
        }
    }

    public void onAsyncTaskFinishSafely(String task, Object result) {

    };
}
