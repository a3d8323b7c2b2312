/*
 * Stand-in for the Alipay SDK's PayTask (a payment host that cannot be had here). It answers a pay
 * string in Alipay's result format; unpaid (6001) unless a test sets the status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static int resultStatus = 6001;
    private static String lastOrderInfo;

    /** For tests: the status the next payments answer. */
    public static void setResultStatus(int status) {
        resultStatus = status;
    }

    /** For tests: the pay string last handed in. */
    public static String getLastOrderInfo() {
        return lastOrderInfo;
    }

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        return "stand-in";
    }

    /**
     * A pay string without an RSA signature is refused as bad data (4001).
     */
    public String pay(String orderInfo, boolean showLoading) {
        // showLoading is ignored here; the Alipay SDK shows a loading view.
        lastOrderInfo = orderInfo;
        boolean signed = orderInfo.contains("&sign=\"") && orderInfo.endsWith("&sign_type=\"RSA\"");
        return "resultStatus={" + (signed ? resultStatus : 4001) + "};memo={};result={" + orderInfo + "}";
    }
}
