/*
 * Makes a ProgressDialog that the back key cannot close, so the owner must dismiss it. show builds
 * and displays one in a single call and returns it, so the caller can update the message and close
 * it later.
 */
package cn.m4399.recharge.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The SDK's waiting dialog.
 */
public class FtnnProgressDialog extends ProgressDialog {

    public FtnnProgressDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    public FtnnProgressDialog(Context context, String message) {
        this(context);
        setMessage(message);
    }

    public static FtnnProgressDialog show(Context context, String message) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context, message);
        dialog.show();
        return dialog;
    }
}
