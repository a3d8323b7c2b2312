/*
 * Shared flow for web payments. startPay asks the server for a pay URL, takes the order id from it
 * and lets a subclass show the page. The page reports back through the callback listener: a check
 * URL is fetched as JSON and handed to the subclass's parseResult, while either kind of network
 * failure becomes code 3003. The progressDialog field is shared between the fetch's start and
 * finish handlers. Subclasses supply showPayPage and parseResult, and may extend buildParams.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.PayOrderRequest;
import cn.m4399.recharge.control.strategy.checker.RangeAmountChecker;
import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.control.request.PayUrlRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.model.callback.PayEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class WebPayImpl extends BasePayment {
	protected FtnnProgressDialog progressDialog;

	public WebPayImpl(FragmentActivity activity, int payType) {
		super(activity, payType);
		// Replaces the amountChecker inherited from BasePayment with a range checker.
		amountChecker = new RangeAmountChecker();
	}

	@Override
	public boolean startPay(Order order, final PayCallback callback) {
		// The request runs only when super.startPay returns false. This method returns true either
		// way.
		if (!super.startPay(order, callback)) {
			// Parameters are built from the field this.order rather than from the order argument.
			RequestParams params = buildParams(String.valueOf(payType), this.order);
			new PayOrderRequest<String>(activity, new PayUrlRequest(params),
					new PayOrderRequest.Callback<String>() {
					public void handleResult(boolean status, int code, String msg, String resourceUrl) {
						if (status) {
							// orderId is taken from the returned URL, from "order=" up to "&".
							// This happens before saveOrder and before the page is shown, because
							// every later PayResult carries orderId.
							orderId = StringUtils.extractSubstring(resourceUrl, "order=", "&");
							saveOrder();
							showPayPage(payType, resourceUrl);
						} else if (code == 4002) {
							onPayResult(PayResult.REPEAT_MARK);
						} else {
							showError(msg);
						}
					}

					@Override
					public void onResult(boolean status, int code, String msg, String result) {
						handleResult(status, code, msg, result);
					}
				}).requestWithMessage(FtnnRes.RStringStr("m4399_rec_on_processing"));
		}
		return true;
	}

	protected abstract void parseResult(String resourceUrl, JSONObject response);

	/**
	 * from online service
	 * 
	 * @param payType
	 *            Payment type.
	 * @param url
	 *            The pay url
	 */
	protected abstract void showPayPage(int payType, String url);

	/**
	 * Listener handed to the page dialog. Each of its events routes the page's outcome back into
	 * this payment.
	 */
	protected PayEventListener callback = new PayEventListener() {
		@Override
		public void onCheckResult(String url) {
			// The page passes a URL to check, and its JSON answer decides the result through
			// parseResult.
			fetchPayPage(url);
		}

		@Override
		public void onResult(int code, String msg) {
			// A result reported directly by the page keeps its code and message and adds payType
			// and the current orderId.
			PayResult result = new PayResult(payType, code, msg, orderId, "");
			onPayResult(result);
		}

		@Override
		public void onCancelled() {
			onPayResult(PayResult.CANCELED);
			// The cancel result is reported before the stored order is cleared.
			clearOrder();
		}
	};

	/**
	 * Fetches the check URL and expects a JSON body. On success the URL itself goes to parseResult
	 * along with the response, so a subclass can inspect its query text.
	 */
	protected void fetchPayPage(final String payUrl) {
		SdkLog.v("WebPayImpl, onCaptureAcDisplayUrl: " + payUrl);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(payUrl, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// The dialog is stored in the field so that onFinish can dismiss it. The null
				// check there covers a finish that arrives without a dialog.
				progressDialog = FtnnProgressDialog.show(activity,
						RStringStr("m4399_rec_on_parsing_result"));
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (null != progressDialog) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				SdkLog.v("onCaptureAcDisplayUrl, onSuccess: [ statusCode=" + statusCode + ", response=" + response
						+ "]");
				parseResult(payUrl, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				SdkLog.v("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode + ", errorResponse="
						+ errorResponse + "]");
				reportFetchFailed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				SdkLog.v("onCaptureAcDisplayUrl, onFailure: [ statusCode=" + statusCode + ", responseString="
						+ responseString + "]");
				reportFetchFailed();
			}

			// Both failure overloads share this path: code 3003, its mapped message and the
			// current orderId.
			private void reportFetchFailed() {
				PayResult result = new PayResult(payType, 3003,
						PayResult.messageOf(3003), orderId, null);
				onPayResult(result);
			}
		});
	}
}
