package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.model.PayResult;

/**
 * Told once a page has the final result of a payment.
 */
public interface PaymentListener {
    /**
     * SmsTimerFragment calls this at most once, on the main thread.
     */
    void onFinished(PayResult payResult);
}
