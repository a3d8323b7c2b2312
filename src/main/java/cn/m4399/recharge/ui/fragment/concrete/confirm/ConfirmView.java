package cn.m4399.recharge.ui.fragment.concrete.confirm;

/**
 * The caller's confirm page of an SMS payment, told how getting and checking the captcha goes.
 */
public interface ConfirmView {
    /**
     * Reports whether fetching the captcha worked, with a message to show.
     */
    void onCaptchaResult(boolean success, String message);

    void onValidateResult(boolean success, int stat, String message);

    void showCaptchaLoading();
}
