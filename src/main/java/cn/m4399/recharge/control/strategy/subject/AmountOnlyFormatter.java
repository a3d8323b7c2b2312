/*
 * Supplies the subject when the order has none: the amount scaled into the configured currency.
 */
package cn.m4399.recharge.control.strategy.subject;

import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.StringUtils;

public class AmountOnlyFormatter implements SubjectFormatterFactory.SubjectFormatter {

  /**
   * Builds the subject from the amount and the currency name
   */
  @Override
  public String format(String amount) {
    int numCharge = StringUtils.str2Int(amount, 0);
    PayCurrency currency = RechargeConfig.getInstance().getCurrency();
    // The product of amount and scale is followed directly by the currency name; an amount that
    // cannot be parsed counts as 0.
    return (numCharge * currency.getScale()) + currency.getName();
  }
}
