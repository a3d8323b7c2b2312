/*
 * Tests the SMS pay types: fixed-message pay (79 and 307), SMS captcha pay through SmsPayControl
 * (80) and phone-code pay through SmsCaptchaPayImpl (86). primarySms makes the server offer a pay
 * type and runs init again, and the @After hook resets the setting. Sent messages are read from
 * Robolectric's ShadowSmsManager, and the radio's send result is played as an ordered broadcast
 * carrying the result code. ConfirmView callbacks are appended to confirm as text lines and
 * counted in loadingShown, so tests compare strings and wait on the list size. Timeouts and
 * retries are driven by idling the main looper for set durations.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.config.RechargeState;
import cn.m4399.recharge.control.payimpl.channel.SmsCaptchaPayImpl;
import cn.m4399.recharge.control.payimpl.channel.SmsPayControl;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactories;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.PayState;
import cn.m4399.recharge.ui.fragment.concrete.confirm.ConfirmView;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import payserver.PaymentServer;

public class SmsPayTest extends PayTestBase {
    /**
     * Each ConfirmView callback becomes one line in arrival order, such as "captcha true" or
     * "validate false 5" followed by the message.
     */
    private final List<String> confirm = new ArrayList<String>();
    private int loadingShown;

    private final ConfirmView confirmView = new ConfirmView() {
        public void onCaptchaResult(boolean success, String message) {
            confirm.add("captcha " + success + " " + message);
        }

        public void onValidateResult(boolean success, int stat, String message) {
            confirm.add("validate " + success + " " + stat + " " + message);
        }

        public void showCaptchaLoading() {
            loadingShown++;
        }
    };

    @After
    public void noPrimarySms() {
        // Resets the server's primary SMS setting after every test, whether the test passed or
        // not.
        PaymentServer.setPrimarySms(-1);
    }

    private void primarySms(int payType) throws Exception {
        PaymentServer.setPrimarySms(payType);
        // init runs again after the server change so the SDK starts from the server's new
        // configuration.
        init("1001");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return initLoaded != null;
            }
        });
    }

    private ShadowSmsManager.TextSmsParams awaitSms() throws Exception {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The text must be PAY followed by the current saved pay order, so a message left
                // in the shadow from an earlier order does not match.
                return unfinished().length == 1 && sms.getLastSentTextMessageParams() != null
                        && sms.getLastSentTextMessageParams().getText().equals("PAY" + unfinished()[0].getPayOrder());
            }
        });
        return sms.getLastSentTextMessageParams();
    }

    /** Plays the radio: the send-status broadcast with its result code. */
    private static void radioReports(String action, int resultCode) {
        // An ordered broadcast with an initial result code carries the send status, and idle runs
        // the receiver at once.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(action), null, null, null,
                resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs Robolectric's clock a second at a time until the condition holds. */
    private static void awaitOnClock(Callable<Boolean> condition) throws Exception {
        // At most 60 steps. The 50 ms sleep lets network threads answer, then idleFor moves
        // Robolectric's clock one second so that delayed polls and timeouts fall due.
        for (int second = 0; second < 60 && !condition.call(); second++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(condition.call());
    }

    private Callable<Boolean> confirmTold(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return confirm.size() >= count;
            }
        };
    }

    @Test
    public void fixedSmsSendsTheOrderMessage() throws Exception {
        primarySms(79);
        PayImplFactories.createPayImpl(activity, 79).startPay(newOrder("10"), activity);
        ShadowSmsManager.TextSmsParams sms = awaitSms();
        String order = unfinished()[0].getPayOrder();
        // Destination and text are fixed for this pay type, and a progress dialog must be showing
        // while the send result is awaited.
        assertEquals("106580079", sms.getDestinationAddress());
        assertEquals("PAY" + order, sms.getText());
        assertTrue(ShadowDialog.getLatestDialog() instanceof FtnnProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The timer page appears only after RESULT_OK. Paying on the server then lets the polling
        // finish with 9000.
        radioReports("SENT_SMS_ACTION", Activity.RESULT_OK);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.page instanceof SmsTimerFragment;
            }
        });
        PaymentServer.markPaid(order);
        awaitOnClock(new Callable<Boolean>() {
            public Boolean call() {
                return payFinished != null;
            }
        });
        assertEquals(9000, payFinished[1]);
    }

    @Test
    public void fixedSmsSendErrorAndTimeout() throws Exception {
        primarySms(307);
        // The radio's codes 4 and 5 are failures too, not a sent message or a timeout.
        for (int code : new int[] {SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED}) {
            // Reset each round so that awaitPayFinished waits for this round's result.
            payFinished = null;
            PayImplFactories.createPayImpl(activity, 307).startPay(newOrder("10"), activity);
            awaitSms();
            radioReports("SENT_SMS_ACTION", code);
            // The radio's error code is passed on as the game's result code, and the order is
            // marked FAILED.
            assertEquals(code, awaitPayFinished());
            assertEquals(FtnnRes.RStringStr("m4399_rec_sms_send_error"), payFinished[2]);
            assertEquals(PayState.FAILED, unfinished()[0].getState());
        }

        // The result arrives just before the last retry falls due, and is handled after it.
        payFinished = null;
        // Counted from zero so the test can show the late result and the due retry end the payment
        // only once.
        payFinishedCount = 0;
        PayImplFactories.createPayImpl(activity, 307).startPay(newOrder("10"), activity);
        awaitSms();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null,
                SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        // advanceBy moves the clock without running anything, so the queued broadcast and the
        // now-due retry both run in awaitPayFinished's first idle. The broadcast's failure code
        // and exactly one listener call are expected.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(SmsManager.RESULT_ERROR_GENERIC_FAILURE, awaitPayFinished());
        assertEquals(1, payFinishedCount);

        payFinished = null;
        PayImplFactories.createPayImpl(activity, 307).startPay(newOrder("10"), activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return unfinished().length == 1;
            }
        });
        // With no send result at all, 12 seconds pass the send deadline, which ends with code 5
        // and the send-timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(5, awaitPayFinished());
        assertEquals(FtnnRes.RStringStr("m4399_rec_result_send_sms_timeout"), payFinished[2]);
    }

    private SmsPayControl startCaptchaSms() throws Exception {
        SmsPayControl control = (SmsPayControl) PayImplFactories.createPayImpl(activity, 80);
        // The confirm view must be set before startPay so that captcha results reach it.
        control.setConfirmFragment(confirmView);
        control.startPay(newOrder("10"), activity);
        awaitSms();
        return control;
    }

    @Test
    public void smsCaptchaIsPolledAndValidated() throws Exception {
        primarySms(80);
        SmsPayControl control = startCaptchaSms();
        // 2.5 seconds of polling before the send result are expected to call showCaptchaLoading
        // twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, loadingShown);
        // This pay type listens for its own send action rather than SENT_SMS_ACTION.
        radioReports("cn.m4399.recharge.concurrent.Action.Send_SMS", Activity.RESULT_OK);
        awaitOnClock(confirmTold(1));
        assertEquals("captcha true " + FtnnRes.RStringStr("m4399_rec_sms_get_captcha_success"), confirm.get(0));

        // A wrong code reports stat 5 with the error tip, and the server's code for the order
        // reports stat 4.
        control.validateCaptcha("0");
        await(confirmTold(2));
        assertEquals("validate false 5 " + FtnnRes.RStringStr("m4399_rec_sms_captcha_error_tip"), confirm.get(1));

        String order = unfinished()[0].getPayOrder();
        control.validateCaptcha(PaymentServer.smsCode(order));
        await(confirmTold(3));
        assertEquals("validate true 4 " + FtnnRes.RStringStr("m4399_rec_sms_validate_captcha_success"), confirm.get(2));
        // validateCaptcha only reports to the confirm view. handleValidateResult moves on to the
        // timer page or ends the payment, so the test passes the reported values to it.
        control.handleValidateResult(true, 4, "");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.page instanceof SmsTimerFragment;
            }
        });

        // Reusing the code reports stat 7 with the server's message. Passing that on ends with
        // 6002 and a result page whose extra is the hint prefix plus pay type 80's configured
        // hint.
        control.validateCaptcha(PaymentServer.smsCode(order));
        await(confirmTold(4));
        assertEquals("validate false 7 code used", confirm.get(3));
        control.handleValidateResult(false, 7, "code used");
        assertEquals(6002, awaitPayFinished());
        assertEquals(FtnnRes.RStringStr("m4399_rec_sms_hint_prefix") + PayTypeLoader.getPayType(80).payConfig.hint,
                ((PayResult) activity.page.getArguments().getParcelable("pay_result")).getExtra());
    }

    @Test
    public void smsCaptchaSendFailureAndTimeout() throws Exception {
        primarySms(80);
        startCaptchaSms();
        // A radio error on the captcha SMS is reported as a failed captcha with the send-error
        // message and ends with 6002.
        radioReports("cn.m4399.recharge.concurrent.Action.Send_SMS", SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("captcha false " + FtnnRes.RStringStr("m4399_rec_sms_send_error"), confirm.get(0));
        assertEquals(6002, awaitPayFinished());

        payFinished = null;
        startCaptchaSms();
        // 47 seconds pass the captcha SMS timeout, which adds the timeout message as the second
        // confirm line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(47));
        assertEquals("captcha false " + FtnnRes.RStringStr("m4399_rec_result_send_sms_timeout"), confirm.get(1));
        assertEquals(6002, awaitPayFinished());

        // The sent result arrives just before the timeout falls due, and is handled after it.
        payFinishedCount = 0;
        startCaptchaSms();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(44500));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("cn.m4399.recharge.concurrent.Action.Send_SMS"),
                null, null, null, Activity.RESULT_OK, null, null);
        // The sent result and the timeout fall due in the same drain. Exactly one more confirm
        // line and one listener call are expected.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, confirm.size());
        assertEquals(1, payFinishedCount);
    }

    private SmsCaptchaPayImpl startSmsCode() throws Exception {
        SmsCaptchaPayImpl pay = (SmsCaptchaPayImpl) PayImplFactories.createPayImpl(activity, 86);
        pay.setConfirmView(confirmView);
        // Pay type 86 starts with requestCaptcha rather than startPay. smsCodeIsSubmitted sets a
        // phone first and smsCodeOrderFailing does not.
        pay.requestCaptcha(newOrder("10"), activity);
        return pay;
    }

    @Test
    public void smsCodeIsSubmitted() throws Exception {
        primarySms(86);
        RechargeState.setPhone("13800000000");
        SmsCaptchaPayImpl pay = startSmsCode();
        await(confirmTold(1));
        assertEquals("captcha true " + FtnnRes.RStringStr("m4399_rec_sms_get_captcha_success"), confirm.get(0));

        pay.submitCaptcha("0");
        await(confirmTold(2));
        assertEquals("validate false 5 " + FtnnRes.RStringStr("m4399_rec_sms_captcha_error_tip"), confirm.get(1));
        String order = unfinished()[0].getPayOrder();
        pay.submitCaptcha(PaymentServer.smsCode(order));
        await(confirmTold(3));
        assertEquals("validate true 4 " + FtnnRes.RStringStr("m4399_rec_sms_validate_captcha_success"), confirm.get(2));
        // For this pay type onCaptchaResult takes the role of handleValidateResult: stat 4 moves
        // to the timer page and stat 7 ends with 6002.
        pay.onCaptchaResult(true, 4, "");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.page instanceof SmsTimerFragment;
            }
        });

        pay.submitCaptcha(PaymentServer.smsCode(order));
        await(confirmTold(4));
        assertEquals("validate false 7 code used", confirm.get(3));
        pay.onCaptchaResult(false, 7, "code used");
        assertEquals(6002, awaitPayFinished());
    }

    @Test
    public void smsCodeOrderFailing() throws Exception {
        primarySms(86);
        // Without a phone set in this test, the order is refused with the server's message and the
        // captcha request reports failure.
        startSmsCode();
        await(confirmTold(1));
        assertEquals("captcha false " + FtnnRes.RStringStr("m4399_rec_sms_liandong_get_captcha_failed"), confirm.get(0));
        assertEquals(FtnnRes.RStringStr("m4399_rec_result_order_error") + "（phone number required）",
                ShadowToast.getTextOfLatestToast());
    }
}
