/*
 * Targets the same api address as the default PayNotifyRequest but keeps only the url field of the
 * reply.
 */
package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class PayUrlRequest extends BaseRequest<String> {

  public PayUrlRequest(RequestParams params) {
    super("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=api", params);
  }

  @Override
  public String parseResult(JSONObject response) {
    return parseUrl(response);
  }

  public String parseUrl(JSONObject response) {
    String url = null;
    // A null reply gives null; a reply without a url field gives an empty string from optString.
    if (null != response) {
      url = response.optString("url");
    }
    return url;
  }

  @Override
  public void onRequestFinished(boolean result, int code) {
  }
}
