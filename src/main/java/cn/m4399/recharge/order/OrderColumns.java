/*
 * Names the order table by appending the configured game union value to a fixed prefix, computed
 * once when the class loads.
 */
package cn.m4399.recharge.order;

import android.provider.BaseColumns;

import cn.m4399.recharge.RechargeSettings;

public final class OrderColumns implements BaseColumns {
    public static final String TABLE_NAME = "porder_" + RechargeSettings.getSettings().getGameUnion();
}
