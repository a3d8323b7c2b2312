/*
 * Shared ordering step for channels that finish payment outside this class. startPay posts the
 * order request and stores the returned "order" id. It then passes the server's JSON to the
 * subclass's startPayFlow, so subclasses replace only the steps after ordering. Server code 4002
 * becomes REPEAT_MARK, and other failures go to showError, which subclasses may override.
 */
package cn.m4399.recharge.control.payimpl.channel;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.PayOrderRequest;
import cn.m4399.recharge.control.strategy.checker.CardChecker;
import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.control.request.PayNotifyRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public abstract class OrderPayImpl extends BasePayment {

    public OrderPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);

        // Uses CardChecker as the amount checker, unlike the range checker in the Iab and Youbi
        // flows.
        amountChecker = new CardChecker();
    }

    @Override
    protected boolean validateOrder() {
        // Accepts every order; the checks in super.validateOrder are not run for these channels.
        return true;
    }

    @Override
    public boolean startPay(Order order, PayCallback listener) {
        if (!super.startPay(order, listener)) {
            final RequestParams params = buildParams(String.valueOf(payType), this.order);

            PayOrderRequest.Callback<JSONObject> callback = new PayOrderRequest.Callback<JSONObject>() {
                @Override
                public void onResult(boolean success, int code, String msg, JSONObject data) {
                    if (success) {
                        // The id is saved before startPayFlow because subclasses read orderId
                        // while building SDK calls, SMS results and captcha requests.
                        OrderPayImpl.this.orderId = data.optString("order");
                        saveOrder();
                        startPayFlow(data);
                    } else {
                        if (code == 4002) {
                            onPayResult(PayResult.REPEAT_MARK);
                        } else {
                            showError(msg);
                        }
                    }
                }
            };
            PayNotifyRequest requestMsg = new PayNotifyRequest(params);
            new PayOrderRequest<JSONObject>(activity, requestMsg, callback)
                    .requestWithMessage(RStringStr("m4399_rec_on_processing"));
        }

        return true;
    }

    /**
     * Called only after a successful order reply, with that reply's JSON.
     */
    protected abstract void startPayFlow(JSONObject data);
}
