/*
 * Checks card orders. The typed amount is never range-checked, and the order check compares the
 * card serial and password lengths against the CARD_RULES row for the pay type.
 */
package cn.m4399.recharge.control.strategy.checker;

import android.content.Context;

import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class CardChecker implements AmountChecker {

  // {pay type, serial length, password length}
  public static final int[][] CARD_RULES = {
      {72, 16, 16},
      {73, 17, 18},
      {74, 15, 19},
      {75, 19, 18},
      {222, 16, 16}
  };

  @Override
  public boolean checkAmount(Context host, String amountRange, String money) {
    // Every amount passes here; card checks happen only in checkOrderAmount.
    return true;
  }

  @Override
  public boolean checkOrderAmount(Context host, Order order, int payType) {
    if (null == order) {
      FtnnToast.showToast(host, FtnnRes.RStringStr("m4399_rec_error_order"), 2000);
      return false;
    }
    // The serial is read from getChannel and the password from getNotifyUrl; if either is empty
    // the check fails with a toast.
    String cardSerial = order.getChannel();
    String cardPassword = order.getNotifyUrl();
    if (StringUtils.isEmpty(cardSerial) || StringUtils.isEmpty(cardPassword)) {
      FtnnToast.showToast(host,
          FtnnRes.RStringStr("m4399_rec_empty_serial_passwd"),
          2000);
      return false;
    }

    PayChannel pt = PayTypeLoader.getPayType(payType);
    // An unknown pay type fails without a toast.
    if (pt == null) {
      return false;
    }

    String serialError = "";
    String passwordError = "";
    // For a pay type in the table, the serial length is checked first, then the password. For
    // example, payType 73 with a 17-character serial and a 16-character password fails on the
    // password, where 18 is expected. Pay types not in the table pass.
    for (int i = 0; i < CARD_RULES.length; i++) {
      if (CARD_RULES[i][0] == payType) {
        int serialLength = CARD_RULES[i][1];
        int passwordLength = CARD_RULES[i][2];
        if (serialLength != cardSerial.length()) {
          serialError = String.format(FtnnRes.RStringStr("m4399_rec_error_serial"),
              pt.info.name, serialLength, passwordLength);
          FtnnToast.showToast(host, serialError, 2000);
          return false;
        } else if (passwordLength != cardPassword.length()) {
          passwordError =
              String.format(FtnnRes.RStringStr("m4399_rec_error_psword"),
                  pt.info.name, serialLength,
                  passwordLength);
          FtnnToast.showToast(host, passwordError, 2000);
          return false;
        }
      }
    }
    return true;
  }
}
