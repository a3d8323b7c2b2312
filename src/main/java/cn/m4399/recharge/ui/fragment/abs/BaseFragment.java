package cn.m4399.recharge.ui.fragment.abs;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Base of the pages the SDK hands to its caller.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * idName must name a view inside root. The view is returned so callers can update it later.
     */
    protected TextView setText(View root, String idName, CharSequence text) {
        TextView view = root.findViewById(FtnnRes.RId(idName));
        view.setText(text);
        return view;
    }
}
