/*
 * Sends every request as a form-encoded POST through one Android HttpClient. performRequest first
 * stores the params in the base class's mParams field and then builds the HttpPost, whose body
 * comes from the base getBody reading that field, so the store must come before the build. Caller
 * headers are applied on top of the Content-Type, then a 5000 ms connect timeout and the shared
 * 8000 ms socket timeout are set before execution.
 */
package cn.m4399.recharge.utils.common.network;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The HTTP stack based on HttpClient, used on devices below API level 9.
 */
public class HttpClientStack extends HttpStack {
    /**
     * Created once in the constructor and reused for every request this stack performs.
     */
    protected final HttpClient mClient;

    private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> additionalHeaders) {
        for (String key : additionalHeaders.keySet()) {
            httpRequest.setHeader(key, additionalHeaders.get(key));
        }
    }

    public HttpClientStack() {
        this.mClient = AndroidHttpClient.newInstance("volley/0");
    }

    @Override
    public HttpResponse performRequest(String url, Map<String, String> headers,
            Map<String, String> params) throws IOException {

        super.mParams = params;
        HttpUriRequest httpRequest = createHttpRequest(url, headers);
        // setHeader replaces a header of the same name, so a caller-supplied Content-Type
        // overrides the one added in createHttpRequest.
        addHeaders(httpRequest, headers);
        HttpParams httpParams = httpRequest.getParams();
        int timeoutSocket = INQ_TIME_OUT;
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

        return mClient.execute(httpRequest);
    }

    private HttpUriRequest createHttpRequest(String url, Map<String, String> headers) {
        HttpPost httpRequest = new HttpPost(url);
        httpRequest.addHeader(HEADER_CONTENT_TYPE, getBodyContentType());
        // With null or empty params no entity is set, and the POST goes out with an empty body.
        setEntityIfNonEmptyBody(httpRequest);
        return httpRequest;
    }

    private void setEntityIfNonEmptyBody(HttpEntityEnclosingRequestBase httpRequest) {
        byte[] body = getBody();
        if (body != null) {
            httpRequest.setEntity(new ByteArrayEntity(body));
        }
    }
}
