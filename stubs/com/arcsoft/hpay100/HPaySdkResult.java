/*
 * Stand-in for the Hpay SDK's pay result (a payment host that cannot be had here).
 */
package com.arcsoft.hpay100;

public class HPaySdkResult {
    private final int payStatus;
    private final boolean query;
    private final String failedMsg;

    public HPaySdkResult(int payStatus, boolean query, String failedMsg) {
        this.payStatus = payStatus;
        this.query = query;
        this.failedMsg = failedMsg;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public boolean getQuery() {
        return query;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    @Override
    public String toString() {
        return "HPaySdkResult [" + payStatus + ", " + query + ", " + failedMsg + "]";
    }
}
