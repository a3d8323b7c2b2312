/*
 * Queries the account balance and reduces the JSON reply to the available-amount string.
 */
package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class BalanceRequest extends BaseRequest<String> {

  public BalanceRequest(RequestParams params) {
    super("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=amount", params);
  }

  @Override
  public String parseResult(JSONObject response) {
    return parseBalance(response);
  }

  public String parseBalance(JSONObject response) {
    // "0.00" is returned both when the amount object is missing and when it lacks the
    // available-amount key.
    String balance = "0.00";
    JSONObject account = response.optJSONObject("amount");
    if (account != null) {
      balance = account.optString("u_avallable_amount", "0.00");
    }
    return balance;
  }

  @Override
  public void onRequestFinished(boolean result, int code) {
  }
}
