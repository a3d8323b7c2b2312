package cn.m4399.recharge.model.callback;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

/**
 * Handed in by the SDK's caller to show the pages a payment hands out.
 */
public interface PayCallback {
    /**
     * The caller is responsible for putting the page on screen.
     */
    void showResultPage(BaseFragment page, int payType);

    void showTimerPage(BaseFragment page, int payType);
}
