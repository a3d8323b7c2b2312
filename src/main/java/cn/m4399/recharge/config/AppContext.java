/*
 * Keeps the application context in a static field for SDK code that has no context of its own, and
 * builds the device description sent with the configuration request. setContext has to run before
 * these getters or FtnnRes are used, since they read the field without a null check.
 */
package cn.m4399.recharge.config;

import android.content.Context;
import android.os.Build;

import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host application's context, stored by RechargeCenter.init, and what the SDK reads of the
 * device.
 */
public class AppContext {
    private static Context context;
    private static final AppContext instance = new AppContext();

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * The saved phone number when there is one, else the SIM's.
     */
    public static String getPhoneNumber() {
        String phone = RechargeState.getPhone();
        // A null or empty saved phone falls back to the number read from the SIM.
        return StringUtils.isEmpty(phone) ? SystemUtils.getTelNum(context) : phone;
    }

    public String getDeviceInfo() {
        JSONObject info = new JSONObject();
        // If one put fails, the keys already added remain, so the JSON can be partial but the
        // result is never null.
        try {
            info.put("udid", SystemUtils.getUniqueID(context));
            info.put("imsi", SystemUtils.getImsi(context));
            info.put("network", SystemUtils.getActiveNetworkType(context));
            info.put("model", Build.MODEL);
            info.put("os", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            SdkLog.e("Build device info failed: %s", e.getMessage());
        }
        return info.toString();
    }
}
