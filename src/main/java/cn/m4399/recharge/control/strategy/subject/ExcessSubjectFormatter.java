package cn.m4399.recharge.control.strategy.subject;

import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Subject formatter that appends the amount paid beyond the order amount
 */
public class ExcessSubjectFormatter implements SubjectFormatterFactory.SubjectFormatter {

  @Override
  public String format(String amount) {
    // Text that does not parse becomes 0, so no excess is added.
    int numCharge = StringUtils.str2Int(amount, 0);
    int realCharge = StringUtils.str2Int(Order.getInstance().getMoney(), 0);
    PayCurrency currency = RechargeConfig.getInstance().getCurrency();
    String subject = Order.getInstance().getSubject();
    // More is paid than the order amount, show the excess in the subject
    if (realCharge < numCharge) {
      subject += "+"
          + ((numCharge - realCharge) * currency.getScale())
          + currency.getName();
    }
    return subject;
  }
}
