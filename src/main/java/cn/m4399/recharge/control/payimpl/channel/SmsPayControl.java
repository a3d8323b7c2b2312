/*
 * Runs a pay flow in which the device sends an SMS and the server then issues a captcha that the
 * user enters to be checked. startPayFlow registers a broadcast receiver, sends the message and
 * starts a one-second countdown on a main-looper handler. The send result, or the countdown
 * running out, hands control to finishSend, which on success starts background captcha fetches on
 * a two-thread pool and checks them every three seconds. Sending and polling share one deadline,
 * 45 seconds after the send began. Results go to the ConfirmView set by setConfirmFragment, and
 * failures end the payment through onPayResult.
 */
package cn.m4399.recharge.control.payimpl.channel;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppContext;
import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.concrete.confirm.ConfirmView;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * SMS 支付流程控制，短信计费。
 * 
 */
public class SmsPayControl extends OrderPayImpl {
	/**
	 * Broadcast action that ties the SMS sent-intent to the receiver; the PendingIntent and the
	 * IntentFilter must use the same string, or send results never arrive.
	 */
	private final String sendSmsAction = "cn.m4399.recharge.concurrent.Action.Send_SMS";
	/**
	 * Non-null only while a send is in progress: registerSmsReceiver sets it and
	 * unregisterSmsReceiver clears it. onSendResult relies on this to drop results that arrive
	 * after the send has finished.
	 */
	private BroadcastReceiver sendReceiver;
	/**
	 * Passed as the sentIntent of sendTextMessage, so the system broadcasts sendSmsAction with the
	 * send result code.
	 */
	private PendingIntent sendIntent;

	/**
	 * Target of all UI updates. It is used without null checks, so it must be set before
	 * startPayFlow or validateCaptcha run.
	 */
	private ConfirmView confirmFragment;
	/**
	 * Runs the blocking captcha fetches off the main thread; with two threads, at most two fetches
	 * run at once and any further ones queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	private final HttpStack httpStack = HttpStack.newHttpStack();

	// Timed out for both sending & polling captcha
	private final long timeoutMillis = 45 * 1000;
	/**
	 * Elapsed-realtime instant at which both the send countdown and captcha polling give up. It is
	 * set once per send in startPayFlow; for example, a send at 10000 ms gives 55000.
	 */
	private long deadline;

	public SmsPayControl(FragmentActivity activity, int payType) {
		super(activity, payType);
	}

	public void setConfirmFragment(ConfirmView confirmFragment) {
		this.confirmFragment = confirmFragment;
	}

	// Handler and logic
	private final int msgCountdown = 1;
	/**
	 * Posted by the broadcast receiver with the SMS send result code in arg1.
	 */
	protected final int msgSendResult = 2;
	/**
	 * Scheduled three seconds after a fetch is started, to check that fetch's outcome.
	 */
	private final int msgPollCaptcha = 3;

	/**
	 * Matches the code the SMS sentIntent carries on success (Activity.RESULT_OK, -1). Returned as
	 * a captcha stat, the same -1 is treated as a failure by pollCaptcha.
	 */
	private final int resultOk = -1;
	/**
	 * This value and resultCaptchaError are captcha stats that pollCaptcha treats as finished and
	 * failed.
	 */
	private final int resultCaptchaFailed = -2;
	private final int resultCaptchaError = -3;

	/**
	 * status of the captcha validation
	 * <ul>
	 * <li>4 = success</li>
	 * <li>7 = error</li>
	 * </ul>
	 */
	private final int statusValidated = 4;
	/**
	 * Status that validateCaptcha reports for a general server rejection; handleValidateResult
	 * ends the payment only for this status.
	 */
	private final int statusError = 7;

