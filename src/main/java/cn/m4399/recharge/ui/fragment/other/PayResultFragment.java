/*
 * Fills the result page from the PayResult passed as an argument. It shows the success or failure
 * state, the message, the order number and the extra text as a hint.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Shows the PayResult given as the "pay_result" argument.
 */
public class PayResultFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_pay_result"), container, false);
        // There is no null check, so the arguments must hold a PayResult under this key.
        PayResult result = getArguments().getParcelable("pay_result");
        setText(root, "result_state", FtnnRes.RStringStr(result.isSuccessful()
                ? "m4399_rec_result_state_success" : "m4399_rec_result_state_failed"));
        setText(root, "result_message", result.getMsg());
        // A null order prints as an empty string rather than "null"; the format string needs one
        // placeholder for it.
        setText(root, "result_order", String.format(FtnnRes.RStringStr("m4399_rec_result_order"),
                result.getOrder() == null ? "" : result.getOrder()));
        setText(root, "result_hint", result.getExtra());
        return root;
    }
}
