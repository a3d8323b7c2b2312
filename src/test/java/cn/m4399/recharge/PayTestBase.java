/*
 * Shared setup for the Robolectric payment tests. Before each test it starts PaymentServer,
 * initializes the SDK through RechargeCenter.init with game union 1001, waits for the init
 * listener and then builds HostActivity. The listeners store their results in initLoaded and
 * payFinished, and subclasses reset these before reusing them. await turns every asynchronous wait
 * into a loop that drains the main looper, and newOrder refills the Order singleton for a user id
 * not used before.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import cn.m4399.recharge.control.setup.SdkConfigurer;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.order.OrderManager;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PaymentServer;

/**
 * Starts the payment-server stand-in and the SDK as a game does, and plays the game's host page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {
    /**
     * Static, so user ids keep growing across the tests in one JVM and each newOrder starts with
     * an empty history.
     */
    private static int users = 1000;

    protected HostActivity activity;
    /**
     * Null until the init listener runs, then its success flag.
     */
    protected Boolean initLoaded;
    /**
     * Success, code and message from the last onPayFinished. Tests set it to null before a payment
     * they wait on.
     */
    protected Object[] payFinished;
    protected int payFinishedCount;

    public static class HostActivity extends FragmentActivity implements PayCallback {
        public BaseFragment page;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // The container needs an id so that show() can replace a fragment inside it.
            content.setId(android.R.id.custom);
            setContentView(content);
        }

        @Override
        public void showResultPage(BaseFragment page, int payType) {
            show(page);
        }

        @Override
        public void showTimerPage(BaseFragment page, int payType) {
            show(page);
        }

        private void show(BaseFragment page) {
            this.page = page;
            // commit is asynchronous, so the fragment's view exists only after the main looper
            // runs, which await does.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.custom, page).commit();
        }
    }

    @Before
    public void startSdk() throws Exception {
        PaymentServer.start();
        init("1001");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return initLoaded != null;
            }
        });
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    protected void init(String gameUnion) {
        // Cleared so that the wait after a repeated init passes only on this init's listener call.
        initLoaded = null;
        SdkConfigurer.SettingsParams params = new SdkConfigurer.SettingsParams();
        params.setGameUnion(gameUnion);
        params.setGameName("测试游戏");
        RechargeCenter.init(RuntimeEnvironment.getApplication(), params,
                new RechargeCenter.OnPayFinishedListener() {
                    public void onPayFinished(boolean success, int code, String message) {
                        payFinished = new Object[] {success, code, message};
                        payFinishedCount++;
                    }
                }, new RechargeCenter.OnInitFinishedListener() {
                    public void onInitFinished(boolean success, String message) {
                        initLoaded = success;
                    }
                });
    }

    /** A new order of a new user, as the game fills it. */
    protected static Order newOrder(String money) {
        // Pre-increment, so the first order gets uid 1001.
        int uid = ++users;
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("token", "token" + uid);
        data.put("uname", "玩家 " + uid);
        data.put("uid", String.valueOf(uid));
        data.put("server", "1");
        data.put("mark", "mark" + uid);
        data.put("je", money);
        data.put("subject", "100 元宝");
        Order order = Order.getInstance().fillFromMap(data);
        // Channel, notify url and pay bank are reset to empty for every order, whatever an earlier
        // test set on the singleton.
        order.setChannel("");
        order.setNotifyUrl("");
        order.setPayBank("");
        return order;
    }

    /** Waits for the game's listener to be told, and returns the code. */
    protected int awaitPayFinished() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return payFinished != null;
            }
        });
        // Index 1 holds the code.
        return (Integer) payFinished[1];
    }

    /** The orders of the current user in state 3 or 2. */
    protected static HistoryOrder[] unfinished() {
        return OrderManager.getInstance().getUnfinishedOrders();
    }

    /** Runs the main looper until the condition holds, while the network threads work. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline on the wall clock. Each pass idles the main looper so callbacks
        // posted by network threads run, then sleeps 10 ms to let those threads go on.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
