package cn.m4399.iab.aidl;

import android.os.Bundle;

/** Receives the purchase result from the secure-payment module. */
interface Im4399InAppBillingCallback {
    void onPurchaseResult(in Bundle result);
}
