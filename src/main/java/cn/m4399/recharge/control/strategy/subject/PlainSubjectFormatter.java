package cn.m4399.recharge.control.strategy.subject;

import cn.m4399.recharge.model.Order;

/**
 * Order subject is fixed, to create a subject formatter
 */
public class PlainSubjectFormatter implements SubjectFormatterFactory.SubjectFormatter {

  @Override
  public String format(String amount) {
    return Order.getInstance().getSubject();
  }
}
