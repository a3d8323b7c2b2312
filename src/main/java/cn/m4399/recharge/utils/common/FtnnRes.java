package cn.m4399.recharge.utils.common;

import android.content.Context;

import cn.m4399.recharge.config.AppContext;

/**
 * Looks up the SDK's resources by name in the host application's package.
 */
public class FtnnRes {

    public static int R(String name, String type) {
        // Needs RechargeCenter.init to have set the context first.
        Context context = AppContext.getContext();
        // An unknown name yields 0 rather than throwing.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int RLayout(String name) {
        return R(name, "layout");
    }

    public static int RStyle(String name) {
        return R(name, "style");
    }

    public static int RId(String name) {
        return R(name, "id");
    }

    public static int RString(String name) {
        return R(name, "string");
    }

    /**
     * Throws Resources.NotFoundException for a null or unknown name.
     */
    public static String RStringStr(String name) {
        return AppContext.getContext().getString(RString(name));
    }
}
