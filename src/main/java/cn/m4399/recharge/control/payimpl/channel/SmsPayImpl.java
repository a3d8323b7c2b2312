/*
 * Pays by sending an SMS whose number and text come from the server's order reply. startPayFlow
 * registers a receiver for the sent broadcast, shows a progress dialog, queues a one-second poll
 * and sends the text. Whichever comes first, the radio's sent result or the poll timeout, goes to
 * handleSmsResult, which removes the receiver, dialog and pending polls and then reports. Both
 * paths run through mHandler, and the flags below coordinate them.
 */
package cn.m4399.recharge.control.payimpl.channel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;

import cn.m4399.recharge.control.payimpl.BasePayment;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.SdkLog;

import org.json.JSONObject;

public class SmsPayImpl extends OrderPayImpl {
    private BroadcastReceiver sentReceiver;
    private PendingIntent sentIntent;
    private FtnnProgressDialog progressDialog;

    /**
     * Counts polls. Poll messages arrive at about 1 s through 11 s, and the one that finds
     * retryCount already at 10 reports a timeout with stat 5.
     */
    private int retryCount = 0;

    /**
     * Set by the receiver or by the timeout, so later polls stop scheduling new ones.
     */
    private boolean timedOut = false;

    /** Set when the radio reports a failure, whose code may equal the sent (4) or timed-out (5) stat. */
    private boolean sendFailed = false;

    public SmsPayImpl(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    @Override
    protected void startPayFlow(JSONObject data) {
        registerSentReceiver();

        SmsManager smsManager = SmsManager.getDefault();
        progressDialog = FtnnProgressDialog.show(activity,
                RStringStr("m4399_rec_on_recharging"));

        try {
            // poll once a second until the sent result arrives or 10 retries pass.
            mHandler.sendEmptyMessageDelayed(MSG_RETRY, 1000L);

            smsManager.sendTextMessage(data.optString("phone_num"), null,
                    data.optString("order_msg"), sentIntent, null);

        } catch (Exception e) {
            // occasionally, system may intercept the sms.
            handleSmsResult(6);
            SdkLog.wtf("An error occured when send sms, maybe system intercept it: "
                    + e.getMessage());
        }
    }

    protected void registerSentReceiver() {
        Intent sentIntent = new Intent("SENT_SMS_ACTION");
        // Request code 0 and flags 0; the broadcast action matches the IntentFilter registered
        // below.
        this.sentIntent = PendingIntent.getBroadcast(activity, 0, sentIntent,
                0);

        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int stat;
                // RESULT_OK maps to stat 4, and any other result code is passed on unchanged as
                // the stat.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        stat = 4;
                        break;
                    default:
                        sendFailed = true;
                        stat = getResultCode();
                        break;
                }

                // stop polling
                timedOut = true;
                // Posting to mHandler instead of handling the result here puts it in the same
                // queue as the polls.
                mHandler.obtainMessage(MSG_HANDLE_RESULT, stat, 0).sendToTarget();
            }
        };

        IntentFilter filter = new IntentFilter("SENT_SMS_ACTION");
        activity.registerReceiver(sentReceiver, filter);
    }

    protected void unregisterSentReceiver() {
        if (sentReceiver != null) {
            activity.unregisterReceiver(sentReceiver);
        }
    }

    private static final int MSG_HANDLE_RESULT = 1;
    private static final int MSG_RETRY = 3;

    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * payment object.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLE_RESULT:
                    handleSmsResult(msg.arg1);
                    break;
                case MSG_RETRY:
                    // Not timed out, or a result has already been posted.
                    if (retryCount < 10 || timedOut) {
                        if (!timedOut) {
                            retryCount++;
                            mHandler.sendEmptyMessageDelayed(MSG_RETRY, 1000L);
                        }
                        break;
                    }

                    // really timed out, for 10s passed.
                    timedOut = true;
                    handleSmsResult(5);
                    break;
            }

            // Returning false lets Handler.handleMessage run as well; it does nothing for a plain
            // Handler.
            return false;
        }
    });

    private void handleSmsResult(int stat) {
        unregisterSentReceiver();
        progressDialog.dismiss();
        // stop retry.
        mHandler.removeMessages(MSG_RETRY);

        // Stat 4 counts as success only when no failure was flagged. Stat 5 without a failure
        // gives the timeout message, and anything else gives the send error. The stat itself
        // becomes the PayResult code, so for example 6 after an exception.
        if (stat == 4 && !sendFailed) {
            onSmsSuccess();
        } else {
            String msg;
            if (stat == 5 && !sendFailed) {
                msg = RStringStr("m4399_rec_result_send_sms_timeout");
            } else {
                msg = RStringStr("m4399_rec_sms_send_error");
            }
            onPayResult(new PayResult(payType, stat, msg, orderId, null));
        }
    }

    /**
     * Protected so subclasses can change what follows a sent message; by default it waits on the
     * SMS timer.
     */
    protected void onSmsSuccess() {
        showSmsTimer();
    }

    public static class Factory implements BasePayment.PaymentFactory {

        @Override
        public BasePayment create(FragmentActivity activity, int payType) {
            return new SmsPayImpl(activity, payType);
        }
    }
}
