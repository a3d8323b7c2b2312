/*
 * Validates amounts for a channel: a typed amount against a range string, and a whole order.
 */
package cn.m4399.recharge.control.strategy.checker;

import android.content.Context;

import cn.m4399.recharge.model.Order;

public interface AmountChecker {
  boolean checkAmount(Context host, String amountRange, String money);
  boolean checkOrderAmount(Context host, Order order, int payType);
}
