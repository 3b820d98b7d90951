/*
 * Performs blocking POST requests over HttpURLConnection through one shared instance:
 * requestString sends JSON text and returns the body as a string, while requestBytes sends raw
 * bytes with caller headers as protobuf and returns the body as an array. Both use 30-second
 * connect and read timeouts and answer null for a malformed URL, a status other than 200 or any
 * exception. Calls block the calling thread until the whole response has been read.
 */
package com.coloros.phoneclonedownloader.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientHelper {
    private static final HttpClientHelper instance;

    static{
        // Created eagerly; the class holds no per-request state, so one instance serves all
        // callers.
        instance = new HttpClientHelper();
    }

    public static HttpClientHelper getInstance(){
        return instance;
    }

    /**
     * A null or empty requestJson sends the POST without a body.
     */
    public String post(String url, String requestJson){
        return requestString("POST", url, requestJson);
    }

    /**
     * headers must not be null: the loop over it throws, and the catch turns that into a null
     * result.
     */
    public byte[] post(Map<String, String> headers, String url, byte[] body) {
        return requestBytes(headers, "POST", url, body);
    }


    private byte[] requestBytes(Map<String, String> headers, String method, String url, byte[] body) {
        byte[] buffer = null;
        URL httpUrl;
        HttpURLConnection connection = null;

        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.w("HttpClientHelper", "convertStringToURL, error Url = "  +
                    url + ", e = " + e.getMessage());
            return null;
        }
        Log.i("HttpClientHelper", "execute, method = " + method + ", Url = " + url);
        try {
            connection = (HttpURLConnection) httpUrl.openConnection();
            for (String key : headers.keySet()) {
                Log.d("HttpClientHelper", "execute, key = " + key + ", headers.get(key) = " + headers.get(key));
                connection.setRequestProperty(key, headers.get(key));
            }
            // Set after the caller's headers, so it replaces any Content-Type given in the map.
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            // A null body sends the request with no payload.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
            }
            if (connection != null) {
                connection.connect();
                Log.d("HttpClientHelper", "local server : http code =" + connection.getResponseCode());
                // Any status other than 200 leaves buffer null, which is returned as null.
                if (connection.getResponseCode() == 200) {
                    // getContentLength gives -1 when the server sends no length, which readStream
                    // handles by reading to the end.
                    buffer = readStream(connection.getInputStream(), connection.getContentLength());
                }
            }
            if (buffer != null) {
                if (buffer.length > 0) {
                    return buffer;
                }
            } else {
                // A null buffer here means the status was not 200 or readStream saw a length of 0.
                return buffer;
            }
        } catch (Exception e) {
            Log.w("HttpClientHelper", "execute connection httpUrl error. e = " + e.getMessage());
            // buffer is only assigned after a complete read, so this path returns null.
            return buffer;
        } finally {
            if (connection != null) {
                // Runs on every path, including the returns inside the try block.
                connection.disconnect();
            }
        }
        // an empty response body is reported as no response
        return null;
    }

    /**
     * The buffer size is the length capped at 2048, with 2048 for unknown lengths: length 500
     * gives a 500-byte buffer, 10000 or -1 a 2048-byte one. The loop stops when read returns -1 or
     * 0, so the result may differ from the declared length. A length of 0 returns null without
     * reading.
     */
    private static byte[] readStream(InputStream is, int length) throws IOException {
        byte[] result = null;
        // a chunked answer or one without a content-length header gives -1: read it to its end
        if (length != 0) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // 创建字节输出流对象
            byte[] buffer = new byte[(length >= 2048 || length < 0 ? 2048 : length)];
            // 创建字节数组
            int len = 0; // 定义读取的长度
            while ((len = is.read(buffer, 0, buffer.length)) > 0) { // 循环读取
                outStream.write(buffer, 0, len); // 写入到ByteArrayOutputStream
            }
            result = outStream.toByteArray(); // 将ByteArrayOutputStream中的数据全部转换到字节数组中
        }
        return result;
    }

    private String requestString(String method, String url, String requestJson){
        URL httpUrl;
        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.w("HttpClientHelper", "convertStringToURL, error httpUrl = "  +
                    url + ", e = " + e.getMessage());
            return null;
        }
        Log.i("HttpClientHelper", "execute, method = " + method + ", httpUrl = " + url);
        HttpURLConnection connection = null;
        InputStream in = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;
        try {
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);

            // A null or empty requestJson writes no body.
            if (!TextUtils.isEmpty(requestJson)) {
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // The body is sent as UTF-8 bytes, and the stream is closed before the response is
                // requested.
                wr.write(requestJson.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
            }

            // getResponseCode sends the request and waits for the status; the second call on the
            // next line reuses the cached code.
            Log.i("HttpClientHelper", "sau server : http code =" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                StringBuilder sbutf = new StringBuilder();
                in = connection.getInputStream();
                inputreader = new InputStreamReader(in);
                buffreader = new BufferedReader(inputreader);
                String line = "";
                // readLine drops line terminators, so a multi-line body comes back joined without
                // newlines.
                while ((line = buffreader.readLine()) != null) {
                    sbutf.append(line);
                }
                // The finally block still runs after this return, closing the readers and
                // disconnecting.
                return sbutf.toString();
            }
        } catch (Exception e) {
            Log.w("HttpClientHelper", "execute, connection httpUrl error. e = " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (inputreader != null) {
                    inputreader.close();
                }
                if (buffreader != null) {
                    buffreader.close();
                }
            } catch (IOException e) {
                Log.e("HttpClientHelper", "execute, IOException");
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached for a status other than 200 or after an exception was logged.
        return null;
    }
}
