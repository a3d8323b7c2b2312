/*
 * Holds a request's fixed URL and parameters. Subclasses turn the JSON reply into Type and define
 * a hook that takes the outcome and a code.
 */
package cn.m4399.recharge.control.request;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public abstract class BaseRequest<Type> {

  protected String url;
  protected RequestParams params;

  public BaseRequest(String url, RequestParams params) {
    this.url = url;
    this.params = params;
  }

  public String getUrl() {
    return url;
  }

  public RequestParams getParams() {
    return params;
  }

  public abstract Type parseResult(JSONObject response);

  public abstract void onRequestFinished(boolean result, int code);
}
