/*
 * Forward posts to the shared HttpClientHelper and log the outcome; any exception is caught and
 * logged, so callers get null rather than a thrown error.
 */
package com.coloros.phoneclonedownloader.network;

import android.util.Base64;
import android.util.Log;

import java.util.Map;

public class NetworkTask {
    public static String fetchString(String url, String jsonData) {
        String result = null;
        try {
            result = HttpClientHelper.getInstance().post(url, jsonData);
            Log.d("NetworkTask", "getInfoFromServer, responseContent = " + result);
        } catch (Exception e) {
            Log.e("NetworkTask", "getInfoFromServer, e = " + e);
        }
        return result;
    }

    public static byte[] fetchBytes(Map<String,String> headers, String url, byte[] body) {
        byte[] response = null;
        try {
            response = HttpClientHelper.getInstance().post(headers, url, body);
            // The binary response is logged as Base64 text so it stays readable.
            Log.d("NetworkTask", "getInfoFromServer, response = " + Base64.encodeToString(response, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("NetworkTask", "getInfoFromServer, error = " + e.getMessage());
        }
        return response;
    }
}
