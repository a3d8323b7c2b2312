/*
 * Runs the Alipay channel: once the base checks pass, it requests an order from the server, saves
 * the returned order id, and calls the Alipay PayTask on a worker thread. The raw result string
 * comes back through mHandler, where parseResult turns it into a PayResult. A cancel code clears
 * the saved order and reports CANCELED. Any other status hands over to the SMS timer page, whose
 * listener reports the final outcome.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.PayOrderRequest;
import cn.m4399.recharge.control.request.PayNotifyRequest;
import cn.m4399.recharge.control.strategy.checker.RangeAmountChecker;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callback.PayCallback;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AlipayPayment extends BasePayment {
  /**
   * Maps a result code to a string resource name; parseResult consults it only when the result
   * carries no memo text.
   */
  static SparseArray<String> RESULT_MESSAGES = new SparseArray<String>();

  /**
   * Bound to the looper of the thread that constructs this payment; PayTaskRunnable posts the raw
   * result to it as what=1.
   */
  private Handler mHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case 1: {
          handlePayResult((String) msg.obj);
          break;
        }
      }

      return false;
    }

    private synchronized void handlePayResult(String result) {
      PayResult payResult = parseResult(result);
      if (payResult.getCode() == 6001) {
        clearOrder();
        onPayResult(PayResult.CANCELED);
      } else {
        showSmsTimer();
      }
    }
  });

  public AlipayPayment(FragmentActivity context, int payType) {
    super(context, payType);
    amountChecker = new RangeAmountChecker();
  }

  @Override
  protected RequestParams buildParams(String payType, Order order) {
    RequestParams params = super.buildParams(payType, order);
    String gameName = RechargeSettings.getSettings().getGameName();
    params.put("body", gameName);

    return params;
  }

  @Override
  public boolean startPay(Order order, PayCallback callback) {
    // super.startPay returns true when it has already ended the flow with the instruction dialog
    // or a failed order check, so the request is sent only on false.
    if (!super.startPay(order, callback)) {
      RequestParams params = buildParams(String.valueOf(payType), this.order);
      new PayOrderRequest<JSONObject>(activity, new PayNotifyRequest(params),
          new PayOrderRequest.Callback<JSONObject>() {

            @Override
            public void onResult(boolean result, int code, String msg, JSONObject response) {
              if (result) {
                // orderId must be set before saveOrder, because the history entry is stored under
                // it.
                orderId = response.optString("order");
                saveOrder();
                AlipayPayment.this.startAlipay(response);
              } else if (code == 4002) {
                onPayResult(PayResult.REPEAT_MARK);
              } else {
                showError(msg);
              }
            }
          }).requestWithMessage(RStringStr("m4399_rec_on_processing"));
    }
    return true;
  }

  protected void startAlipay(JSONObject response) {
    String payString = buildPayString(response);
    Runnable payRunnable = new PayTaskRunnable(payString);
    // PayTask.pay returns only when the Alipay flow ends, so it runs off the calling thread.
    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }

  private String buildPayString(JSONObject response) {
    String params = response.optString("params");
    String sign = response.optString("sign");
    try {
      // Only the sign is URL-encoded; for example "ab+/=" becomes "ab%2B%2F%3D". If encoding
      // throws, the raw sign is kept.
      sign = URLEncoder.encode(sign, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    StringBuilder payString = new StringBuilder(params);
    payString.append("&sign=\"").append(sign).append("\"")
        .append("&sign_type=\"RSA\"");

    return payString.toString();
  }

  private PayResult parseResult(String result) {
    SdkLog.v(result);
    String statusPat = "resultStatus=\\{";
    String memoPat = "\\};memo=\\{";

    // The status sits between the resultStatus={ pattern and the next }; text that str2Int cannot
    // parse becomes 7020.
    String status = StringUtils.extractSubstring(result, statusPat, "\\}");
    int statusCode = StringUtils.str2Int(status, 7020);
    String msg = StringUtils.extractSubstring(result, memoPat, "\\}");
    // An empty memo falls back to the mapped message, or to the failed-pay resource for unmapped
    // codes such as 7020.
    if (StringUtils.isEmpty(msg)) {
      msg = RStringStr(RESULT_MESSAGES.get(statusCode,
          "m4399_rec_result_failed_pay_online"));
    }

    // The remap follows the message lookup, so 8000 keeps its own message but is reported as 9001.
    statusCode = statusCode == 8000 ? 9001 : statusCode;

    return new PayResult(payType, statusCode, msg, orderId, null);
  }

  static {
    RESULT_MESSAGES.put(9000, "m4399_rec_result_success");
    RESULT_MESSAGES.put(8000, "m4399_rec_result_inquriying_result");
    RESULT_MESSAGES.put(4000, "m4399_rec_result_system_abnormal");
    RESULT_MESSAGES.put(4001, "m4399_rec_result_error_data");
    RESULT_MESSAGES.put(6001, "m4399_rec_result_user_canclled");
  }

  public static class AlipayPaymentFactory implements PaymentFactory {

    @Override
    public BasePayment create(FragmentActivity activity, int payType) {
      return new AlipayPayment(activity, payType);
    }

  }

  private class PayTaskRunnable implements Runnable {

    private String orderInfo;

    public PayTaskRunnable(String orderInfo) {
      this.orderInfo = orderInfo;
    }

    @Override
    public void run() {
      // Build the PayTask object
      PayTask alipay = new PayTask(activity);
      SdkLog.v("Alipay SDK Version: " + alipay.getVersion());
      String result = alipay.pay(orderInfo, true);
      Message msg = mHandler.obtainMessage(1, result);
      msg.sendToTarget();
    }
  }
}
