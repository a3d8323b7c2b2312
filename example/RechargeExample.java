/*
 * Runs one whole payment inside a JVM test. It starts the payment server, initializes the SDK,
 * pays one order with pay type 77, then prints what the game's listener heard and which unfinished
 * orders OrderManager stored. The static fields told and ready are the only link between the SDK's
 * callbacks and the test thread. After each asynchronous call, waitFor polls one of them while
 * idling Robolectric's main looper, so that work queued there gets to run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactories;
import cn.m4399.recharge.control.setup.SdkConfigurer;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.order.OrderManager;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PaymentServer;

/**
 * Plays a game that embeds the SDK: it starts the SDK against the payment-server stand-in and pays
 * one order with Alipay (pay type 77), whose stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeExample {
    /**
     * Null until the pay-finished listener writes the outcome; the second waitFor polls for this.
     */
    private static String told;
    /**
     * Set by the init callback whether or not the configuration loaded, so a failed init also ends
     * the first wait.
     */
    private static boolean ready;

    /** The game's page host: it shows the page the SDK hands it. */
    public static class GameActivity extends FragmentActivity implements PayCallback {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // The frame gets a fixed id so that showResultPage can replace its contents by that
            // id.
            content.setId(android.R.id.custom);
            setContentView(content);
        }

        @Override
        public void showResultPage(BaseFragment page, int payType) {
            // replace drops whatever page was shown, so a result page takes the place of a timer
            // page in the same frame; commit runs later on the main looper, which waitFor idles.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.custom, page).commit();
        }

        @Override
        public void showTimerPage(BaseFragment page, int payType) {
            // Timer pages and result pages share the one frame.
            showResultPage(page, payType);
        }
    }

    @Test
    public void payOneOrder() throws Exception {
        // The server must be up before init, because init requests the channel configuration at
        // once.
        PaymentServer.start();
        SdkConfigurer.SettingsParams params = new SdkConfigurer.SettingsParams();
        params.setGameUnion("2024");
        params.setGameName("示例游戏");
        // This listener becomes RechargeCenter.sOnPayFinishedListener, through which the payment
        // below reports.
        RechargeCenter.init(RuntimeEnvironment.getApplication(), params, new RechargeCenter.OnPayFinishedListener() {
            public void onPayFinished(boolean success, int code, String message) {
                told = "success=" + success + ", code=" + code + ", message=" + message;
            }
        }, new RechargeCenter.OnInitFinishedListener() {
            public void onInitFinished(boolean success, String message) {
                System.out.println("SDK configuration loaded: " + success);
                ready = true;
            }
        });
        // The wait ends on the callback or after 10 seconds; the test goes on in both cases.
        waitFor(true);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("token", "t-1");
        data.put("uname", "玩家");
        data.put("uid", "42");
        data.put("server", "1");
        // The current time makes the mark differ on every run.
        data.put("mark", "example-" + System.currentTimeMillis());
        data.put("je", "6");
        data.put("subject", "60 元宝");
        // The order is the shared Order instance, filled from the map.
        Order order = Order.getInstance().fillFromMap(data);

        // setup() takes the activity through create, start and resume, so its content frame exists
        // before any page arrives.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The activity serves both as the context and as the PayCallback that receives the pages.
        PayImplFactories.createPayImpl(activity, 77).startPay(order, activity);
        waitFor(false);

        System.out.println("The game's listener was told: " + told);
        HistoryOrder[] stored = OrderManager.getInstance().getUnfinishedOrders();
        System.out.println("Stored unfinished orders of uid 42: " + stored.length);
        for (HistoryOrder saved : stored) {
            System.out.println("  " + saved.getPayOrder() + ": " + saved.getState());
        }
    }

    /**
     * Loops while !ready when init is true, or while told == null when init is false; with a 10000
     * ms deadline and a 10 ms sleep that is at most about 1000 rounds. It returns quietly on
     * timeout.
     */
    private static void waitFor(boolean init) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while ((init ? !ready : told == null) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
