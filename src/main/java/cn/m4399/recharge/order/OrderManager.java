/*
 * Holds one shared order store and checks locally recorded payment orders against a remote status
 * service. Every database call runs under the same static lock that guards creation of the single
 * instance. resume loads the orders in the PROCESSING state and gives each one to a pooled
 * checker, which asks the server and marks paid orders. Progress goes through a handler on the
 * main looper, so callbacks run on the main thread.
 */
package cn.m4399.recharge.order;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.PayState;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OrderManager {
    private static OrderManager instance;
    private static final Object LOCK = new Object();
    private final OrderDatabase database;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * E.g. 4 processors give 4 × 2 + 1 = 9 pool threads.
     */
    private static final int THREAD_COUNT = CPU_COUNT * 2 + 1;
    private OrderCallback callback;

    private OrderManager() {
        callback = new OrderCallback.OrderCallbackAdapter();
        // Construction throws if the database file can't be made, and that exception reaches the
        // first caller of getInstance.
        database = new OrderDatabase("m4399SDK.db");
    }

    public static OrderManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new OrderManager();
            }
            return instance;
        }
    }

    public void addOrder(HistoryOrder order) {
        synchronized (LOCK) {
            database.insert(order);
        }
    }

    public void removeOrder(String orderId) {
        synchronized (LOCK) {
            database.delete(orderId);
        }
    }

    public HistoryOrder[] getUnfinishedOrders() {
        synchronized (LOCK) {
            return database.queryUnfinished();
        }
    }

    public void updateOrderState(String orderId, int state) {
        synchronized (LOCK) {
            database.updateState(orderId, state);
        }
    }

    /**
     * what selects the callback: 1 carries the HistoryOrder in obj, 2 carries a count in arg1.
     */
    Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) { // An order has been confirmed as paid.
                callback.onOrderUpdated((HistoryOrder) msg.obj);
            } else if (msg.what == 2) { // All order checks have finished.
                callback.onFinished(msg.arg1);
            }
            return false;
        }
    });

    public void resume(OrderCallback callback) {
        this.callback = callback;
        // onStart runs on the caller's thread, before any query.
        this.callback.onStart();

        synchronized (LOCK) {
            final HistoryOrder[] unfinished = database.queryByState(PayState.PROCESSING);
            // When there are no rows, or an unusable database returns null, completion is reported
            // with a count of zero.
            if (null == unfinished || unfinished.length == 0) {
                mHandler.obtainMessage(2, 0, 0).sendToTarget();
                return;
            }

            final int count = unfinished.length;
            // Waiting happens off the caller's thread so the network checks never block it; the
            // pool is shut down once the checks are handed over, so its threads end with them.
            new Thread() {
                @Override
                public void run() {
                    // Each checker counts down once, so the wait ends after all count checks have
                    // run.
                    CountDownLatch latch = new CountDownLatch(count);
                    ExecutorService pool = Executors.newFixedThreadPool(THREAD_COUNT);
                    for (int i = 0; i < count; i++) {
                        pool.execute(new OrderStatusChecker(unfinished[i], latch));
                    }
                    pool.shutdown();
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // arg1 holds the number of orders checked, paid or not, and is sent even
                        // if the wait is interrupted.
                        mHandler.obtainMessage(2, count, 0).sendToTarget();
                    }
                }
            }.start();
        }
    }

    private class OrderStatusChecker implements Runnable {
        private HistoryOrder order;
        private CountDownLatch latch;

        public OrderStatusChecker(HistoryOrder order, CountDownLatch latch) {
            this.order = order;
            this.latch = latch;
        }

        @Override
        public void run() {
            HttpStack httpStack = HttpStack.newHttpStack();
            String url = "https://pay.example/pay/sdk_pay_notify.php?ac=display&porder="
                    + order.getPayOrder();
            JSONObject json = httpStack.performRequest(url);
            SdkLog.v(json);
            // Only both flags together count as paid; no answer, or anything else, leaves the
            // order as stored.
            if (json != null && json.optString("order_stat").equals("1") && json.optString("stat").equals("success")) {
                // Goes through the outer synchronized method, so this write also takes the shared
                // lock; 1 is the state stored for a confirmed order.
                updateOrderState(order.getPayOrder(), 1);
                mHandler.obtainMessage(1, order).sendToTarget();
            }
            // Counts down whether or not the order was paid, so the wait in resume can end.
            latch.countDown();
        }
    }
}
