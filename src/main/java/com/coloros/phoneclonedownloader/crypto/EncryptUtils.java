/*
 * Wraps JSON payloads in an encrypted envelope: encryptParams serializes the object, encrypts it
 * with a key obtained from a fresh CryptoUtils token and stores the ciphertext followed by that
 * token under "params". decryptParams reverses this for the "resps" field, splitting the trailing
 * token off to recover the key before decrypting. Both return null for null input.
 */
package com.coloros.phoneclonedownloader.crypto;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptUtils {
    public static JSONObject decryptParams(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        // getString throws JSONException when "resps" is missing, so a response without it never
        // reaches decryption.
        String params = jsonObject.getString("resps");
        // the last 15 characters are the token the key is derived from
        String data = params.substring(0, params.length() - 15);
        // A value shorter than 15 characters makes substring throw
        // StringIndexOutOfBoundsException.
        String token = params.substring(params.length() - 15, params.length());
        String aesKey = CryptoUtils.getKey(token);
        String decryptInfo = CryptoUtils.decrypt(data, aesKey);
        Log.d("EncryptUtils","decryptParams: "+decryptInfo+" token: "+token);
        return new JSONObject(decryptInfo);
    }


    public static JSONObject encryptParams(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        String params = jsonObject.toString();
        String token = CryptoUtils.createToken();
        String aesKey = CryptoUtils.getKey(token);
        String encryptInfo = CryptoUtils.encrypt(params, aesKey);
        JSONObject result = new JSONObject();
        // The token goes after the ciphertext, the same layout decryptParams expects in its input.
        result.put("params", encryptInfo + token);
        Log.d("EncryptUtils","encryptParams: "+encryptInfo);
        return result;
    }
}
