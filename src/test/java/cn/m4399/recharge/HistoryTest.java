/*
 * Tests the order history kept by OrderManager and OrderDatabase, the resume pass that rechecks
 * unfinished orders against the payment server, the state that RechargeState keeps across init,
 * the HTTP stack and the SMS timer page. Orders are placed as pay type 76 through
 * PayImplFactories, and PaymentServer sets the server's answers. await drains the main looper
 * until background work shows up in unfinished(), which lists only the current user's orders.
 * resume stores the callback's last updated order and finished count in fields, so tests read them
 * only after it returns.
 */
package cn.m4399.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import cn.m4399.recharge.config.AppContext;
import cn.m4399.recharge.config.RechargeState;
import cn.m4399.recharge.control.payimpl.factory.PayImplFactories;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayState;
import cn.m4399.recharge.order.OrderCallback;
import cn.m4399.recharge.order.OrderDatabase;
import cn.m4399.recharge.order.OrderManager;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.network.HttpStack;
import cn.m4399.recharge.utils.common.network.HurlStack;

import com.alipay.sdk.app.PayTask;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import payserver.PaymentServer;

public class HistoryTest extends PayTestBase {
    /**
     * One-element array so the anonymous callback can write the count. -1 means onFinished has not
     * run yet, and resume waits until the value is 0 or more.
     */
    private final int[] finished = {-1};
    private HistoryOrder updated;

