/*
 * Posts an order request built by a BaseRequest and turns the JSON reply into a Callback result,
 * with an optional captcha round trip in between. requestOrder sends the request; its handler
 * shows and dismisses a progress dialog unless the mode has FLAG_NO_PROGRESS, then passes the body
 * to handleResponse or reports a network failure. A "request_unusual" status opens a CaptchaDialog
 * unless FLAG_NO_CAPTCHA is set. The image fetch and the code check share one
 * PersistentCookieStore, and a passed check sends the order again from the start. The mode,
 * progress message and dialogs are instance state that persists across these calls.
 */
package cn.m4399.recharge.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.m4399.recharge.control.request.BaseRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.CaptchaDialog;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import org.apache.http.Header;
import org.json.JSONObject;

public class PayOrderRequest<Type> {
    /**
     * Bit flags tested by isNoProgress and isNoCaptcha; combine them with OR, e.g.
     * FLAG_NO_PROGRESS | FLAG_NO_CAPTCHA = 6 turns off both the progress dialog and the captcha.
     */
    public static int FLAG_NO_PROGRESS = 0x2;
    public static int FLAG_NO_CAPTCHA = 0x4;
    /**
     * Passed to the callback only for a "success" status; failures carry code 3002, 3009 or 4002
     * instead, and CODE_ERROR is not used in this class.
     */
    public static int CODE_SUCCESS = 0;
    public static int CODE_ERROR = 1;
    private BaseRequest<Type> requestBuilder;
    private Context mContext;
    /**
     * Shared by refreshCaptcha and checkCaptcha, so the check request carries the cookies stored
     * when the image was fetched.
     */
    private PersistentCookieStore cookieStore;
    private CaptchaDialog captchaDialog;
    private FtnnProgressDialog progressDialog;
    private Callback<Type> callback;
    private String progressMessage;
    /**
     * Bit set of FLAG_ values. It stays 0 until requestWithMode sets it, so both the progress
     * dialog and the captcha are on by default.
     */
    private int mode;

    public PayOrderRequest(Context context, BaseRequest<Type> builder, Callback<Type> callback) {
        mContext = context;
        requestBuilder = builder;
        this.callback = callback;
        cookieStore = new PersistentCookieStore(mContext);
    }

    /**
     * Keeps whatever mode an earlier requestWithMode call set rather than resetting it.
     */
    public void requestWithMessage(String msg) {
        progressMessage = msg;
        requestOrder();
    }

    public void requestWithMode(int mode, String msg) {
        progressMessage = msg;
        this.mode = mode;
        requestOrder();
    }

    /**
     * Each call creates a fresh client that is not given the shared cookie store. The same builder
     * URL and params are sent again when a captcha passes.
     */
    public void requestOrder() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        SdkLog.v("requestImpl params: { %s; %s }",
                requestBuilder.getUrl(), requestBuilder.getParams().toString());
        httpClient.post(requestBuilder.getUrl(), requestBuilder.getParams(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // The field is overwritten on every start, and onFinish dismisses whichever dialog
                // it holds at that time.
                if (!isNoProgress(mode)) {
                    progressDialog = FtnnProgressDialog.show(mContext, progressMessage);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (!isNoProgress(mode) && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SdkLog.v("requestImp, onSuccess: [ statusCode="
                        + statusCode + ", response=" + response + "]");
                // A successful HTTP reply with a null JSON body gets the same code 3002 as a
                // network failure, but with an empty message.
                if (response != null) {
                    handleResponse(response);
                } else {
                    notifyResult(false, 3002, "");
                }
            }

            // Both failure overloads are overridden because the handler picks one depending on
            // whether the error body parsed as JSON. Both report code 3002 with the no-network
            // text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SdkLog.v("requestImp, onFailure: [ statusCode="
                        + statusCode + ", errorResponse=" + errorResponse + "]");
                notifyResult(false, 3002,
                        getResString("m4399_rec_result_no_network"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SdkLog.v("requestImp, onFailure: [ statusCode="
                        + statusCode + ", responseString=" + responseString + "]");
                notifyResult(false, 3002,
                        getResString("m4399_rec_result_no_network"));
            }
        });
    }

    /**
     * Maps the "stat" field to a result. "success" yields CODE_SUCCESS with data from parseResult.
     * "error", a missing status and any unknown status give 3009, and "mark_repeat" gives 4002.
     * "request_unusual" gives 3009 only when FLAG_NO_CAPTCHA is set; otherwise it opens the
     * captcha and reports nothing yet.
     */
    private void handleResponse(JSONObject json) {
        String status = json.optString("stat");
        if ("success".equals(status)) {
            // The success path calls the callback directly, so the builder's onRequestFinished is
            // not invoked for it.
            callback.onResult(true, CODE_SUCCESS, null,
                    requestBuilder.parseResult(json));
        } else {
            // Joins both possible message fields; a missing field adds nothing, e.g. msg "busy"
            // with no error_msg gives "busy".
            String errorMsg = json.optString("msg", "") +
                    json.optString("error_msg", "");
            SdkLog.d("onRequestSuccess, but order error: " + errorMsg);
            if ("error".equals(status)) {
                notifyResult(false, 3009, errorMsg);
            } else if ("request_unusual".equals(status)) {
                if (isNoCaptcha(mode)) {
                    notifyResult(false, 3009, errorMsg);
                } else {
                    showCaptcha();
                }
            } else if ("mark_repeat".equals(status)) {
                notifyResult(false, 4002, errorMsg);
            } else {
                notifyResult(false, 3009, errorMsg);
            }
        }
    }

