/*
 * Covers the token, key and cipher steps. createToken draws 15 characters from 62 letters and
 * digits, and getKey hashes a token into a Base64 key. encrypt and decrypt run AES through apply
 * and convert to and from single-line Base64. decrypt needs the same key string that encrypt used.
 */
package com.coloros.phoneclonedownloader.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The update service's message scheme: a fresh 15-character token travels after the cipher text,
 * the AES key is the MD5 of that token, and the cipher text is carried as Base64 text.
 */
public class CryptoUtils {
    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String createToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            token.append(TOKEN_CHARS.charAt(RANDOM.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }

    public static String getKey(String token) {
        try {
            // MD5 always yields 16 bytes, so every key from getKey is a 128-bit AES key.
            byte[] key = MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String data, String key) {
        byte[] result = apply(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), key);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String data, String key) {
        // A wrong key or corrupted text can fail the padding check, which surfaces as
        // IllegalStateException.
        return new String(apply(Cipher.DECRYPT_MODE, Base64.decode(data, Base64.NO_WRAP), key),
                StandardCharsets.UTF_8);
    }

    private static byte[] apply(int mode, byte[] input, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key string must decode to 16, 24 or 32 bytes; getKey's keys always decode to 16.
            cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
