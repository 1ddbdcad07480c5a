/* Stand-in for the Alipay app payment SDK: a billing stand-in that answers unpaid (the user
   left the payment). Only a test's own call to setResultStatus may make it answer otherwise. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** 6001: the payment was left by the user; 9000 would be paid. */
    private static volatile String resultStatus = "6001";

    /** For tests only: the status the next payments answer with. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public PayTask(Activity activity) {
    }

    /** Answers in the form "resultStatus={..};memo={..};result={..}". */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
