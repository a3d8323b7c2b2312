/*
 * Shared payment flow for every channel. startPay stores the order and callback, then either shows
 * the channel instruction dialog or runs the subclass's order check; a false return tells the
 * subclass to go on and submit. Subclasses set orderId, call saveOrder, and report through
 * onPayResult. onPayResult records a success, updates the stored order state, shows the result
 * page or finishes the activity, and posts the outcome to the global finish listener. showSmsTimer
 * routes a later result from the timer page back into onPayResult.
 */
package cn.m4399.recharge.control.payimpl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.common.BaseDialog;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppContext;
import cn.m4399.recharge.config.PayTypeLoader;
import cn.m4399.recharge.config.RechargeState;
import cn.m4399.recharge.order.OrderManager;
import cn.m4399.recharge.control.strategy.checker.AmountChecker;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.model.callback.PaymentListener;
import cn.m4399.recharge.service.smsm.RefundNumberStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Payment base class, which encapsulates the common payment process.
 */
public abstract class BasePayment {

  protected FragmentActivity activity;
  protected int payType;
  /**
   * Looked up once from PayTypeLoader by payType; its info supplies the amount range and the
   * instruction text.
   */
  protected PayChannel channel;
  protected Order order;
  /**
   * Set by subclasses from the server response; saveOrder, clearOrder, onPayResult and
   * showSmsTimer all key on it.
   */
  protected String orderId;

  /**
   * Must be assigned in the subclass constructor before validateAmount or validateOrder runs.
   */
  protected AmountChecker amountChecker;

  /**
   * The callback given to startPay; showResultPage and showSmsTimer need startPay to have run
   * first.
   */
  protected PayCallback pageHost;

  public BasePayment(FragmentActivity activity, int payType) {
    this.activity = activity;
    this.payType = payType;
    channel = PayTypeLoader.getPayType(payType);
  }

  /**
   * Checks the entered amount with the amount checker of the subclass.
   * 
   * @see AmountChecker#checkAmount(Context, String, String)
   * @param amount
   *          The amount of input
   * @return Returns true if the amount is legal, otherwise illegal
   */
  public boolean validateAmount(String amount) {
    return amountChecker.checkAmount(activity, channel.info.amountRange, amount);
  }

  protected boolean validateOrder() {
    return amountChecker.checkOrderAmount(activity, order, payType);
  }

