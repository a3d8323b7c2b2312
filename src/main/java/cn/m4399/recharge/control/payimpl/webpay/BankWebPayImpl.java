/*
 * Extends the normal web payment so that the pay-URL request also carries the order's chosen bank.
 * Everything else comes from the parent class, including the dialog and the result parsing.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.model.Order;
import com.loopj.android.http.RequestParams;

/**
 * Process the pays with webview
 * 
 */
public class BankWebPayImpl extends NormalWebPayImpl {

	public BankWebPayImpl(FragmentActivity activity, int payType) {
		super(activity, payType);
	}

	public static class BankWebPayFactory implements PaymentFactory {

		@Override
		public BasePayment create(FragmentActivity activity, int payType) {
			return new BankWebPayImpl(activity, payType);
		}
	}


	@Override
	protected RequestParams buildParams(String payType, Order order) {
		// The parent builds the shared parameters first, so this method only appends pay_bank.
		// That value goes out even when it is empty.
		RequestParams params = super.buildParams(payType, order);
		params.put("pay_bank", order.getPayBank());
		return params;
	}
}
