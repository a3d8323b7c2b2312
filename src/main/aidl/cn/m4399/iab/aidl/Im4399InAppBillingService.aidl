package cn.m4399.iab.aidl;

import android.os.Bundle;
import cn.m4399.iab.aidl.Im4399InAppBillingCallback;

/** The billing service of the secure-payment module (cn.m4399.iab.IabService). */
interface Im4399InAppBillingService {
    int isBillingSupported(String packageName, String sdkVersion, String productType);
    void registerCallback(Im4399InAppBillingCallback callback);
    void unregisterCallback(Im4399InAppBillingCallback callback);
    void launchPurchase(String packageName, in Bundle orderInfo);
}
