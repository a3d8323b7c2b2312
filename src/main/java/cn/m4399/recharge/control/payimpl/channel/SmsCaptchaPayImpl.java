/*
 * Runs a two-step payment confirmed by an SMS code. requestCaptcha reuses startPay to create an
 * order, adding the phone number to its parameters; a successful order counts as the code having
 * been sent and is reported to ConfirmView, and order errors report a failed send. submitCaptcha
 * posts the order id, token, user id, game union and typed code to a fixed endpoint, then passes a
 * state number and message to ConfirmView. onCaptchaResult then starts the SMS timer or reports a
 * failed payment. setConfirmView must come first, because every callback dereferences confirmView.
 */
package cn.m4399.recharge.control.payimpl.channel;

import android.support.v4.app.FragmentActivity;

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

import org.apache.http.Header;
import org.json.JSONObject;

public class SmsCaptchaPayImpl extends OrderPayImpl {

    /**
     * Validation states passed to ConfirmView: 4 is success and 7 is a rejected code; 5 (known
     * error code) and 6 (network error) are used inline below.
     */
    private final int successState = 4;

    private final int captchaFailState = 7;

    private ConfirmView confirmView;

    public SmsCaptchaPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    /**
     * Must be called before requestCaptcha or submitCaptcha, or their callbacks hit a null view.
     */
    public void setConfirmView(ConfirmView smsAuthView) {
        confirmView = smsAuthView;
    }

    @Override
    protected RequestParams buildParams(String payType, Order order) {
        RequestParams params = super.buildParams(payType, order);
        // Adds the phone number from AppContext to the base order parameters, so the server can
        // send the code to it.
        params.put("phone", AppContext.getPhoneNumber());

        return params;
    }

    public void requestCaptcha(Order order, PayCallback listener) {
        startPay(order, listener);
    }

    @Override
    protected void startPayFlow(JSONObject data) {
        // The reply's content is not used; a successful order request alone counts as the code
        // having been sent.
        confirmView.onCaptchaResult(true,
                RStringStr("m4399_rec_sms_get_captcha_success"));
    }

    @Override
    public void showError(String msg) {
        // Keeps the base error display and also tells the confirm view that getting the code
        // failed.
        super.showError(msg);
        confirmView
                .onCaptchaResult(false,
                        RStringStr("m4399_rec_sms_liandong_get_captcha_failed"));
    }

    public void submitCaptcha(String smsCaptcha) {
        AsyncHttpClient httpClient = new AsyncHttpClient();

        // Depends on the orderId stored by a successful requestCaptcha; before that, the "order"
        // parameter is whatever orderId currently holds.
        String url = "https://m.paysdk.example/pay/sdk_pay_notify.php?ac=umcode";
        RequestParams params = new RequestParams();
        params.put("order", orderId);
        params.put("token", order.getToken());
        params.put("uid", order.getUserId());
        params.put("game_union", RechargeSettings.getSettings().getGameUnion());
        params.put("code", smsCaptcha);

        SdkLog.v(url);

        httpClient.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                SdkLog.v("validateCaptcha, onSuccess: [ statusCode="
                        + statusCode + ", response=" + response + "]");

                // A null body counts as a network error (state 6), the same as a transport
                // failure.
                if (response == null) {
                    confirmView
                            .onValidateResult(false, 6,
                                    RStringStr("m4399_rec_sms_validate_captcha_network_error"));
                } else {
                    if (response.optString("stat", "").equals("success")) {
                        confirmView
                                .onValidateResult(true,
                                        successState,
                                        RStringStr("m4399_rec_sms_validate_captcha_success"));
                    } else {
                        // A server msg is used unless it is null. Server code "86811323" gets
                        // state 5 with a fixed tip, and any other rejection gets state 7 with the
                        // server's msg.
                        String msg = response.isNull("msg") ? RStringStr("m4399_rec_sms_validate_captcha_failed")
                                : response.optString("msg", "");
                        if (response.optString("code", "").equals("86811323")) {
                            confirmView
                                    .onValidateResult(
                                            false,
                                            5,
                                            RStringStr("m4399_rec_sms_captcha_error_tip"));
                        } else {
                            confirmView.onValidateResult(false, captchaFailState,
                                    msg);
                        }
                    }
                }
            }

            // Both failure overloads, with a JSON body or a text body, map to state 6 with the
            // same network error message.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                SdkLog.v("validateCaptcha, onFailure: [ statusCode="
                        + statusCode + ", response=" + errorResponse + "]");
                confirmView
                        .onValidateResult(false, 6,
                                RStringStr("m4399_rec_sms_validate_captcha_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                SdkLog.v("validateCaptcha, onFailure: [ statusCode="
                        + statusCode + ", response=" + responseString + "]");
                confirmView
                        .onValidateResult(false, 6,
                                RStringStr("m4399_rec_sms_validate_captcha_network_error"));
            }
        });
    }

    /**
     * Only state 7 ends the payment with a 6002 result and hint; other failed states report
     * nothing and leave the order open.
     */
    public void onCaptchaResult(boolean success, int stat, String errorMsg) {
        if (success) {
            showSmsTimer();
        } else {
            if (stat == captchaFailState) {
                String hint = RStringStr("m4399_rec_sms_hint_prefix")
                        + PayTypeLoader.getPayType(payType).payConfig.hint;
                onPayResult(new PayResult(payType, 6002,
                        errorMsg, orderId, hint));
            }
        }
    }

    public static class Factory implements BasePayment.PaymentFactory {

        public SmsCaptchaPayImpl createCaptcha(FragmentActivity activity, int id) {
            return new SmsCaptchaPayImpl(activity, id);
        }

        @Override
        public BasePayment create(FragmentActivity activity, int id) {
            return createCaptcha(activity, id);
        }
    }
}
