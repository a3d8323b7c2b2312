/*
 * Drives the channels that pay through a web page shown in a PayWebDialog: types 72 and 73, web
 * pay 76 and bank pay 710. startPay waits for the dialog by its tag, then takes its WebView, the
 * first unfinished order's id and the shadow's WebViewClient. The tests call that client's
 * page-start, page-finish and error hooks by hand. A display URL on sdk_pay_notify.php ends the
 * pay, and the result follows PaymentServer's display answer: an order marked paid with markPaid
 * gives 9000, and a msg gives 7001 or, for card-99, 9001. Two further tests cover the back-key
 * confirmation and BaseDialog.Builder.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.m4399.common.BaseDialog;

import cn.m4399.recharge.control.payimpl.factory.PayImplFactories;
import cn.m4399.recharge.control.payimpl.webpay.CardlPayWebDialog;
import cn.m4399.recharge.control.payimpl.webpay.NormalPayWebDialog;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayState;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import payserver.PaymentServer;

public class WebPayTest extends PayTestBase {
    /**
     * These three fields are set by startPay for the payment under test, and each later startPay
     * call replaces them.
     */
    private DialogFragment payDialog;
    private WebView webView;
    private String orderId;

    /** Starts the payment and waits for its pay page. */
    private WebViewClient startPay(int payType, Order order) throws Exception {
        PayImplFactories.createPayImpl(activity, payType).startPay(order, activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("PayWebDialog") != null;
            }
        });
        payDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PayWebDialog");
        webView = (WebView) payDialog.getView().findViewById(FtnnRes.RId("pay_webview"));
        orderId = unfinished()[0].getPayOrder();
        return shadowOf(webView).getWebViewClient();
    }

    private Order card() {
        Order order = newOrder("10");
        // Sets channel and notify URL to 16-digit strings. cardOf73 uses 17 and 18 digits for type
        // 73.
        order.setChannel("1234567890123456");
        order.setNotifyUrl("1234567890123456");
        return order;
    }

    /** The pay page reaches the given URL, and the listener is told the result. */
    private PayResult pageReaches(WebViewClient page, String url) throws Exception {
        // Hands the URL straight to onPageStarted, where the SDK reacts to it. The result is read
        // from the arguments of the PayResultFragment the activity then shows.
        page.onPageStarted(webView, url, null);
        awaitPayFinished();
        return ((PayResultFragment) activity.page).getArguments().getParcelable("pay_result");
    }

    private String display(String extra) {
        // Notify URL with ac=display for the current order. Any extra text, such as &msg=wrong,
        // comes back from PaymentServer as the message "pay page: wrong".
        return "https://pay.example/pay/sdk_pay_notify.php?ac=display&porder=" + orderId + extra;
    }

    @Test
    public void cardPaysThroughThePayPage() throws Exception {
        WebViewClient page = startPay(72, card());
        assertTrue(payDialog instanceof CardlPayWebDialog);
        // The order stays PROCESSING until a result arrives. The page URL carries "order=<id>&",
        // as placeOrder builds it.
        assertEquals(PayState.PROCESSING, unfinished()[0].getState());
        assertTrue(payDialog.getArguments().getString("url").contains("order=" + orderId + "&"));
        page.onPageStarted(webView, "https://pay.example/card", null);
        page.onPageFinished(webView, "https://pay.example/card");
        // Once the page finishes, the WebView is visible and the latest dialog is no longer
        // showing.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PaymentServer.markPaid(orderId);
        PayResult result = pageReaches(page, display(""));
        assertEquals(9000, result.getCode());
        assertEquals(true, payFinished[0]);
        assertEquals(0, unfinished().length);
    }

    @Test
    public void cardResultCodes() throws Exception {
        // A msg of card-99 gives 9001 with the delay tips and leaves the order PROCESSING. Another
        // msg, such as wrong, gives 7001 with the server's message and the error tips, and marks
        // the order FAILED.
        PayResult delayed = pageReaches(startPay(73, cardOf73()), display("&msg=card-99"));
        assertEquals(9001, delayed.getCode());
        assertEquals(FtnnRes.RStringStr("m4399_rec_card_delay_tips"), delayed.getExtra());
        assertEquals(PayState.PROCESSING, unfinished()[0].getState());

        payFinished = null;
        PayResult failed = pageReaches(startPay(73, cardOf73()), display("&msg=wrong"));
        assertEquals(7001, failed.getCode());
        assertEquals("pay page: wrong", failed.getMsg());
        assertEquals(FtnnRes.RStringStr("m4399_rec_card_error_tips"), failed.getExtra());
        assertEquals(PayState.FAILED, unfinished()[0].getState());

        payFinished = null;
        // PaymentServer answers JSON only on /pay/sdk_pay_notify.php, so the gone path would draw
        // a 404; the test expects 3003. Reaching pay_info_display.php gives 4000.
        assertEquals(3003, pageReaches(startPay(72, card()), "https://pay.example/gone?ac=display").getCode());
        payFinished = null;
        assertEquals(4000, pageReaches(startPay(72, card()), "https://pay.example/pay_info_display.php").getCode());

        payFinished = null;
        // A load error finishes with 7001 and passes on the error's description as the message.
        startPay(72, card()).onReceivedError(webView, -2, "host lookup", "https://pay.example/");
        awaitPayFinished();
        assertEquals(7001, payFinished[1]);
        assertEquals("host lookup", payFinished[2]);
    }

    private Order cardOf73() {
        Order order = card();
        order.setChannel("12345678901234567");
        order.setNotifyUrl("123456789012345678");
        return order;
    }

    @Test
    public void webPayResultsFromThePayPage() throws Exception {
        WebViewClient page = startPay(76, newOrder("10"));
        assertTrue(payDialog instanceof NormalPayWebDialog);
        PaymentServer.markPaid(orderId);
        assertEquals(9000, pageReaches(page, display("")).getCode());

        payFinished = null;
        PayResult failed = pageReaches(startPay(76, newOrder("10")), display("&msg=refused"));
        assertEquals(7001, failed.getCode());
        assertEquals("pay page: refused", failed.getMsg());
    }

    @Test
    public void backKeyConfirmsBeforeCancelling() throws Exception {
        startPay(76, newOrder("10"));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The back key opens a confirm dialog. Its left button keeps the payment going: after the
        // main looper idles there is no result and the pay dialog still shows.
        payDialog.getDialog().dispatchKeyEvent(back);
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("base_dialog_left_btn")).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(payFinished);
        assertTrue(payDialog.getDialog().isShowing());

        payDialog.getDialog().dispatchKeyEvent(back);
        // The right button cancels with 6001 and reports it exactly once. It also finishes the
        // activity and drops the order.
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("base_dialog_right_btn")).performClick();
        assertEquals(6001, awaitPayFinished());
        assertFalse((Boolean) payFinished[0]);
        assertEquals(1, payFinishedCount);
        assertTrue(activity.isFinishing());
        assertEquals(0, unfinished().length);
    }

    @Test
    public void dialogBuildersKeepTheirOwnSettings() {
        // A second builder made in between must not change the first builder's message, so each
        // builder keeps its own settings.
        BaseDialog.Builder first = new BaseDialog.Builder(activity).setMessage("first");
        new BaseDialog.Builder(activity).setMessage("second");
        BaseDialog dialog = first.build();
        dialog.show();
        assertEquals("first", ((TextView) dialog.findViewById(FtnnRes.RId("base_dialog_default_content"))).getText());
    }

    @Test
    public void bankPaySendsTheBank() throws Exception {
        Order order = newOrder("10");
        order.setPayBank("ICBC");
        // For a type 710 order with a bank, placeOrder appends the URL-encoded pay_bank to the
        // page URL.
        WebViewClient page = startPay(710, order);
        assertTrue(payDialog.getArguments().getString("url").contains("pay_bank=ICBC"));
        PaymentServer.markPaid(orderId);
        assertEquals(9000, pageReaches(page, display("")).getCode());
    }
}