	/**
	 * stat of the captcha polling
	 * <ul>
	 * <li>1 = not finished</li>
	 * <li>3 = captcha got</li>
	 * <li>-1, -2, -3 = failed</li>
	 * </ul>
	 */
	private final int stateIdle = 1;
	private final int stateSending = 2;
	/**
	 * pollCaptcha treats a stat equal to this value (3) as the captcha having been received, while
	 * stateIdle (1) keeps polling.
	 */
	private final int stateWaiting = 3;
	/**
	 * A mix handler to process the following things:<br/>
	 * <ul>
	 * <li>In sending state,</li>
	 * <li><ol>
	 * <li>continuously update the sending counter;</li>
	 * <li>receive the sending result, then notify UI, and poll the captcha;</li>
	 * </ol></li>
	 * <li>In polling-captcha state,</li>
	 * <li><ol>
	 * <li>get one of the following results:
	 * <ol>
	 * <li>not finished</li>
	 * <li>finished</li>
	 * <li>error</li>
	 * </ol>
	 * </li>
	 * <li>notify the UI</li>
	 * </ol></li>
	 * </ul>
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper(),
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// Runs on the main looper, so the countdown, send-result and poll steps never
					// interleave with each other.
					switch (msg.what) {
					case msgCountdown:
						handleCountdown();
						break;
					case msgSendResult:
						onSendResult(msg.arg1);
						break;
					case msgPollCaptcha:
						pollCaptcha();
						break;
					}
					// Returning false also lets the Handler's own handleMessage run, which does
					// nothing for a plain Handler.
					return false;
				}

				private void handleCountdown() {
					SdkLog.v(deadline + ", " + SystemClock.elapsedRealtime());

					// Reschedules itself every second until the deadline. For example, with a
					// deadline of 55000, a tick at 54500 shows loading again and a tick at 55500
					// fails the send as timed out.
					if (deadline > SystemClock.elapsedRealtime()) {
						// 倒计时中…
						confirmFragment.showCaptchaLoading();
						mHandler.sendEmptyMessageDelayed(msgCountdown, 1000);
					} else {
						// 短信发送超时
						finishSend(
								false,
								RStringStr("m4399_rec_result_send_sms_timeout"));
					}
				}

				private void onSendResult(int resultCode) {
					// A result queued behind the timeout finds the send already finished.
					if (sendReceiver == null) {
						return;
					}
					// Any result code other than -1, such as an SMS error code, counts as a failed
					// send.
					boolean succeed = (resultCode == resultOk);
					if (succeed) {
						finishSend(true, "");
					} else {
						finishSend(false, RStringStr("m4399_rec_sms_send_error"));
					}
				}

				private void finishSend(boolean success, String message) {
					// Unregistering first nulls sendReceiver, so a send result queued behind this
					// call is ignored by onSendResult.
					unregisterSmsReceiver();

					// Stop the countdown.
					mHandler.removeMessages(msgCountdown);
					if (success) {
						SdkLog.v("Send Sms Finished and then poll the captcha");
						// Update to be polling captcha now.
						captchaFuture = new FutureTask<Integer>(captchaTask);
						executor.execute(captchaFuture);

						// The first check comes three seconds later, and pollCaptcha reschedules
						// itself from there.
						mHandler.sendEmptyMessageDelayed(msgPollCaptcha, 3000);
					} else {
						showCaptchaResult(success, message);
					}
				}

				private void pollCaptcha() {

					SdkLog.v(deadline + ", " + SystemClock.elapsedRealtime());
					// Check timeout.
					if (deadline > SystemClock.elapsedRealtime()) {
						// If the fetch is still running, this skips straight to starting another
						// fetch below, so fetches can overlap.
						if (captchaFuture.isDone()) {
							// The task is done
							int stat = 0;
							try {
								stat = captchaFuture.get();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

							// Only 3 counts as success, and -1, -2 and -3 count as failure. Any
							// other value, including 1 from a null or stat-less response, keeps
							// polling.
							boolean finished = (stat == stateWaiting
									|| stat == resultOk
									|| stat == resultCaptchaFailed || stat == resultCaptchaError);
							if (finished) {
								if (stat == stateWaiting) {
									showCaptchaResult(
											true,
											RStringStr("m4399_rec_sms_get_captcha_success"));
								} else {
									showCaptchaResult(
											false,
											RStringStr("m4399_rec_sms_get_captcha_failed"));
								}
								return;
							}
						}

						// Continue to get captcha from server
						confirmFragment.showCaptchaLoading();
						// Each round replaces captchaFuture with a fresh task, so only the latest
						// fetch is ever checked.
						captchaFuture = new FutureTask<Integer>(captchaTask);
						executor.execute(captchaFuture);

						mHandler.sendEmptyMessageDelayed(msgPollCaptcha, 3000);

					} else {
						// Past the deadline, any pending fetch is left as it is and the flow fails
						// with a timeout message.
						showCaptchaResult(
								false,
								RStringStr("m4399_rec_sms_get_captcha_timeout"));
					}
				}

				private void showCaptchaResult(boolean success, String message) {
					// Cancels any queued poll, so no further fetches start once a result is shown.
					mHandler.removeMessages(msgPollCaptcha);

					confirmFragment.onCaptchaResult(success, message);

					// 直接验证失败后关闭页面
					if (!success) {
						// 失败后的用户提示
						String hint = RStringStr("m4399_rec_sms_hint_prefix")
								+ PayTypeLoader.getPayType(payType).payConfig.hint;
						// Every failure, whether from sending, timing out or the captcha fetch,
						// ends the payment with code 6002 and a hint built from the pay type's
						// configured hint.
						PayResult result = new PayResult(payType,
								6002, message, orderId, hint);
						onPayResult(result);
					}
				}
			});

	/**
	 * Runs on an executor thread and reads orderId and order from the payment, so both must be set
	 * before a fetch starts.
	 */
	private Callable<Integer> captchaTask = new Callable<Integer>() {
		@Override
		public Integer call() throws Exception {
			return fetchCaptcha();
		}

		private Integer fetchCaptcha() throws Exception {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("order", orderId);
			params.put("token", order.getToken());
			params.put("uid", order.getUserId());
			params.put("game_union", RechargeSettings.getSettings()
					.getGameUnion());

			// Blocking request; it runs only inside the FutureTask, never on the main thread.
			JSONObject response = httpStack.performRequest(
					"https://pay.example/pay/sdk_pay_notify.php?ac=wocode",
					params);

			SdkLog.v("Get captcha finished: https://pay.example/pay/sdk_pay_notify.php?ac=wocode\n"
					+ response);

			return parseCaptchaStat(response);
		}

		private Integer parseCaptchaStat(JSONObject result) {
			// A null response or a missing stat yields stateIdle (1), which pollCaptcha treats as
			// not finished and polls again.
			int stat = stateIdle;
			if (result == null) {
				return stat;
			}

			stat = result.optInt("stat", stat);
			return stat;
		}
	};
	private FutureTask<Integer> captchaFuture;

