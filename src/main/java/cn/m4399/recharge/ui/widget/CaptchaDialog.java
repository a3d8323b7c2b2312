/*
 * Builds a themed dialog from an image, an input, a tip view and a confirm view, each found by
 * name through FtnnRes. The owner supplies the behaviour: it sets the image's click to fetch a new
 * captcha and the confirm click to read getInputCode. It also pushes each new image in with
 * setCaptchaImage.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Asks for the code of a captcha image; tapping the image asks for a new one.
 */
public class CaptchaDialog extends Dialog {
    private final ImageView image;
    private final EditText input;
    private final View tip;
    private final View confirm;

    public CaptchaDialog(Context context) {
        super(context, FtnnRes.RStyle("m4399BaseDialogStyle"));
        // setContentView must come first, or the findViewById calls below return null.
        setContentView(FtnnRes.RLayout("m4399_rec_dialog_captcha"));
        image = findViewById(FtnnRes.RId("captcha_image"));
        input = findViewById(FtnnRes.RId("captcha_input"));
        tip = findViewById(FtnnRes.RId("captcha_tip"));
        confirm = findViewById(FtnnRes.RId("captcha_confirm"));
    }

    public void setOnRefreshListener(View.OnClickListener listener) {
        image.setOnClickListener(listener);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }

    public void clearCaptcha() {
        input.setText("");
        // After clearing, the input is empty and no image shows until setCaptchaImage runs.
        image.setImageBitmap(null);
    }

    public String getInputCode() {
        // Surrounding spaces are dropped, and blank input gives an empty string.
        return input.getText().toString().trim();
    }

    public void setCaptchaImage(Bitmap captcha) {
        image.setImageBitmap(captcha);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setTipVisibility(int visibility) {
        tip.setVisibility(visibility);
    }
}
