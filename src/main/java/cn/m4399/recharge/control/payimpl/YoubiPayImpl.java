/*
 * Pays from the user's Youbi balance instead of an external channel. validateOrder adds a balance
 * check to the base validation. startPay posts an exchange request to a fixed endpoint, and
 * handleExchangeResult turns the reply into a PayResult. The balance is a static string shared by
 * all instances; outside code sets and resets it through the static accessors, and it starts as a
 * placeholder that means it has not been queried yet.
 */
package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.PayOrderRequest;
import cn.m4399.recharge.control.strategy.checker.RangeAmountChecker;
import cn.m4399.recharge.control.request.PayNotifyRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class YoubiPayImpl extends BasePayment {

    /**
     * Parsed in checkYoubiSufficient with str2Double and a default of 0.
     */
    protected static String youbiBalance = "UninquiryYoubi";

    public YoubiPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);

        amountChecker = new RangeAmountChecker();
    }

    @Override
    protected boolean validateOrder() {
        // The && short-circuits, so the balance check and its toast run only when base validation
        // passes.
        return super.validateOrder() &&
                checkYoubiSufficient(order.getMoney());
    }

    private boolean checkYoubiSufficient(String requiredYoubi) {
        // For example, a balance of "50" and a price of "60" give 60 > 50, so a toast is shown and
        // false is returned. Equal amounts pass.
        double balance = StringUtils.str2Double(getYoubiBalance(), 0);
        double required = StringUtils.str2Double(requiredYoubi, 0);

        // 余额不够，不能消费。
        if (required > balance) {
            FtnnToast.showToast(activity, FtnnRes.RString("m4399_rec_youbi_not_sufficient"), 2000);

            return false;
        }

        return true;
    }

    @Override
    public boolean startPay(Order order, PayCallback listener) {
        if (!super.startPay(order, listener)) {

            // Exchange requests go to this fixed endpoint with ac=exchange, not to the default
            // order URL.
            String notifyUrl = "https://m.paysdk.example/pay/sdk_pay_notify.php?ac=exchange";
            final RequestParams params = buildParams(String.valueOf(payType), this.order);
            PayOrderRequest.Callback<JSONObject> callback = new PayOrderRequest.Callback<JSONObject>() {
                @Override
                public void onResult(boolean success, int code, String msg, JSONObject data) {
                    SdkLog.v(success + ": " + code + ": " + data);

                    if (success) {
                        // The order id is read from "ordernum" here, not from "order" as in the
                        // other flows.
                        orderId = data.optString("ordernum", "");
                        saveOrder();
                        handleExchangeResult(data);

                    } else {// error
                        if (code == 4002) {
                            onPayResult(PayResult.REPEAT_MARK);
                        } else {
                            showError(msg);
                        }
                    }
                }
            };
            PayNotifyRequest requestMsg = new PayNotifyRequest(notifyUrl, params);
            new PayOrderRequest<JSONObject>(activity, requestMsg, callback)
                    .requestWithMessage(RStringStr("m4399_rec_exchanging_youbi"));
        }

        return true;
    }

    private void handleExchangeResult(JSONObject result) {
        String errMsg = null;

        int code;
        // A null reply gives 7003 with an empty order id. Success needs both order_stat "1" and
        // stat "success" and gives 9000. Anything else gives 7002, taking the order id from
        // "order" and any "msg" from the server.
        if (result == null) {
            code = 7003;
            orderId = "";
        } else if (result.optString("order_stat").equals("1") &&
                result.optString("stat").equals("success")) {
            code = 9000;
            orderId = result.optString("ordernum");
        } else {
            code = 7002;
            orderId = result.optString("order");
            errMsg = result.optString("msg", null);
        }

        // When the server sent no msg (optString with a null default), the message comes from
        // getResultMessage for the chosen code.
        if (errMsg == null) {
            errMsg = getResultMessage(code);
        }

        PayResult payResult = new PayResult(payType, code, errMsg, orderId, null);
        onPayResult(payResult);
    }

    public static String getYoubiBalance() {
        return youbiBalance;
    }

    public static void setYoubiBalance(String youbiBalance) {
        YoubiPayImpl.youbiBalance = youbiBalance;
    }

    /**
     * Restores the placeholder, so the next check treats the balance as not yet queried.
     */
    public static void resetYoubiBalance() {
        youbiBalance = "UninquiryYoubi";
    }

    public static class Factory implements BasePayment.PaymentFactory {

        @Override
        public BasePayment create(FragmentActivity activity, int payType) {
            return new YoubiPayImpl(activity, payType);
        }
    }
}