	@Override
	protected RequestParams buildParams(String payType, Order order) {
		// Adds the device phone number to the base order parameters.
		RequestParams params = super.buildParams(payType, order);
		params.put("phone", AppContext.getPhoneNumber());
		return params;
	}

	// Pay flow
	public static class SmsPayFactory implements BasePayment.PaymentFactory {
		@Override
		public SmsPayControl create(FragmentActivity activity, int payType) {
			return new SmsPayControl(activity, payType);
		}
	}

	public void startSmsPay(Order order, PayCallback callback) {
		startPay(order, callback);
	}

	@Override
	protected void startPayFlow(JSONObject payInfo) {
		// marks for the send process timeout.
		deadline = SystemClock.elapsedRealtime() + timeoutMillis;

		// The receiver is registered before sendTextMessage so that the sent broadcast cannot be
		// missed.
		registerSmsReceiver();

		SmsManager sms = SmsManager.getDefault();
		try {
			// Returning from sendTextMessage only means the message was handed to the system; the
			// outcome arrives later through sendIntent.
			sms.sendTextMessage(payInfo.optString("phone_num"), null,
					payInfo.optString("order_msg"), sendIntent, null);
			// start timing in the send process.
			mHandler.sendEmptyMessageDelayed(msgCountdown, 1000);

			SdkLog.v("Send sms success, target: " + payInfo.optString("phone_num") + ", content: "
					+ payInfo.optString("order_msg"));
		} catch (Exception e) {
			// If sending throws, the receiver and countdown are undone, failure is reported
			// directly to the view and the order is cleared. Unlike the other failure paths, no
			// PayResult is posted here.
			unregisterSmsReceiver();
			mHandler.removeMessages(msgCountdown);
			confirmFragment.onCaptchaResult(false,
					RStringStr("m4399_rec_sms_send_error"));

			clearOrder();
		}
	}

