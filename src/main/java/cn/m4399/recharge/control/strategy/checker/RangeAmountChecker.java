/*
 * Range-based checks: the typed amount and the order's money must fall inside a "least-greatest"
 * range string, and a rejection shows a toast.
 */
package cn.m4399.recharge.control.strategy.checker;

import android.content.Context;

import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class RangeAmountChecker implements AmountChecker {

  @Override
  public boolean checkAmount(Context host, String amountRange, String money) {
    // A leading zero rejects the input, so "0" and "05" both fail before parsing.
    if (money.charAt(0) == '0') {
      FtnnToast.showToast(host, FtnnRes.RStringStr("m4399_rec_amount_illegal"),
          1000);
      return false;
    }
    String[] amountString = amountRange.split("-");
    long leastAmount;
    long greatestAmount;
    long editAmount;

    // For the range "10-5000", least is 10 and greatest is 5000, so "20" passes and "6000" fails.
    // A part that cannot be parsed becomes 0.
    leastAmount = StringUtils.str2Long(amountString[0], 0);
    greatestAmount = StringUtils.str2Long(amountString[1], 0);
    editAmount = StringUtils.str2Long(money, 0);

    if (editAmount < leastAmount || editAmount > greatestAmount) {
      FtnnToast.showToast(host,
          String.format(FtnnRes.RStringStr("m4399_rec_amount_exceed"), amountRange),
          1000);
      return false;
    }

    return true;
  }

  @Override
  public boolean checkOrderAmount(Context host, Order order, int payType) {
    PayChannel pt = PayTypeLoader.getPayType(payType);
    if (pt == null) {
      return false;
    }

    // Money that cannot be parsed becomes 0 and then fails the <= 0 test. An unknown pay type
    // fails without a toast.
    long editAmount = StringUtils.str2Long(order.getMoney(), 0);
    String[] amountString = pt.info.amountRange.split("-");
    long leastAmount = StringUtils.str2Long(amountString[0], 0);
    long greatestAmount = StringUtils.str2Long(amountString[1], 0);
    String exceedFormat = FtnnRes.RStringStr("m4399_rec_amount_exceed");
    String errorMessage = String.format(exceedFormat, pt.info.amountRange);
    if (editAmount <= 0 || editAmount < leastAmount || editAmount > greatestAmount) {
      FtnnToast.showToast(host, errorMessage, 1000);
      return false;
    }
    return true;
  }
}
