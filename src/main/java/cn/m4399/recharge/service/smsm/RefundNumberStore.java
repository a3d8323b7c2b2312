package cn.m4399.recharge.service.smsm;

import android.content.Context;

import cn.m4399.recharge.utils.common.SharedPrefUtils;

/**
 * Keeps the uids that paid, each with the time of its last payment.
 */
public class RefundNumberStore {
    private final SharedPrefUtils store;

    public RefundNumberStore(Context context) {
        store = new SharedPrefUtils(context, "refund_number");
    }

    public void record(String uid) {
        // Keyed by uid, so a later payment overwrites the earlier time. The value is epoch
        // milliseconds as text.
        store.setProperty(uid, String.valueOf(System.currentTimeMillis()));
    }
}
