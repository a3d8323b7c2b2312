/*
 * Sets up the SDK for a game, which calls init before paying. It stores the application context,
 * counts the launch, applies the game's settings and keeps the pay-finished listener in a static
 * field for the pay flows. It then asks the payment server for the channel configuration and hands
 * it to RechargeConfig. The init callback reports success only when both the request and
 * RechargeConfig.load succeed.
 */
package cn.m4399.recharge;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cn.m4399.recharge.config.AppContext;
import cn.m4399.recharge.config.PayOrderRequest;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.config.RechargeState;
import cn.m4399.recharge.control.request.PayNotifyRequest;
import cn.m4399.recharge.control.setup.SdkConfigurer;

import org.json.JSONObject;

/**
 * The SDK's start: a game calls {@link #init} once before paying.
 */
public class RechargeCenter {
    /**
     * One listener serves every payment; each init call replaces it, and it is null before the
     * first one.
     */
    public static OnPayFinishedListener sOnPayFinishedListener;

    /**
     * Stores the context and the settings, then loads the channel configuration from the server;
     * the callback is told whether it loaded.
     */
    public static void init(Context context, SdkConfigurer.SettingsParams params,
            OnPayFinishedListener listener, final OnInitFinishedListener callback) {
        // The application context is stored so the static holder keeps no activity alive.
        AppContext.setContext(context.getApplicationContext());
        RechargeState.init(context.getApplicationContext());
        RechargeState.incrementLaunchCount();
        new SdkConfigurer().apply(params);
        sOnPayFinishedListener = listener;

        RequestParams requestParams = new RequestParams();
        requestParams.put("game_union", params.getGameUnion());
        requestParams.put("device", AppContext.getInstance().getDeviceInfo());
        new PayOrderRequest<JSONObject>(context,
                new PayNotifyRequest("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=config", requestParams),
                new PayOrderRequest.Callback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int code, String message, JSONObject config) {
                        // A failed request never calls load, so any earlier configuration stays as
                        // it was.
                        boolean loaded = success && RechargeConfig.getInstance().load(config);
                        callback.onInitFinished(loaded, message);
                    }
                }).requestWithMode(PayOrderRequest.FLAG_NO_PROGRESS | PayOrderRequest.FLAG_NO_CAPTCHA, null);
    }

    public interface OnPayFinishedListener {
        void onPayFinished(boolean success, int code, String message);
    }

    public interface OnInitFinishedListener {
        void onInitFinished(boolean success, String message);
    }
}
