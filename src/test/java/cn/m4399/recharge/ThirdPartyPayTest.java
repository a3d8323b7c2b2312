/*
 * Drives the channels that hand payment to outside SDKs or apps: Alipay (77), Hpay (116) and
 * WeChat through the secure payment module (89). It also covers the module's download and install
 * flow. Each test starts a pay implementation from PayImplFactories with newOrder("10"). It then
 * waits for the pay-finished callback or for a page, dialog or started activity, and checks the
 * result code and what the outside SDK was handed. The answer fields of HPaySdkAPI and
 * SecurePaymentService, and PaymentServer's primary SMS type, are static and shared by every test,
 * so resetStandIns puts them back after each one.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import cn.m4399.iab.billing.IabCallbacks;
import cn.m4399.iab.billing.IabModuleInstaller;
import cn.m4399.iab.billing.IabResult;
import cn.m4399.recharge.config.AppContext;
import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactories;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.utils.common.FtnnRes;

import com.alipay.sdk.app.PayTask;
import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkResult;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PaymentServer;
import securepayment.SecurePaymentService;

public class ThirdPartyPayTest extends PayTestBase {
    /**
     * Result handed to the installer's check callback. It is null until the callback runs, so the
     * tests wait on it and clear it before a retry.
     */
    private IabResult checked;

    @After
    public void resetStandIns() {
        // Restores the defaults the tests change, since these static fields would otherwise carry
        // into the next test. The defaults are no primary SMS type (-1), an Hpay answer of status
        // 2 "unpaid", and a secure payment answer of code 1 "unpaid" with signed answers.
        PaymentServer.setPrimarySms(-1);
        HPaySdkAPI.result = new HPaySdkResult(2, false, "unpaid");
        SecurePaymentService.responseCode = 1;
        SecurePaymentService.responseMessage = "unpaid";
        SecurePaymentService.signAnswers = true;
    }

    @Test
    public void alipayCancelRemovesTheOrder() throws Exception {
        PayImplFactories.createPayImpl(activity, 77).startPay(newOrder("10"), activity);
        // PayTask answers 6001 unless a status is set. The test expects that answer to end the pay
        // and drop the order from the unfinished list.
        assertEquals(6001, awaitPayFinished());
        assertEquals(0, unfinished().length);
        String payString = PayTask.getLastOrderInfo();
        // PaymentServer.placeOrder builds the type 77 pay string with quoted subject, total_fee
        // and body. Its sign is Base64 of 16 hex characters, and 16 bytes encode to 24 characters
        // ending in ==, which must arrive at PayTask as %3D%3D.
        assertTrue(payString.contains("&body=\"测试游戏\""));
        assertTrue(payString.matches(".*&sign=\"[^\"]*%3D%3D\"&sign_type=\"RSA\""));
    }

    /**
     * Clears payFinished so that awaitPayFinished waits for this payment's own result, not the
     * previous one. The answer set here is the one HPaySdkAPI posts back to the main thread.
     */
    private void hpay(HPaySdkResult result) throws Exception {
        HPaySdkAPI.result = result;
        payFinished = null;
        PayImplFactories.createPayImpl(activity, 116).startPay(newOrder("10"), activity);
    }

    @Test
    public void hpayHandsTheOrderOnAndMapsItsAnswers() throws Exception {
        // PaymentServer.config serves primary_sms, so init runs again after it is set to 116.
        PaymentServer.setPrimarySms(116);
        init("1001");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return initLoaded != null;
            }
        });
        hpay(new HPaySdkResult(2, false, "no credit"));
        assertEquals(6002, awaitPayFinished());
        assertEquals("no credit", payFinished[2]);
        // These values come from placeOrder for types 116 to 118: merid mer116, appid app116,
        // codeType 1, and payid "pay" plus pay_money, giving pay10. The price is handed on as 1000
        // for the order of 10.
        assertEquals("mer116", HPaySdkAPI.received.get("merid"));
        assertEquals("app116", HPaySdkAPI.received.get("appid"));
        assertEquals("pay10", HPaySdkAPI.received.get("payid"));
        assertEquals(1, HPaySdkAPI.received.get("codetype"));
        assertEquals(1000, HPaySdkAPI.received.get("price"));
        assertEquals("测试游戏", HPaySdkAPI.received.get("cpname"));
        assertEquals(PayTypeLoader.getPayType(116).payConfig.servicePhone, HPaySdkAPI.received.get("kefuphone"));
        assertEquals(new JSONObject(AppContext.getInstance().getDeviceInfo()).getString("udid"),
                HPaySdkAPI.received.get("channelid"));

        // Status mapping traced here: 2 gave 6002 with the SDK's failedMsg, 3 gives 6001 and
        // removes the order, and 9 gives 7020. Status 1 gives no finished result yet and opens
        // SmsTimerFragment instead.
        hpay(new HPaySdkResult(3, false, ""));
        assertEquals(6001, awaitPayFinished());
        assertEquals(0, unfinished().length);
        hpay(new HPaySdkResult(9, false, ""));
        assertEquals(7020, awaitPayFinished());
        hpay(new HPaySdkResult(1, false, ""));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.page instanceof SmsTimerFragment;
            }
        });
    }

    /**
     * Registers the package with the shadow package manager at the given version code, so that the
     * SDK's checks for installed apps find it.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Installs WeChat and version 2 of the module, which equals the iab_version the config serves.
     * It registers the module's IabService and binds that component to a SecurePaymentService, so
     * that bindService reaches it.
     */
    private void installSecurePayment() {
        install("com.tencent.mm", 1);
        install("cn.m4399.securepayment", 2);
        ComponentName service = new ComponentName("cn.m4399.securepayment", "cn.m4399.iab.IabService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new SecurePaymentService());
    }

    /**
     * Runs one WeChat payment to its finish and returns the PayResult the result page was given
     * under "pay_result".
     */
    private PayResult weChat() throws Exception {
        payFinished = null;
        PayImplFactories.createPayImpl(activity, 89).startPay(newOrder("10"), activity);
        awaitPayFinished();
        return activity.page.getArguments().getParcelable("pay_result");
    }

    @Test
    public void weChatPaysThroughTheSecurePaymentModule() throws Exception {
        installSecurePayment();
        PayResult unpaid = weChat();
        // The default answer, code 1 "unpaid", shows as 6002 with the message passed on and the
        // WeChat failure tips as extra. The prepayid sent is "wx" plus the order, as placeOrder
        // makes it for type 89.
        assertEquals(6002, unpaid.getCode());
        assertEquals("unpaid", unpaid.getMsg());
        assertEquals(FtnnRes.RStringStr("m4399_rec_sms_hint_prefix")
                + FtnnRes.RStringStr("m4399_rec_wx_pay_failed_warmtips"), unpaid.getExtra());
        assertEquals("wx" + unpaid.getOrder(), SecurePaymentService.lastRequest.getString("prepayid"));

        // An answer whose signature does not check gives the iab_validate_error message instead of
        // the service's own.
        SecurePaymentService.signAnswers = false;
        assertEquals(FtnnRes.RStringStr("m4399_rec_iab_validate_error"), weChat().getMsg());

        SecurePaymentService.signAnswers = true;
        // Code -2 gives 6001 and drops the order. Code 0 then leads on to SmsTimerFragment rather
        // than a finished result.
        SecurePaymentService.responseCode = -2;
        payFinished = null;
        PayImplFactories.createPayImpl(activity, 89).startPay(newOrder("10"), activity);
        assertEquals(6001, awaitPayFinished());
        assertEquals(0, unfinished().length);

        SecurePaymentService.responseCode = 0;
        PayImplFactories.createPayImpl(activity, 89).startPay(newOrder("10"), activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.page instanceof SmsTimerFragment;
            }
        });
    }

    @Test
    public void weChatWithoutServiceOrWeChat() throws Exception {
        // With neither WeChat nor the module installed, startPay still returns true. It only
        // toasts the install tip and keeps no unfinished order.
        assertTrue(PayImplFactories.createPayImpl(activity, 89).startPay(newOrder("10"), activity));
        assertEquals(FtnnRes.RStringStr("m4399_rec_wx_install_tips"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, unfinished().length);

        install("com.tencent.mm", 1);
        install("cn.m4399.securepayment", 2);
        // Both packages are present, but no service is registered for binding, so the pay fails
        // with the start error message.
        assertEquals(FtnnRes.RStringStr("m4399_rec_wx_pay_failed_start_error"), weChat().getMsg());
    }

    /**
     * Text of the default content view in the most recent dialog.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("base_dialog_default_content")))
                .getText().toString();
    }

    @Test
    public void missingModuleIsDownloadedAndInstalled() throws Exception {
        // Only WeChat is installed, so the module-not-found dialog shows. Its right button starts
        // a download, and PaymentServer answers any path ending in .apk with 8192 random bytes as
        // an APK. The activity started afterwards is a VIEW of that APK type.
        install("com.tencent.mm", 1);
        PayImplFactories.createPayImpl(activity, 89).startPay(newOrder("10"), activity);
        assertEquals(FtnnRes.RStringStr("m4399_rec_iab_not_found_tip"), dialogMessage());
        assertEquals(0, unfinished().length);
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("base_dialog_right_btn")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent installIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installIntent.getAction());
        assertEquals("application/vnd.android.package-archive", installIntent.getType());

        // Version 1 is below the iab_version 2 the config serves, so the version tip shows instead
        // of the not-found tip.
        install("cn.m4399.securepayment", 1);
        PayImplFactories.createPayImpl(activity, 89).startPay(newOrder("10"), activity);
        assertEquals(FtnnRes.RStringStr("m4399_rec_iab_version_tip"), dialogMessage());
    }

    @Test
    public void downloadErrorOffersRetry() throws Exception {
        // The path /missing neither ends in .apk nor carries an ac, so PaymentServer answers 404.
        // The check then finishes with code 11, and the dialog shows that result's message with a
        // retry button.
        IabModuleInstaller installer = new IabModuleInstaller(activity,
                RechargeConfig.getInstance().getIabAvailableVersion(), "https://pay.example/missing");
        installer.start(new IabCallbacks.CheckCallback() {
            public void onCheckFinished(IabResult result) {
                checked = result;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("base_dialog_right_btn")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return checked != null;
            }
        });
        assertEquals(11, checked.getCode());
        assertEquals(checked.getMessage(), dialogMessage());
        assertEquals(FtnnRes.RStringStr("m4399_rec_iab_retry"), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(FtnnRes.RId("base_dialog_right_btn"))).getText().toString());

        // Cleared so that the wait sees the retry's own result. The retry fails the same way, and
        // no install activity is started.
        checked = null;
        ShadowDialog.getLatestDialog().findViewById(FtnnRes.RId("base_dialog_right_btn")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return checked != null;
            }
        });
        assertEquals(11, checked.getCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
