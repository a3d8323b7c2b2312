/*
 * Stand-in for the Hpay SDK's callback interface (a payment host that cannot be had here).
 */
package com.arcsoft.hpay100;

public interface HPaySdkCallback {
    void payResult(HPaySdkResult result);
}
