/*
 * Picks the subject formatter from the current Order singleton and the settings.
 */
package cn.m4399.recharge.control.strategy.subject;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.utils.common.StringUtils;

public class SubjectFormatterFactory {

  public static SubjectFormatter createFormatter() {
    SubjectFormatter formatter;
    // An order with a subject gets the excess formatter when excess payment is enabled, otherwise
    // the plain one. An order without a subject gets AmountOnlyFormatter.
    if (hasSubject()) {
      if (RechargeSettings.getSettings().isSupportExcess()) {
        formatter = new ExcessSubjectFormatter();
      } else {
        formatter = new PlainSubjectFormatter();
      }
    } else {
      formatter = new AmountOnlyFormatter();
    }

    return formatter;
  }

  private static boolean hasSubject() {
    return !StringUtils.isEmpty(Order.getInstance().getSubject());
  }

  public interface SubjectFormatter {
    public String format(String amount);
  }
}
