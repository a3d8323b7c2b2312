/*
 * Maps numeric payment type ids to factories held in a static SparseArray, which is filled once
 * when the class loads. createPayImpl looks up the id and builds a new payment object for the
 * given activity, returning null when no factory is registered. Several ids share a factory class:
 * card payments use 72 to 75 and 222, HPay uses 116 to 118, and fixed SMS uses 79 and
 * SMS_CME307_FIXED.
 */
package cn.m4399.recharge.control.payimpl.factory;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.config.PayChannelIds;
import cn.m4399.recharge.control.payimpl.AlipayPayment;
import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.control.payimpl.IabPayImpl;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.control.payimpl.channel.HpayPayImpl;
import cn.m4399.recharge.control.payimpl.channel.SmsCaptchaPayImpl;
import cn.m4399.recharge.control.payimpl.channel.SmsPayControl;
import cn.m4399.recharge.control.payimpl.channel.SmsPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.BankWebPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.CardPayControl;
import cn.m4399.recharge.control.payimpl.webpay.NormalWebPayImpl;
import cn.m4399.recharge.utils.common.SdkLog;

public class PayImplFactories {
    /**
     * Each put replaces any earlier factory stored under the same key.
     */
    private static SparseArray<BasePayment.PaymentFactory> factories = new SparseArray<>();

    static {
        factories.put(0, new YoubiPayImpl.Factory());

        factories.put(72, new CardPayControl.CardPayFactory());
        factories.put(73, new CardPayControl.CardPayFactory());
        factories.put(74, new CardPayControl.CardPayFactory());
        factories.put(75, new CardPayControl.CardPayFactory());
        factories.put(76, new NormalWebPayImpl.NormalWebPayFactory());
        factories.put(77, new AlipayPayment.AlipayPaymentFactory());
        factories.put(89, new IabPayImpl.Factory());          // IAB

        // Fixed Sms
        factories.put(79, new SmsPayImpl.Factory());

        factories.put(117, new HpayPayImpl.HpayFactory());
        factories.put(80, new SmsPayControl.SmsPayFactory());
        factories.put(118, new HpayPayImpl.HpayFactory());
        factories.put(86, new SmsCaptchaPayImpl.Factory());
        factories.put(116, new HpayPayImpl.HpayFactory());

        factories.put(PayChannelIds.SMS_CME307_FIXED, new SmsPayImpl.Factory());
        factories.put(222, new CardPayControl.CardPayFactory());

        factories.put(710, new BankWebPayImpl.BankWebPayFactory());
    }

    /**
     * Returns null for unregistered ids, so callers must check. For example, 89 yields new
     * IabPayImpl(activity, 89), while an id with no entry logs a message and returns null.
     */
    public static BasePayment createPayImpl(FragmentActivity activity, int payType) {
        BasePayment.PaymentFactory factory = factories.get(payType);
        if (factory == null) {
            SdkLog.v("Impossible to crate PayImpl with id: %d", payType);
            return null;
        }

        return factory.create(activity, payType);
    }
}