  private void showMtDialog(String instruction) {
    String title =
        String.format(RStringStr("m4399_rec_mt_title"),
            RStringStr("m4399_rec_mt_channel"));
    ViewGroup instructionView =
        (ViewGroup) LayoutInflater.from(activity).inflate(
            FtnnRes.RLayout("m4399_rec_dialog_instruction"), null);
    TextView tv = instructionView.findViewById(RId("instruction"));
    if (tv != null) {
      // The instruction text is converted to half-width characters before display.
      tv.setText(StringUtils.toHalfWidth(instruction));
    }

    BaseDialog.Builder builder = new BaseDialog.Builder(activity);

    builder.setContentView(instructionView)
        .setTitle(title)
        .setNegativeButton(RStringStr("m4399_rec_call_cancel"),
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
    builder.build().show();
  }

  /**
   * Returns true when the flow ends here (instruction dialog shown, or order check failed).
   * Returns false when the subclass should submit the order.
   */
  public boolean startPay(Order order, PayCallback callback) {
    this.order = order.copy();
    pageHost = callback;
    // Channels that need instructions never reach the order check; the dialog offers only a cancel
    // button.
    if (channel.needsInstruction()) {
      showMtDialog(channel.info.instruction);
      return true;
    }
    if (!validateOrder()) {
      return true;
    }
    return false;
  }

  protected void saveOrder() {
    HistoryOrder historyOrder =
        order.createHistoryOrder(String.valueOf(payType), orderId);
    OrderManager.getInstance().addOrder(historyOrder);
  }

  protected void clearOrder() {
    OrderManager.getInstance().removeOrder(orderId);
  }

  protected RequestParams buildParams(String payType, Order order) {
    RequestParams params = new RequestParams();
    params.put("pay_type", payType);
    params.put("uid", order.getUserId());
    params.put("uname", order.getUserName());
    params.put("token", order.getToken());
    params.put("server", order.getServer());
    RechargeSettings settings = RechargeSettings.getSettings();
    params.put("game_union", settings.getGameUnion());
    params.put("game_name", settings.getGameName());
    params.put("mark", order.getMark());
    params.put("pay_money", order.getMoney());
    params.put("jelock", "1");
    // Spaces are stripped from the subject, so "Gold Pack" is sent as "GoldPack".
    params.put("subject", order.getSubject().replace(" ", ""));
    params.put("sdk_sign", order.encode(payType));
    params.put("phone", AppContext.getPhoneNumber());
    params.put("device", AppContext.getInstance().getDeviceInfo());

    return params;
  }

  public void showError(String extra) {
    String error = RStringStr("m4399_rec_result_order_error");
    if (!StringUtils.isEmpty(extra)) {
      // Extra text is appended in full-width parentheses, e.g. the order error text followed by
      // "（timeout）".
      error += "（" + extra + "）";
    }
    FtnnToast.showToast(activity, error, 2000);
  }

  public void onPayResult(PayResult payResult) {
    RechargeState.setDebugEnabled(true);

    recordPayment(payResult);
    int code = payResult.getCode();
    // 9000 sets the stored order to state 1 and 9001 or 9002 leave it unchanged. Every other code,
    // 6001 included, sets state 2.
    switch (code) {

      case 9000:
        OrderManager.getInstance().updateOrderState(orderId, 1);
        break;
      case 9001:
      case 9002:
        break;

      default:
        // Pay fail
        OrderManager.getInstance().updateOrderState(orderId, 2);
        break;
    }

    // Code 6001 finishes the activity instead of showing the result page; onPayEnd and the
    // listener run in both cases.
    if (code == 6001) {
      activity.finish();
    } else {
      showResultPage(payResult);
    }
    onPayEnd();

    // Notify the pay result listener
    notifyListener(payResult);
  }

  private void notifyListener(final PayResult payResult) {
    // Posting to the main looper runs the finish listener on the UI thread, whatever thread
    // reported the result.
    new Handler(Looper.getMainLooper()).post(new Runnable() {

      @Override
      public void run() {
        RechargeCenter.sOnPayFinishedListener
            .onPayFinished(
                payResult.isSuccessful(),
                payResult.getCode(),
                payResult.getMsg());
      }
    });
  }

  private void showResultPage(PayResult payResult) {
    Bundle args = new Bundle();
    args.putParcelable("pay_result", payResult);
    PayResultFragment resultPage = new PayResultFragment();
    resultPage.setArguments(args);
    pageHost.showResultPage(resultPage, payType);
  }

  public void recordPayment(PayResult result) {
    // Only successful results are recorded. The result id becomes the recharge type, the count
    // goes up, and the order's user id is saved to RefundNumberStore.
    if (result.isSuccessful()) {
      RechargeState.setType(result.getId());
      RechargeState.incrementTimes();
      new RefundNumberStore(AppContext.getContext()).record(order
          .getUserId());
    }
  }

  public void showSmsTimer() {
    Bundle extra = new Bundle();
    // The timer page gets the order id under "porder"; its listener feeds the final result back
    // into onPayResult.
    extra.putString("porder", orderId);
    SmsTimerFragment timerPage = new SmsTimerFragment();
    timerPage.setArguments(extra);
    timerPage
        .setPaymentListener(new PaymentListener() {

          @Override
          public void onFinished(PayResult payResult) {
            onPayResult(payResult);
          }
        });

    pageHost.showTimerPage(timerPage, payType);
  }

  /**
   * Hook called at the end of {@link #onPayResult(PayResult)}.
   */
  public void onPayEnd() {
  }

  public String getResultMessage(int errorCode) {
    return PayResult.messageOf(errorCode);
  }

  /**
   * Resource lookups delegate to FtnnRes; RId resolves a name of type "id".
   */
  public static int R(String name, String type) {
    return FtnnRes.R(name, type);
  }

  public static String RStringStr(String name) {
    return FtnnRes.RStringStr(name);
  }

  public static int RId(String name) {
    return R(name, "id");
  }

  /**
   * Creates the payment object for a pay type; AlipayPaymentFactory is one implementation.
   */
  public interface PaymentFactory {
    public BasePayment create(FragmentActivity activity, int payType);
  }
}
