/*
 * Runs a countdown on the main thread through a Handler and checks the order on one worker thread.
 * Each one-second tick lowers the count and, on every multiple of CHECK_SECONDS, calls checkOrder,
 * whose answer is posted back to the main thread. finish reports through the PaymentListener, and
 * the finished flag limits it to one call. setPaymentListener must run before any check can
 * finish.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PaymentListener;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Waits for the server to confirm the order given as "porder": it checks every 3 seconds for up to
 * 15 seconds, counting down on screen. Paid gives 9000; time up gives 9002, and the order stays
 * processing for OrderManager.resume.
 */
public class SmsTimerFragment extends BaseFragment {
    private static final int WAIT_SECONDS = 15;
    private static final int CHECK_SECONDS = 3;

    /**
     * Ticks and check answers all run on the main looper, so the views, secondsLeft and finished
     * are only touched there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With a single worker, checks run one after another in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PaymentListener paymentListener;
    private TextView countdown;
    private int secondsLeft = WAIT_SECONDS;
    private boolean finished;

    public void setPaymentListener(PaymentListener listener) {
        paymentListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(FtnnRes.RLayout("m4399_rec_page_sms_timer"), container, false);
        countdown = setText(root, "timer_countdown", String.valueOf(secondsLeft));
        // The first tick comes one second after the view is created.
        handler.postDelayed(tick, 1000);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
        executor.shutdown();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Trace: the count goes 14, 13, 12 and so on, with checks at 12, 9, 6, 3 and 0; only
            // the check at 0 is marked last.
            secondsLeft--;
            countdown.setText(String.valueOf(secondsLeft));
            if (secondsLeft % CHECK_SECONDS == 0) {
                checkOrder(secondsLeft == 0);
            }
            // At 0 no further tick is posted, and the last check's answer ends the wait.
            if (secondsLeft > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Asks the server off the main thread; the last check's answer ends the wait either way.
     */
    private void checkOrder(final boolean last) {
        final String url = "https://pay.example/pay/sdk_pay_notify.php?ac=display&porder="
                + getArguments().getString("porder");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = HttpStack.newHttpStack().performRequest(url);
                // A null response counts as unpaid, as does anything other than stat "success"
                // together with order_stat "1".
                final boolean paid = json != null && json.optString("stat").equals("success")
                        && json.optString("order_stat").equals("1");
                // The answer returns to the main thread, where finished and the listener are used.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A paid answer ends the wait from any check, but an unpaid one ends it
                        // only on the last check.
                        if (paid) {
                            finish(9000);
                        } else if (last) {
                            finish(9002);
                        }
                    }
                });
            }
        });
    }

    private void finish(int code) {
        // Answers still queued after the wait has ended reach this point too; the flag keeps the
        // listener to a single call.
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacks(tick);
        // The result carries the order number, so the caller can match it to the stored order.
        paymentListener.onFinished(new PayResult(68, code, PayResult.messageOf(code),
                getArguments().getString("porder"), null));
    }
}
