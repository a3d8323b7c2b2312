/*
 * Declares the callbacks for an order check: onStart when it begins, onOrderUpdated for each
 * updated order, and onFinished with a count.
 */
package cn.m4399.recharge.order;

import cn.m4399.recharge.model.HistoryOrder;

public interface OrderCallback {
    void onStart();
    void onOrderUpdated(HistoryOrder order);
    void onFinished(int completedOrders);

    /**
     * Every method does nothing, so a subclass overrides only the ones it needs.
     */
    static class OrderCallbackAdapter implements OrderCallback {
        @Override
        public void onStart() {}

        @Override
        public void onOrderUpdated(HistoryOrder order) {}

        @Override
        public void onFinished(int completedOrders) {}
    }
}