	/**
	 * Validate the sent captcha code by SMS.
	 * 
	 * @param captcha
	 *            the captcha code
	 */
	public void validateCaptcha(String captcha) {
		// The callbacks reach confirmFragment.onValidateResult with a success flag, a status and a
		// message. The status is 4 on success, 5 for server code 604, 6 for a null response or any
		// network failure, and 7 for any other rejection.
		AsyncHttpClient http = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("order", orderId);
		params.put("token", order.getToken());
		params.put("uid", order.getUserId());
		params.put("game_union", RechargeSettings.getSettings().getGameUnion());
		params.put("code", captcha);

		SdkLog.v("https://pay.example/pay/sdk_pay_notify.php?ac=wocode");

		http.post("https://pay.example/pay/sdk_pay_notify.php?ac=wocode", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				SdkLog.v("validateCaptcha, onSuccess: [ statusCode="
						+ statusCode + ", response=" + response + "]");

				if (response == null) {
					confirmFragment
							.onValidateResult(
									false,
									6,
									RStringStr("m4399_rec_sms_validate_captcha_network_error"));
					// 未知错误，或网络问题
					return;
				}
				// Only an exact "success" stat passes; a missing stat reads as empty and falls
				// through to the error path.
				if (response.optString("stat", "").equals("success")) {
					confirmFragment
							.onValidateResult(
									true,
									statusValidated,
									RStringStr("m4399_rec_sms_validate_captcha_success"));
				} else {
					String errorMsg = null;
					// isNull is true both for a missing key and for a JSON null, so either case
					// uses the default message.
					if (response.isNull("error_msg")) {
						errorMsg = RStringStr("m4399_rec_sms_validate_captcha_failed");
					} else {
						errorMsg = response.optString("error_msg", "");
					}

					if (!response.isNull("code")) {
						int error = response.optInt("code", 0);
						// 验证码错误
						if (error == 604) {
							confirmFragment
									.onValidateResult(
											false,
											5,
											RStringStr("m4399_rec_sms_captcha_error_tip"));
							return;
						}
					}

					// 一般错误，提示stat失败错误信息。
					confirmFragment.onValidateResult(false, statusError,
							errorMsg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				SdkLog.v("validateCaptcha, onFailure: [ statusCode="
						+ statusCode + ", response=" + errorResponse + "]");

				// Network error has no response or other json error string
				confirmFragment
						.onValidateResult(
								false,
								6,
								RStringStr("m4399_rec_sms_validate_captcha_network_error"));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				SdkLog.v("validateCaptcha, onFailure: [ statusCode="
						+ statusCode + ", response=" + responseString + "]");

				confirmFragment
						.onValidateResult(
								false,
								6,
								RStringStr("m4399_rec_sms_validate_captcha_network_error"));
			}

		});
	}

	/**
	 * 短信验证事件的回调 <br/>
	 * 
	 * 根据验证码验证的结果，决定是否继续后面的流程
	 */
	public void handleValidateResult(boolean succ, int stat, String msg) {
		// 验证短信验证码成功
		if (succ) {
			showSmsTimer();
			return;
		}

		// 一般错误，尚未处理。
		if (stat == statusError) {
			// 失败后的用户提示
			String hint = RStringStr("m4399_rec_sms_hint_prefix")
					+ PayTypeLoader.getPayType(payType).payConfig.hint;
			// Only statusError (7) ends the payment with a PayResult; statuses such as 5 and 6
			// return without posting one.
			PayResult result = new PayResult(payType, 6002,
					msg, orderId, hint);
			onPayResult(result);
		}
	}

	/**
	 * shutdown lets a running fetch finish, but the pool accepts no new tasks afterwards.
	 */
	@Override
	public void onPayEnd() {
		// The captcha fetches have ended with the payment.
		executor.shutdown();
	}

	public void registerSmsReceiver() {
		Context ctx = AppContext.getContext();
		Intent intent = new Intent(sendSmsAction);
		// Uses request code 0 and no flags. The PendingIntent is built from the activity, while
		// the receiver is registered on the context from AppContext.
		sendIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
		sendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getResultCode carries the SMS send outcome, and forwarding it through the
				// handler moves its handling onto the main looper.
				mHandler.obtainMessage(msgSendResult, getResultCode(), 0)
						.sendToTarget();
			}
		};
		IntentFilter sendFilter = new IntentFilter(sendSmsAction);
		ctx.registerReceiver(sendReceiver, sendFilter);
	}

	/**
	 * 销毁短信计费广播接收器
	 */
	public void unregisterSmsReceiver() {
		// Guarded so that repeated calls, from the exception path, a timeout or a late result, are
		// harmless.
		if (sendReceiver != null) {
			Context ctx = AppContext.getContext();
			ctx.unregisterReceiver(sendReceiver);
			sendReceiver = null;
		}
	}
}
