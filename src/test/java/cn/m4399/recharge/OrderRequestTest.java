/*
 * Drives PayOrderRequest with balance and notify requests, the balance pay path of pay type 0, a
 * repeated mark, and the image captcha that appears once too many orders are open. recorder()
 * copies a callback's status, code, message and data into answer, and awaitAnswer waits for
 * answer[0] to be set, so requestOrder must be called before the wait. Results are read from the
 * game's listener, from toasts, from the result page the host activity shows and from the views of
 * the captcha dialog.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.config.PayOrderRequest;
import cn.m4399.recharge.config.RechargeState;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactories;
import cn.m4399.recharge.control.request.BalanceRequest;
import cn.m4399.recharge.control.request.PayNotifyRequest;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.CaptchaDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import com.loopj.android.http.RequestParams;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PaymentServer;

public class OrderRequestTest extends PayTestBase {
    /**
     * Status, code, message and data of the last callback, in that order. The status stays null
     * until a callback arrives.
     */
    private final Object[] answer = new Object[4];

    private <T> PayOrderRequest.Callback<T> recorder() {
        return new PayOrderRequest.Callback<T>() {
            public void onResult(boolean status, int code, String message, T data) {
                answer[0] = status;
                answer[1] = code;
                answer[2] = message;
                answer[3] = data;
            }
        };
    }

    private void awaitAnswer() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
    }

    private void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void balancePaysWhenCoveredAndRecordsTheResult() throws Exception {
        Order order = newOrder("30");
        PaymentServer.credit(order.getUserId(), 50);
        RequestParams params = new RequestParams();
        params.put("uid", order.getUserId());
        // The balance request posts uid. The server credited 50, so the data is expected to be the
        // string "50".
        new PayOrderRequest<String>(activity, new BalanceRequest(params), this.<String>recorder()).requestOrder();
        awaitAnswer();
        assertEquals("50", answer[3]);

        // A balance of 50 covers the 30 ordered. Pay type 0 is expected to leave no unfinished
        // order, to record type 0 and one payment in RechargeState, and to add one entry to the
        // refund_number preferences.
        YoubiPayImpl.setYoubiBalance((String) answer[3]);
        PayImplFactories.createPayImpl(activity, 0).startPay(order, activity);
        assertEquals(9000, awaitPayFinished());
        assertEquals(0, unfinished().length);
        assertEquals(0, RechargeState.getType());
        assertEquals(1, RechargeState.getTimes());
        assertEquals(1, activity.getSharedPreferences("refund_number", Context.MODE_PRIVATE).getAll().size());

        View page = activity.page.getView();
        assertEquals(FtnnRes.RStringStr("m4399_rec_result_success"), text(page, "result_message"));
        // The result page gets the PayResult under pay_result, and the displayed order text must
        // end with its order id.
        PayResult result = activity.page.getArguments().getParcelable("pay_result");
        assertTrue(text(page, "result_order").endsWith(result.getOrder()));
        assertEquals(FtnnRes.RStringStr("m4399_rec_result_state_success"), text(page, "result_state"));
    }

    private static String text(View page, String id) {
        return ((TextView) page.findViewById(FtnnRes.RId(id))).getText().toString();
    }

    @Test
    public void balanceShortOrRefused() throws Exception {
        // A balance of 20 under the 30 ordered is refused before any request: startPay still
        // returns true, the insufficient toast shows and no order is saved.
        YoubiPayImpl.setYoubiBalance("20");
        assertTrue(PayImplFactories.createPayImpl(activity, 0).startPay(newOrder("30"), activity));
        assertEquals(FtnnRes.RStringStr("m4399_rec_youbi_not_sufficient"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, unfinished().length);

        // A local balance of 1000 passes the local check, but this new user was never credited on
        // the server. The expected toast appends the server's message in full-width parentheses to
        // the order-error text.
        YoubiPayImpl.setYoubiBalance("1000");
        PayImplFactories.createPayImpl(activity, 0).startPay(newOrder("30"), activity);
        awaitToast(FtnnRes.RStringStr("m4399_rec_result_order_error") + "（balance too low）");
    }

    @Test
    public void repeatedMarkAndNoNetwork() throws Exception {
        String mark = newOrder("10").getMark();
        PayImplFactories.createPayImpl(activity, 76).startPay(Order.getInstance(), activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return unfinished().length == 1;
            }
        });
        // A new user with the previous user's mark is expected to end with 4002.
        newOrder("10").setMark(mark);
        PayImplFactories.createPayImpl(activity, 76).startPay(Order.getInstance(), activity);
        assertEquals(4002, awaitPayFinished());

        // A URL the server does not serve is expected to give status false, code 3002 and the
        // no-network message.
        new PayOrderRequest<JSONObject>(activity, new PayNotifyRequest("https://pay.example/gone", new RequestParams()),
                this.<JSONObject>recorder()).requestOrder();
        awaitAnswer();
        assertEquals(false, answer[0]);
        assertEquals(3002, answer[1]);
        assertEquals(FtnnRes.RStringStr("m4399_rec_result_no_network"), answer[2]);
    }

    @Test
    public void tooManyOrdersNeedTheImageCaptcha() throws Exception {
        final Order order = newOrder("10");
        // Four orders with distinct marks. Math.min caps the expected count at 3 because the
        // fourth order waits for the image captcha and is not saved yet.
        for (int i = 1; i <= 4; i++) {
            order.setMark(order.getUserId() + "-" + i);
            PayImplFactories.createPayImpl(activity, 76).startPay(order, activity);
            final int placed = Math.min(i, 3);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return unfinished().length == placed;
                }
            });
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The dialog, the code the server issued and the image bitmap arrive separately,
                // so all three are awaited.
                return ShadowDialog.getLatestDialog() instanceof CaptchaDialog && PaymentServer.lastImageCode() != null
                        && imageShown();
            }
        });
        final CaptchaDialog captcha = (CaptchaDialog) ShadowDialog.getLatestDialog();
        // A wrong code shows captcha_tip and leaves the dialog open.
        input().setText("0");
        captcha.findViewById(FtnnRes.RId("captcha_confirm")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return captcha.findViewById(FtnnRes.RId("captcha_tip")).getVisibility() == View.VISIBLE;
            }
        });

        // Tapping the image clears the input and the image at once, then loads a new captcha whose
        // code replaces lastImageCode.
        image().performClick();
        assertEquals("", input().getText().toString());
        assertFalse(imageShown());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return imageShown();
            }
        });
        // The current code places the fourth order, closes the dialog and opens the fragment
        // tagged PayWebDialog.
        input().setText(PaymentServer.lastImageCode());
        captcha.findViewById(FtnnRes.RId("captcha_confirm")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return unfinished().length == 4;
            }
        });
        assertFalse(captcha.isShowing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PayWebDialog"));
    }

    private static ImageView image() {
        return (ImageView) ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("captcha_image"));
    }

    /** A cleared ImageView keeps an empty BitmapDrawable, so the bitmap tells whether a captcha is shown. */
    private static boolean imageShown() {
        Drawable drawable = image().getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    private static EditText input() {
        return (EditText) ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("captcha_input"));
    }
}
