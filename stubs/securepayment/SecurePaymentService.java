/*
 * Stand-in for the secure-payment app's billing service (cn.m4399.securepayment,
 * cn.m4399.iab.IabService), a payment host that cannot be had here. It supports WeChat (89), checks
 * each purchase request's signature and answers through the registered callback, signed the same
 * way, on the main thread: unpaid unless a test sets the code.
 */
package securepayment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;
import cn.m4399.recharge.utils.SdkSecurity;

public class SecurePaymentService extends Im4399InAppBillingService.Stub {
    /** For tests: the code and message of the next answers, and whether they are signed. */
    public static int responseCode = 1;
    public static String responseMessage = "unpaid";
    public static boolean signAnswers = true;
    /** For tests: the last purchase request. */
    public static Bundle lastRequest;

    private Im4399InAppBillingCallback callback;

    @Override
    public int isBillingSupported(String packageName, String sdkVersion, String productType) {
        return "89".equals(productType) ? 0 : 3;
    }

    @Override
    public void registerCallback(Im4399InAppBillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(Im4399InAppBillingCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Override
    public void launchPurchase(String packageName, Bundle orderInfo) {
        lastRequest = orderInfo;
        final Bundle result = new Bundle();
        if (SdkSecurity.validateResult(orderInfo)) {
            result.putInt("response_code", responseCode);
            result.putString("response_message", responseMessage);
        } else {
            result.putInt("response_code", 12);
            result.putString("response_message", "bad request signature");
        }
        if (signAnswers) {
            SdkSecurity.signPurchase(result);
        }
        final Im4399InAppBillingCallback target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    target.onPurchaseResult(result);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
