/*
 * Pay notify request whose result is the JSON reply passed through unchanged. The first
 * constructor uses the fixed api address and the second accepts any URL.
 */
package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class PayNotifyRequest extends BaseRequest<JSONObject> {

  public PayNotifyRequest(RequestParams params) {
    super("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=api", params);
  }

  public PayNotifyRequest(String url, RequestParams params) {
    super(url, params);
  }

  @Override
  public JSONObject parseResult(JSONObject response) {
    return parseNotify(response);
  }

  public JSONObject parseNotify(JSONObject response) {
    return response;
  }

  @Override
  public void onRequestFinished(boolean result, int code) {
  }
}
