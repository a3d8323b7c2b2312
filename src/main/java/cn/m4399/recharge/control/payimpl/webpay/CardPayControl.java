/*
 * Controls point-card payment through a web page. It adds card fields to the order request, shows
 * the pay page in a CardlPayWebDialog wired to the payment callback, and turns the returned URL
 * and JSON response into a PayResult. onPayResult attaches an extra tip for codes 9001 and 7001
 * before passing the result on.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.strategy.checker.CardChecker;
import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * 点卡支付过程的控制。
 * 
 */
public class CardPayControl extends WebPayImpl {

	public static class CardPayFactory implements BasePayment.PaymentFactory {
		@Override
		public BasePayment create(FragmentActivity activity, int payType) {
			return new CardPayControl(activity, payType);
		}
	}

	public CardPayControl(FragmentActivity activity, int payType) {
		super(activity, payType);
		// Replaces the inherited amountChecker with a CardChecker.
		this.amountChecker = new CardChecker();
	}

	@Override
	protected RequestParams buildParams(String payType, Order order) {
		RequestParams params = super.buildParams(payType, order);
		params.put("kastr", order.getChannel());
		params.put("kapwd", order.getNotifyUrl());

		return params;
	}

	@Override
	public void showPayPage(int payType, String url) {
		CardlPayWebDialog dialog = CardlPayWebDialog.newInstance(url);
		dialog.setPayListener(this.callback);
		dialog.show(activity.getSupportFragmentManager(), "PayWebDialog");
	}

	@Override
	protected void parseResult(String url, JSONObject response) {
		int code = 0;

		String message = "";
		// A msg= parameter in the URL marks an error report from the page, even when the JSON says
		// success.
		boolean hasErrorParam = StringUtils.hasKeyword(url, "msg=");
		// The checks run in order, and card-99 must be tested before the generic msg= case, or a
		// delayed arrival would be reported as 7001. A null response gives 7001 with an empty
		// message.
		if (response == null) {
			// 网络层面的原因
			code = 7001;
		} else if (response.optString("stat").equals("success")
				&& response.optString("order_stat").equals("1")
				&& !hasErrorParam) {
			// 支付成功
			code = 9000;
			message = getResultMessage(code);
		} else if (hasErrorParam && StringUtils.hasKeyword(url, "card-99")) {
			// 一般为点卡充值过程中，出现的延迟到账情况，到账成功根据情况可能会有延迟。
			// 延迟到账
			code = 9001;
			message = getResultMessage(code);
		} else if (hasErrorParam) {
			// 取解析错误信息
			code = 7001;
			// Prefers the server's msg text; an absent or JSON-null msg falls back to the default
			// message for 7001.
			if (response.has("msg") && !response.isNull("msg")) {
				message = response.optString("msg");
			} else {
				message = getResultMessage(code);
			}
		}

		// If no branch matches, for example a response without success and no msg= in the URL,
		// code stays 0 with an empty message.
		PayResult result = new PayResult(payType, code, message, orderId, null);
		onPayResult(result);
	}

	@Override
	public void onPayResult(PayResult result) {
		if (result.getCode() == 9001) {
			result.setExtra(RStringStr("m4399_rec_card_delay_tips"));
		} else if (result.getCode() == 7001) {
			result.setExtra(RStringStr("m4399_rec_card_error_tips"));
		}
		super.onPayResult(result);
	}
}