    /**
     * Every failure report goes through here. The builder learns the outcome first, then the
     * caller receives the code and message with null data.
     */
    private void notifyResult(boolean status, int code, String message) {
        requestBuilder.onRequestFinished(status, code);
        callback.onResult(status, code, message, null);
    }

    /*
     * Captcha
     */

    private void showCaptcha() {
        // The dialog is created once and reused on later unusual replies; its listeners are set
        // again on each call.
        if (captchaDialog == null) {
            captchaDialog = new CaptchaDialog(mContext);
        }

        captchaDialog.setOnRefreshListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaDialog.clearCaptcha();
                refreshCaptcha();
            }
        });

        captchaDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCaptcha(captchaDialog.getInputCode());
            }
        });
        // The dialog appears before any image arrives; refreshCaptcha fills it in asynchronously.
        captchaDialog.show();

        refreshCaptcha();
    }

    private void refreshCaptcha() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setCookieStore(cookieStore);
        String[] imageTypes = {"image/png", "image/jpeg"};
        // Only the listed content types are accepted; a reply of another type ends in onFailure
        // and shows the refresh toast.
        httpClient.post("http://m.pay.example/pay/sdk_pay_notify.php?ac=captcha", new BinaryHttpResponseHandler(imageTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                Bitmap captcha = null;
                // decodeByteArray returns null for bytes it cannot decode, so the dialog may
                // receive a null image.
                if (binaryData != null) {
                    captcha = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                }

                if (captchaDialog != null) {
                    captchaDialog.setCaptchaImage(captcha);
                    // Hides the wrong-code tip that onCaptchaWrong may have shown for the previous
                    // image.
                    captchaDialog.setTipVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable) {
                showToast(getResString("m4399_rec_id_refresh_no_network"));
            }
        });
    }

    private void checkCaptcha(String idCode) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // The typed code is added to the order's own params, so the check sends the order fields
        // plus "captcha".
        RequestParams params = requestBuilder.getParams();
        params.put("captcha", idCode);
        SdkLog.v("checkIdCode params: " + params);
        httpClient.setCookieStore(cookieStore);
        httpClient.post("http://m.pay.example/pay/sdk_pay_notify.php?ac=checkcap", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SdkLog.v("checkIdCode, onSuccess: [ statusCode="
                        + statusCode + ", errorResponse=" + response + "]");

                if (response != null) {
                    // Only an exact "success" stat passes; any other or missing stat shows the tip
                    // so the user can retry. A null body is treated like a network failure.
                    if (response.optString("stat").equals("success")) {
                        onCaptchaPassed();
                    } else {
                        onCaptchaWrong();
                    }
                } else {
                    showToast(getResString("m4399_rec_id_fail_no_network"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                showToast(getResString("m4399_rec_id_fail_no_network"));
                SdkLog.v("checkIdCode, onFailure: [ statusCode="
                        + statusCode + ", errorResponse=" + errorResponse + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                showToast(getResString("m4399_rec_id_fail_no_network"));
                SdkLog.v("checkIdCode, onFailure: [ statusCode="
                        + statusCode + ", responseString=" + responseString + "]");
            }
        });
    }

    /**
     * Dismisses the dialog and restarts the whole order flow; another "request_unusual" reply
     * would open the captcha again.
     */
    private void onCaptchaPassed() {
        captchaDialog.dismiss();
        requestOrder();
    }

    private void onCaptchaWrong() {
        captchaDialog.setTipVisibility(View.VISIBLE);
    }

    private void showToast(String msg) {
        FtnnToast.showToast(mContext, msg, 2000);
    }

    /*
     * Helper methods
     */

    private boolean isNoProgress(int mode) {
        // True only when the bit is set, e.g. mode 6 & 2 == 2 gives true, and mode 4 & 2 == 0
        // gives false.
        if ((mode & FLAG_NO_PROGRESS) == FLAG_NO_PROGRESS) {
            return true;
        }
        return false;
    }

    private boolean isNoCaptcha(int mode) {
        if ((mode & FLAG_NO_CAPTCHA) == FLAG_NO_CAPTCHA) {
            return true;
        }
        return false;
    }

    private String getResString(String code) {
        return FtnnRes.RStringStr(code);
    }

    /**
     * Gets status and code, a message on failure (null on success), and parsed data only on
     * success. Captcha image or check failures only show a toast and never reach it.
     */
    public interface Callback<Type> {
        void onResult(boolean status, int code, String message, Type data);
    }
}