    private void placeWebOrder(final int count) throws Exception {
        // Each order gets a mark built from the user id and count so that it is not a repeat of
        // the previous one. The method then waits until the history holds exactly count unfinished
        // orders.
        Order.getInstance().setMark(Order.getInstance().getUserId() + "-" + count);
        PayImplFactories.createPayImpl(activity, 76).startPay(Order.getInstance(), activity);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return unfinished().length == count;
            }
        });
    }

    private void resume() throws Exception {
        // Snapshot of the live threads taken before resume, so the second wait can tell new pool
        // threads from ones that already existed.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        OrderManager.getInstance().resume(new OrderCallback.OrderCallbackAdapter() {
            public void onOrderUpdated(HistoryOrder order) {
                updated = order;
            }

            public void onFinished(int completedOrders) {
                finished[0] = completedOrders;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return finished[0] >= 0;
            }
        });
        // The checks' pool threads end with them.
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // pool- is the name prefix of the default Executors thread factory. Waiting
                    // until none of the new ones is left means no check is still running when the
                    // assertions or the next test start.
                    if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void historyOfTheCurrentUserAndResume() throws Exception {
        newOrder("10");
        placeWebOrder(1);
        placeWebOrder(2);
        HistoryOrder[] saved = unfinished();
        // The first order is paid on the server and the second is set to state 2 locally. After
        // resume, only the paid one is reported as updated, and the other stays in the unfinished
        // list with state FAILED.
        PaymentServer.markPaid(saved[0].getPayOrder());
        OrderManager.getInstance().updateOrderState(saved[1].getPayOrder(), 2);

        resume();
        assertEquals(1, finished[0]);
        assertEquals(saved[0].getPayOrder(), updated.getPayOrder());
        assertEquals(1, unfinished().length);
        assertEquals(PayState.FAILED, unfinished()[0].getState());
        // Removing the failed order leaves the history empty.
        OrderManager.getInstance().removeOrder(saved[1].getPayOrder());
        assertEquals(0, unfinished().length);

        // A new order switches to a new user whose history is empty, so the second resume is
        // expected to report 0.
        newOrder("10");
        assertEquals(0, unfinished().length);
        // Reset because resume's wait passes as soon as the value is 0 or more, so a leftover
        // count from the first run would end the wait at once.
        finished[0] = -1;
        resume();
        assertEquals(0, finished[0]);
    }

    @Test
    public void resumeFinishesWhenACheckGetsNoAnswer() throws Exception {
        // The stand-in cannot decode this id and closes the connection without an answer.
        OrderManager.getInstance().addOrder(newOrder("10").createHistoryOrder("76", "%zz"));
        // The check that gets no answer still counts as finished, and the order stays PROCESSING
        // instead of being marked failed.
        resume();
        assertEquals(1, finished[0]);
        assertEquals("%zz", unfinished()[0].getPayOrder());
        assertEquals(PayState.PROCESSING, unfinished()[0].getState());
    }

    @Test
    public void expiredOrdersArePurgedWhenTheDatabaseOpens() {
        // The two inserts and the query each use a new OrderDatabase on the same file. The
        // hand-built old-order row is expected to be gone when a later instance opens the file,
        // while the order created now is kept.
        new OrderDatabase("purge.db").insert(new HistoryOrder(newOrder("10").getUserId(), "u", "g", "1001", "",
                "76", "old", "10", "s", "1", "old-order", 3));
        new OrderDatabase("purge.db").insert(Order.getInstance().createHistoryOrder("76", "new-order"));
        HistoryOrder[] kept = new OrderDatabase("purge.db").queryUnfinished();
        assertEquals(1, kept.length);
        assertEquals("new-order", kept[0].getPayOrder());
    }

    @Test
    public void savedStateSurvivesANewInitEncoded() throws Exception {
        // The phone, type and times are saved before init runs again, and init is awaited before
        // the values are read back.
        RechargeState.setPhone("13800000000");
        RechargeState.setType(77);
        RechargeState.incrementTimes();
        init("1001");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return initLoaded != null;
            }
        });
        // The repeated init must keep the saved values and must not report a first launch.
        assertFalse(RechargeState.isFirstLaunch());
        assertEquals(77, RechargeState.getType());
        assertEquals(1, RechargeState.getTimes());
        assertEquals("13800000000", AppContext.getPhoneNumber());
        // Reads the raw entry in the rec_config preferences, so the stored form of both key and
        // value is pinned, not only the value read back through AppContext.
        assertEquals("MTM4MDAwMDAwMDA=", RuntimeEnvironment.getApplication()
                .getSharedPreferences("rec_config", Context.MODE_PRIVATE).getString("cGhvbmU=", null));
    }

    @Test
    public void httpStackPostsFormAndParsesJson() throws Exception {
        // newHttpStack is expected to choose HurlStack here.
        HttpStack stack = HttpStack.newHttpStack();
        assertTrue(stack instanceof HurlStack);
        String uid = newOrder("1").getUserId();
        // Crediting 7 on the server makes the amount query return u_avallable_amount as the string
        // "7".
        PaymentServer.credit(uid, 7);
        JSONObject json = stack.performRequest("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=amount",
                Collections.singletonMap("uid", uid));
        assertEquals("7", json.getJSONObject("amount").getString("u_avallable_amount"));
        // An unknown path and a plain http URL are both expected to give null rather than throw.
        assertNull(stack.performRequest("https://pay.example/gone"));
        assertNull(stack.performRequest("http://m.pay.example/pay/sdk_pay_notify.php?ac=captcha"));
    }

    private SmsTimerFragment awaitTimer(final Fragment previous) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The page must be a timer, must differ from previous and must have its view
                // created, because activity.page still holds the first timer when the second
                // payment starts.
                return activity.page instanceof SmsTimerFragment && activity.page != previous
                        && activity.page.getView() != null;
            }
        });
        return (SmsTimerFragment) activity.page;
    }

    @Test
    public void timerPageEndsPaidOrSubmitted() throws Exception {
        // The PayTask result is forced to 9000 here and set back to 6001 in finally, even if an
        // assertion fails.
        PayTask.setResultStatus(9000);
        try {
            PayImplFactories.createPayImpl(activity, 77).startPay(newOrder("10"), activity);
            SmsTimerFragment timer = awaitTimer(null);
            PaymentServer.markPaid(unfinished()[0].getPayOrder());
            // After the order is marked paid, 4 seconds on the clock let the timer's polling see
            // the payment and finish with 9000.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(9000, awaitPayFinished());

            payFinished = null;
            PayImplFactories.createPayImpl(activity, 77).startPay(newOrder("10"), activity);
            timer = awaitTimer(timer);
            // With no payment, 16 seconds run the countdown to 0. The timer then ends with 9002
            // and the order stays PROCESSING.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            TextView countdown = (TextView) timer.getView().findViewById(FtnnRes.RId("timer_countdown"));
            assertEquals("0", countdown.getText().toString());
            assertEquals(9002, awaitPayFinished());
            assertEquals(PayState.PROCESSING, unfinished()[0].getState());
        } finally {
            PayTask.setResultStatus(6001);
        }
    }
}
