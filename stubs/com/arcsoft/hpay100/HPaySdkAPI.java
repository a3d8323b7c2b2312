/*
 * Stand-in for the Hpay SDK (SMS billing on the phone, a payment host that cannot be had here). It
 * keeps what it is handed and answers on the main thread: unpaid (2, failed) unless a test sets the
 * result.
 */
package com.arcsoft.hpay100;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class HPaySdkAPI {
    /** For tests: what the SDK was handed, by argument name. */
    public static final Map<String, Object> received = new HashMap<String, Object>();
    /** For tests: the answer to the next payments. */
    public static HPaySdkResult result = new HPaySdkResult(2, false, "unpaid");

    public static void setLogDebug(boolean debug) {
        received.put("debug", debug);
    }

    public static void initHPaySdk(Context context, String merId, String appId, String cpName,
            String channelId, String kefuPhone) {
        received.put("merid", merId);
        received.put("appid", appId);
        received.put("cpname", cpName);
        received.put("channelid", channelId);
        received.put("kefuphone", kefuPhone);
    }

    public static void setUserInfo(String userId, String phone, String extra) {
        received.put("uid", userId);
        received.put("phone", phone);
    }

    public static void startHPaySdk(Activity activity, int codeType, String orderId, String payId,
            int price, String payName, final HPaySdkCallback callback) {
        received.put("codetype", codeType);
        received.put("order", orderId);
        received.put("payid", payId);
        received.put("price", price);
        received.put("payname", payName);
        final HPaySdkResult answer = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.payResult(answer);
            }
        });
    }
}
