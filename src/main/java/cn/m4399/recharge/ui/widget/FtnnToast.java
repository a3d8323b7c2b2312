package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts with a duration in milliseconds: up to 2000 ms is short, longer is long.
 */
public class FtnnToast {

    public static void showToast(Context context, String message, int ms) {
        // Exactly 2000 ms is still short. ms only chooses between the two platform lengths.
        Toast.makeText(context, message, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId, int ms) {
        showToast(context, context.getString(resId), ms);
    }
}
