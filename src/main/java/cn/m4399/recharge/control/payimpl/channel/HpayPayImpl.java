/*
 * Hands an order created by OrderPayImpl to the HPay SDK. startPayFlow initialises the SDK with
 * the merchant and app ids from the server reply, the device udid, and the game name and service
 * phone from config. It then sets the user info and starts the payment. The SDK calls payResult,
 * which maps the pay status to a PayResult and then clears the order on cancel, starts the SMS
 * timer on success, or reports the failure.
 */
package cn.m4399.recharge.control.payimpl.channel;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppContext;
import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.SdkLog;

import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkCallback;
import com.arcsoft.hpay100.HPaySdkResult;

import org.json.JSONException;
import org.json.JSONObject;

public class HpayPayImpl extends OrderPayImpl implements HPaySdkCallback {
    public HpayPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);

        // SDK debug logging is switched on every time an instance is constructed.
        HPaySdkAPI.setLogDebug(true);
    }

    @Override
    protected void startPayFlow(JSONObject data) {
        // Init hpay sdk
        String merId = data.optString("merid", ""),
                appId = data.optString("appid", ""),
                channelId = loadUdid(),
                cpName = RechargeSettings.getSettings().getGameName(),
                kefuPhone = PayTypeLoader.getPayType(payType).payConfig.servicePhone;

        SdkLog.v("Hpay init args: [merid=%s, appid=%s, channelid=%s, cpname=%s, kfphone=%s]",
                merId, appId, channelId, cpName, kefuPhone);
        HPaySdkAPI.initHPaySdk(activity.getApplicationContext(),
                merId, appId, cpName, channelId, kefuPhone);

        HPaySdkAPI.setUserInfo(order.getUserId(), AppContext.getPhoneNumber(), "");

        // Start pay
        String payId = data.optString("payid", "");

        // The price is the integer order amount times 100, so 6 becomes 600. A non-numeric
        // codeType makes Integer.parseInt throw NumberFormatException.
        int price = order.getMoneyInt() * 100,
                codeType = Integer.parseInt(data.optString("codeType", "0"));

        String payName = order.getSubject();

        SdkLog.v("Hpay pay args: [payid=%s, orderId=%s, price=%d, payname=%s, codeType=%d]",
                payId, orderId, price, payName, codeType);
        HPaySdkAPI.startHPaySdk(activity, codeType, orderId, payId,
                price, payName, this);
    }

    @Override
    public void payResult(HPaySdkResult hPaySdkResult) {
        SdkLog.v(hPaySdkResult);

        PayResult payResult;

        // The hint combines a shared prefix with the channel's configured hint and is attached
        // only to results that are not plain successes.
        String hint = RStringStr("m4399_rec_sms_hint_prefix")
                + PayTypeLoader.getPayType(payType).payConfig.hint;

        // Status 1 maps to 9000. Status 2 maps to 9001 when the SDK flags a query, and otherwise
        // to 6002 with the SDK's failure message. Status 3 is a cancel, and any other status maps
        // to 7020.
        switch (hPaySdkResult.getPayStatus()) {
            case 1:
                payResult = new PayResult(payType, 9000,
                        PayResult.messageOf(9000), orderId, null);
                break;
            case 2:
                if (hPaySdkResult.getQuery()) {
                    payResult = new PayResult(payType, 9001, PayResult.messageOf(9001),
                            orderId, hint);
                    break;
                }

                payResult = new PayResult(payType, 6002,
                        hPaySdkResult.getFailedMsg(), orderId, hint);
                break;
            case 3:
                payResult = PayResult.CANCELED;
                break;
            default:
                payResult = new PayResult(payType, 7020,
                        PayResult.messageOf(7020), orderId, hint);
        }

        // A result with code 6001 clears the saved order and reports CANCELED. Results the
        // PayResult reports as successful wait on the SMS timer instead of being reported now.
        // Everything else is reported as is.
        if (payResult.getCode() == 6001) {
            // 为取消支付时清除
            clearOrder();
            onPayResult(PayResult.CANCELED);
        } else if (payResult.isSuccessful()) {
            showSmsTimer();
        } else {
            onPayResult(payResult);
        }
    }

    private String loadUdid() {
        // Falls back to "1000" when the device info is not valid JSON or has no udid.
        String channelid = "1000";
        try {
            JSONObject deviceInfo = new JSONObject(AppContext.getInstance()
                    .getDeviceInfo());
            if (deviceInfo == null)
                return channelid;

            channelid = deviceInfo.optString("udid", "1000");
        } catch (JSONException e) {
            return channelid;
        }

        return channelid;
    }

    /**
     * Shared by ids 116, 117 and 118 in PayImplFactories; createHpay returns the concrete type for
     * callers that need it.
     */
    public static class HpayFactory implements PaymentFactory {

        public HpayPayImpl createHpay(FragmentActivity activity, int payType) {
            return new HpayPayImpl(activity, payType);
        }

        @Override
        public BasePayment create(FragmentActivity activity, int payType) {
            return createHpay(activity, payType);
        }

    }
}
