/*
 * Sends each request as a POST through HttpURLConnection and wraps the reply in an Apache
 * HttpResponse that holds the status line and, when there is one, an entity that streams the body.
 * The parameters are passed in through the inherited mParams field, which getBody reads.
 */
package cn.m4399.recharge.utils.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * The HTTP stack based on HttpURLConnection, used from API level 9 on.
 */
public class HurlStack extends HttpStack {

    @Override
    public HttpResponse performRequest(String url, Map<String, String> headers,
            Map<String, String> params) throws IOException {
        // Must be assigned before getBody, which reads mParams.
        super.mParams = params;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting is limited to 5 seconds, while reading uses INQ_TIME_OUT from HttpStack.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(INQ_TIME_OUT);
        connection.setRequestMethod("POST");
        connection.setRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType());
        // headers must not be null; a caller header with the same name overrides the content type
        // set above.
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }

        // A null body means no output stream is opened.
        byte[] body = getBody();
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }

        // getResponseCode sends the request if that hasn't happened yet and blocks until the
        // status arrives.
        int code = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), code, connection.getResponseMessage()));
        // For status 400 and above the error stream is read; it can be null, and then the response
        // has no entity.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            // The stream is left open for whoever reads the entity; the content length is -1 when
            // the server sends none.
            entity.setContent(in);
            entity.setContentLength(connection.getContentLength());
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
        }
        return response;
    }
}
