/*
 * Web payment that shows the pay URL in a dialog and turns the JSON fetched from the dialog's
 * check URL into a result code. The dialog reports back through the inherited callback listener,
 * and its check-URL event leads here to parseResult.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Process the pays with webview
 * 
 */
public class NormalWebPayImpl extends WebPayImpl {

	public NormalWebPayImpl(FragmentActivity activity, int payType) {
		super(activity, payType);
	}

	public static class NormalWebPayFactory implements PaymentFactory {

		@Override
		public BasePayment create(FragmentActivity activity, int payType) {
			return new NormalWebPayImpl(activity, payType);
		}
	}

	/**
	 * @param payType
	 *            Payment type
	 * @param url
	 *            The pay url
	 */
	@Override
	protected void showPayPage(int payType, String url) {
		// Passing false as the first argument to newInstance selects one of the dialog's modes.
		NormalPayWebDialog payDialog = NormalPayWebDialog.newInstance(false, url);
		// The shared callback ties the dialog's check, result and cancel events back to this
		// payment.
		payDialog.setPayListener(callback);
		payDialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
	}

	@Override
	protected void parseResult(String resourceUrl, JSONObject response) {
		int code = 0;
		String msg = "";
		// A "msg=" anywhere in the checked URL marks the payment as failed, even when the JSON
		// reports stat success and order_stat 1.
		boolean hasErrorParam = StringUtils.hasKeyword(resourceUrl, "msg=");
		// A null response counts as an online failure, code 7001.
		if (null == response) {
			code = 7001;
			msg = getResultMessage(code);
		} else if (response.optString("stat").equals("success") && response.optString("order_stat").equals("1")
				&& !hasErrorParam) {
			code = 9000;
			msg = getResultMessage(code);
		} else if (hasErrorParam) {
			code = 7001;
			if (response.has("msg") && !response.isNull("msg")) {
				// The server's own msg text takes priority over the built-in 7001 text.
				msg = response.optString("msg");
			} else {
				msg = getResultMessage(code);
			}
		}
		onPayResult(new PayResult(payType, code, msg, orderId, null));
	}
}
