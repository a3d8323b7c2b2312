/*
 * Holds the request logic shared by concrete HTTP stacks and picks one by platform version. The
 * JSON-returning performRequest calls the abstract variant with an empty header map, then parses a
 * 200 response body into a JSONObject. Subclasses call getBody and getBodyContentType, which turn
 * the params held in mParams into a UTF-8 form-urlencoded POST body.
 */
package cn.m4399.recharge.utils.common.network;

import android.os.Build;

import cn.m4399.recharge.utils.common.SdkLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP stack abstraction.
 */
public abstract class HttpStack {
    /**
     * Params of the request in progress; subclasses set it in performRequest before calling
     * getBody, which reads it.
     */
    protected Map<String, String> mParams;

    /**
     * Socket read timeout in milliseconds, applied by subclasses.
     */
    protected static final int INQ_TIME_OUT = 8000;
    protected static final String HEADER_CONTENT_TYPE = "Content-Type";
    protected static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    /**
     * To be implemented by HttpStack implementations to perform the actual request over HTTP or HTTPS.
     *
     * @param url the URL to fetch the request at.
     * @return an HttpResponse object containing the response headers and body.
     * @throws java.io.IOException          if an I/O exception occurred during the HTTP request.
     */
    public abstract HttpResponse performRequest(String url, Map<String, String> headers,
            Map<String, String> params) throws IOException;

    /**
     * Sends no params, so the request body is empty.
     */
    public JSONObject performRequest(String url)
    {
        return performRequest(url, null);
    }
    
    /**
     * Returns null when the response is null, the status is not 200, or an I/O, parse or JSON
     * error occurs; errors are only printed, never rethrown.
     */
    public JSONObject performRequest(String url, Map<String, String> params) {
        JSONObject json = null;
        try {
            HttpResponse response = performRequest(url, new HashMap<String, String>(), params);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {// 等于200
                    HttpEntity entity = response.getEntity();
                    // UTF-8 unless the response names its own charset.
                    String body = EntityUtils.toString(entity, DEFAULT_PARAMS_ENCODING);
                    json = new JSONObject(body);
                } else {
                    SdkLog.i("Http request error with statusCode: " + statusCode);
                    // Releases the unread body, so the connection can be reused.
                    EntityUtils.consume(response.getEntity());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    protected byte[] getBody() {
        Map<String, String> params = getParams();
        // Null and empty maps both yield a null body, which subclasses treat as no entity.
        if ((params != null) && (params.size() > 0)) {
            return encodeParameters(params, getParamsEncoding());
        }
        return null;
    }

    private Map<String, String> getParams() {
        return mParams;
    }

    private String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }

    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            // Pairs follow the map's iteration order, and a trailing ampersand stays in the
            // output; for example {a="x y"} becomes "a=x+y&".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // Wrapped as unchecked; UTF-8 is a charset that every Java platform must support.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    public static HttpStack newHttpStack() {
        // GINGERBREAD is API level 9; older devices get the HttpClient-based stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new HurlStack();
        }
        return new HttpClientStack();
    }
}
