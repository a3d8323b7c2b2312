/*
 * Runs a payment through an external in-app billing module that needs WeChat installed and a
 * recent enough module version. startPay lets the base class go first and acts only when it
 * returns false. It then checks that the module is ready, posts an order request, stores the
 * returned order id and binds the billing service. Through that service it launches the purchase
 * with a signed bundle built from the server reply. Purchase outcomes come back to
 * onPurchaseFinished, module update outcomes to onCheckFinished, and onPayEnd releases the
 * binding.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.iab.billing.IabCallbacks;
import cn.m4399.iab.billing.IabModuleInstaller;
import cn.m4399.iab.billing.IabResult;
import cn.m4399.iab.billing.IabServiceBinder;
import cn.m4399.recharge.config.PayOrderRequest;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.control.strategy.checker.RangeAmountChecker;
import cn.m4399.recharge.control.request.PayNotifyRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class IabPayImpl extends BasePayment implements
        IabCallbacks.PurchaseCallback, IabCallbacks.CheckCallback {

    /**
     * Created once in the constructor from the application context; onPayEnd disconnects it and
     * sets it to null, and launchIab reads it without a null check.
     */
    private IabServiceBinder iabService;

    public IabPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
        amountChecker = new RangeAmountChecker();

        iabService = new IabServiceBinder(activity.getApplicationContext());
    }

    @Override
    public boolean startPay(Order order, PayCallback listener) {
        // Ordering happens only when the base class returns false; every path through this method
        // returns true.
        if (!super.startPay(order, listener)) {
            // 检测是否支持支付，若不支持则更新
            if (!isIabReady()) return true;

            // This request uses the constructor of PayNotifyRequest without a URL, unlike the
            // Youbi flow, which passes its own endpoint.
            final RequestParams params = buildParams(String.valueOf(payType), this.order);
            PayOrderRequest.Callback<JSONObject> callback = new PayOrderRequest.Callback<JSONObject>() {

                @Override
                public void onResult(boolean success, int code, String msg, JSONObject data) {
                    if (success) {
                        // orderId is stored before launchIab because buildPayBundle and every
                        // PayResult built later read it.
                        IabPayImpl.this.orderId = data.optString("order");
                        saveOrder();
                        launchIab(data);
                    } else {
                        // Server code 4002 becomes PayResult.REPEAT_MARK; any other failure shows
                        // the server's message through showError.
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

    private boolean isIabReady() {
        // The minimum module version and the download URL both come from RechargeConfig and are
        // handed to the installer.
        int version = RechargeConfig.getInstance().getIabAvailableVersion();
        final String iabDownloadUrl = RechargeConfig.getInstance().getIabDownloadUrl();
        IabModuleInstaller installer = new IabModuleInstaller(
                activity, version, iabDownloadUrl);

        // 检查微信是否已安装，若未安装则提示
        if (!installer.isWeChatInstalled()) {
            Toast.makeText(activity,
                    FtnnRes.RString("m4399_rec_wx_install_tips"),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // 当前版本即可用微信支付
        if (installer.isRemoteVersionOk()) {
            return true;
        }

        // 启动模块更新，结果回调到 onCheckFinished
        installer.start(this);

        return false;
    }

    @Override
    public void onCheckFinished(IabResult result) {
        // Any non-zero code is a failed update, and its message is shown to the user; code 0 is
        // only logged.
        if (result.getCode() != 0) {
            SdkLog.v("Update iab module failed: %s", result.getMessage());
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        SdkLog.v("Update iab module success: " + result.getMessage());
    }

    protected void launchIab(final JSONObject payargs) {
        iabService.connect(new IabCallbacks.SetupCallback() {
            @Override
            public void onSetupFinished(IabResult result) {
                SdkLog.v(result.toString());

                // A failure result with code 6002 is built up front, so each error branch below
                // only swaps in its own message.
                PayResult payResult = new PayResult(payType,
                        6002,
                        FtnnRes.RStringStr("m4399_rec_wx_pay_failed"),
                        orderId, null);

                // IAB服务已启动，开启调用
                if (result.isSuccess()) {
                    SdkLog.v("Start IabService success.");

                    // Billing support is checked per channel, using payType as a string.
                    if (iabService
                            .isBillingSupported(String.valueOf(payType))
                            .isSuccess()) {
                        SdkLog.v("If Iab support this channel? YES");
                        // The purchase result comes back through onPurchaseFinished, since this
                        // object is passed as the callback.
                        iabService.launchPurchaseFlow(activity,
                                buildPayBundle(payargs), IabPayImpl.this);

                        SdkLog.v("Launch purchasing flow and waiting for result...");
                        return;
                    } else {
                        payResult.setMsg(RStringStr("m4399_rec_iab_support_error"));
                        onPayResult(payResult);
                    }

                } else {
                    payResult.setMsg(FtnnRes.RStringStr("m4399_rec_wx_pay_failed_start_error"));
                    onPayResult(payResult);
                }
            }
        });
    }

    @Override
    public void onPurchaseFinished(IabResult result) {

        // Code 0 starts the base class's SMS timer instead of reporting success directly. Code -2
        // is a cancellation: it clears the saved order and reports CANCELED. Any other code
        // reports 6002 with the module's message, or a default message when that is empty, plus a
        // hint.
        switch (result.getCode()) {
            case 0:
                showSmsTimer();
                break;
            case -2:
                clearOrder();
                onPayResult(PayResult.CANCELED);
                break;
            default:
                String errMsg = result.getMessage();
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = FtnnRes.RStringStr("m4399_rec_wx_pay_failed");
                }

                String hint = RStringStr("m4399_rec_sms_hint_prefix")
                        + RStringStr("m4399_rec_wx_pay_failed_warmtips");
                onPayResult(new PayResult(payType,
                        6002, errMsg, orderId, hint));
                break;
        }
    }

    /**
     * Missing JSON fields become empty strings, and a missing timestamp becomes "0". The order id
     * comes from the field set in startPay, not from the reply.
     */
    private Bundle buildPayBundle(JSONObject data) {
        Bundle payargs = new Bundle();

        payargs.putString("channel", String.valueOf(payType));
        payargs.putString("sign", data.optString("sign", ""));
        payargs.putString("timestamp", String.valueOf(data.optLong("timestamp", 0)));

        // 构造支付请求参数
        payargs.putString("partnerid", data.optString("partnerid", ""));
        payargs.putString("noncestr", data.optString("noncestr", ""));
        payargs.putString("order", this.orderId);
        payargs.putString("prepayid", data.optString("prepayid", ""));
        payargs.putString("package", data.optString("package", ""));
        payargs.putString("appid", data.optString("appid", ""));

        // For example, a subject "Gold 60" is sent as "Gold+60". If encoding throws, the product
        // key is simply absent from the bundle.
        payargs.putString("money", order.getMoney());
        try {
            payargs.putString("product", URLEncoder.encode(order.getSubject(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Signing runs after every key above has been put into the bundle.
        SdkSecurity.signPurchase(payargs);

        return payargs;
    }

    @Override
    public void onPayEnd() {
        // The null check makes repeated onPayEnd calls a no-op.
        if (iabService != null) {
            iabService.disconnect();
            iabService = null;
        }
    }

    /**
     * Registered in PayImplFactories under id 89.
     */
    public static class Factory implements BasePayment.PaymentFactory {

        @Override
        public BasePayment create(FragmentActivity activity, int payType) {
            return new IabPayImpl(activity, payType);
        }
    }
}
