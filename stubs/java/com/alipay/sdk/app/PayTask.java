// Stand-in for the Alipay SDK (a billing service, not served): no payment is ever made. pay()
// answers like an Alipay flow that the user cancelled ("6001"), in the SDK's result format
// resultStatus={..};memo={..};result={..}. Only a test may choose another outcome, through
// setResultStatusForTest.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static final String USER_CANCELLED = "6001";

    private static String resultStatus = USER_CANCELLED;

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus that the following pay() calls answer. */
    public static synchronized void setResultStatusForTest(String status) {
        resultStatus = status;
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        String status;
        synchronized (PayTask.class) {
            status = resultStatus;
        }
        // result stays empty for every status here, while a successful Alipay payment returns
        // order data in it.
        return "resultStatus={" + status + "};memo={" + (USER_CANCELLED.equals(status) ? "user cancelled" : "")
                + "};result={}";
    }
}
