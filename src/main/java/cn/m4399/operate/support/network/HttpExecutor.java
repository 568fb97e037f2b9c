/*
 * Runs a built request synchronously over HttpURLConnection and packs the outcome into an
 * HttpResponse. Failing HTTP statuses and network exceptions become internal codes keyed in
 * HttpResponse.errorMessages. Otherwise the headers are copied and the whole body is buffered in
 * memory, unless the status carries no body. The stream and connection are released on every path
 * that opened a connection.
 */
package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpExecutor {

    // Returned codes are keys of HttpResponse.errorMessages; 0 means no error.
    private static int toErrorCode(int httpStatusCode) {
        // getResponseCode gives -1 when the reply is not valid HTTP. 401 and 403 are tested before
        // the general 4xx range so they get the auth code: 403 -> 181, 404 -> 182, 503 -> 186,
        // while 200 or 302 -> 0.
        if (httpStatusCode == -1) {
            return 183;
        } else if (httpStatusCode == 401 || httpStatusCode == 403) {
            return 181;
        } else if (httpStatusCode >= 400 && httpStatusCode <= 499) {
            return 182;
        } else if (httpStatusCode >= 500 && httpStatusCode <= 599) {
            return 186;
        }

        return 0;
    }

    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        // HEAD replies, 1xx, 204 No Content and 304 Not Modified carry no body by HTTP rules, so
        // no stream is opened for them.
        return requestMethod != HttpMethod.HEAD.code()
                && !(100 <= responseCode && responseCode < 200)
                && responseCode != 204 // No content
                && responseCode != 304;// Not modified
    }

    private InputStream openStream(HttpURLConnection connection) {
        InputStream stream;
        try {
            // getInputStream throws for error statuses, so the error stream is the fallback; it
            // may itself be null, which the caller turns into code 183.
            stream = connection.getInputStream();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            stream = connection.getErrorStream();
        }

        return stream;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public HttpResponse execute(RequestBuilder req) {
        req.logRequest();
        HttpURLConnection connection = null;
        try {
            connection = req.method.openConnection(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (connection == null) {
            // A failed open returns before the try, so the finally block never touches a null
            // connection.
            return new HttpResponse().setStatusCode(184);
        }

        HttpResponse htResp = new HttpResponse();
        InputStream stream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            int httpStatusCode = connection.getResponseCode();
            int errorCode = toErrorCode(httpStatusCode);
            if (errorCode != 0) {
                // Early returns here and at the null-stream check still run the finally block but
                // skip logResponse.
                return htResp.setStatusCode(errorCode).setHttpStatusCode(httpStatusCode);
            }

            Map<String, String> headers = new HashMap<>();
            // The status line appears under a null key and is skipped; for repeated header names
            // only the first value is kept.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    String value = header.getValue().get(0);
                    headers.put(header.getKey(), value);
                }
            }
            htResp.setHeaders(headers).setHttpStatusCode(httpStatusCode);

            // Avoid to open stream because of some HTTP status code.
            if (!hasResponseBody(req.method.code(), httpStatusCode)) {
                htResp.setStatusCode(0).setJsonResponse(true);
                htResp.logResponse();
                return htResp;
            }

            stream = openStream(connection);
            if (stream == null) {
                return htResp.setStatusCode(183);
            }

            byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks until read returns -1; the status code stays at its default 0
            // on this path.
            byte[] buf = new byte[16384];
            for (int read = stream.read(buf); read != -1; read = stream.read(buf)) {
                byteArrayOutputStream.write(buf, 0, read);
            }

            htResp.setBody(byteArrayOutputStream.toByteArray(),
                    connection.getContentLength()).setJsonResponse(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            htResp.setStatusCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            htResp.setStatusCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            htResp.setStatusCode(185);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                connection.disconnect();
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        htResp.logResponse();
        return htResp;
    }
}
