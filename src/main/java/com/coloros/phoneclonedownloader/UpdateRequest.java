/*
 * Asks a remote update service where to download a package and turns the reply into a
 * DownloadInfo. getDownloadInfo first probes system properties to set the static device flags. It
 * then sends an encrypted JSON body and decrypts the JSON reply. getSpareDownloadInfo instead
 * posts an encoded RequestMessage plus a parameter map to a second endpoint and decodes a binary
 * reply. The process-wide flags decide whether device fields come from SystemInfoHelper or from
 * one of two fixed older profiles, and getSpareDownloadInfo does not probe them itself, so it
 * sends the initial values unless getDownloadInfo or markOldColorOs ran first.
 */
package com.coloros.phoneclonedownloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.coloros.phoneclonedownloader.crypto.EncryptUtils;
import com.coloros.phoneclonedownloader.network.NetworkTask;
import com.coloros.phoneclonedownloader.response.RequestMessage;
import com.coloros.phoneclonedownloader.response.ResultItem;
import com.coloros.phoneclonedownloader.response.RsuResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRequest {

    private static final String END_POINT_NEW = "https://update-service.example/post/Query_Update";
    private static final String END_POINT_OLD = "https://backup-upgrade.example/upgrade";

    /**
     * Until checkColorOsVersion runs, these flags describe a device with a recent ROM version, so
     * the device getters return live SystemInfoHelper values.
     */
    private static boolean isColorOsV3 = true;
    private static boolean isNewColorOs = true;
    private static boolean isRomUnknown = false;
    private static boolean isOtaTestMode = false;
    private static boolean isOnePlus = false;

    /**
     * Result fields filled from either endpoint's reply. Any field that is not set keeps its Java
     * default of 0 or null.
     */
    public static class DownloadInfo {

        public int appVersionCode;
        public String appVersion;
        public long appSize;
        public String downloadUrl;
        public String md5;

        @Override
        public String toString() {
            return "DownloadInfo{" +
                    "mAppVersionCode=" + appVersionCode +
                    ", mAppVersion='" + appVersion + '\'' +
                    ", mAppSize=" + appSize +
                    ", mDownloadUrl='" + downloadUrl + '\'' +
                    ", mMD5='" + md5 + '\'' +
                    '}';
        }
    }

    public static DownloadInfo getDownloadInfo(Context context) {
        // A failure while probing is logged, and the request continues with whatever flag values
        // were already set.
        try {
            checkColorOsVersion();
            checkOnePlusDevice(context);
        } catch (Exception e) {
            Log.d("UpdateRequest", "check version error :" + e);
        }
        String paramJson = buildRequestJson(context);
        Log.d("UpdateRequest", "getDownloadInfo ,request body:" + (paramJson != null ? Base64.encodeToString(paramJson.getBytes(), Base64.DEFAULT) : ""));
        String response = NetworkTask.fetchString(END_POINT_NEW, paramJson);
        Log.d("UpdateRequest", "getDownloadInfo:" + response);
        DownloadInfo downloadInfo = null;
        // A null or empty reply returns null. If the decrypted JSON lacks any of the five fields,
        // JSONException also returns null rather than a half-filled object.
        if (!TextUtils.isEmpty(response)) {
            downloadInfo = new DownloadInfo();
            try {
                JSONObject jsonResponse = new JSONObject(response);
                jsonResponse = EncryptUtils.decryptParams(jsonResponse);
                downloadInfo.appVersionCode = jsonResponse.getInt("newVerCode");
                downloadInfo.appVersion = jsonResponse.getString("newVerName");
                downloadInfo.appSize = jsonResponse.getLong("size");
                downloadInfo.downloadUrl = jsonResponse.getString("url");
                downloadInfo.md5 = jsonResponse.getString("md5");
                Log.d("UpdateRequest", "getDownloadInfo , response:" + Base64.encodeToString(downloadInfo.toString().getBytes(), Base64.DEFAULT));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return downloadInfo;
    }

    public static DownloadInfo getSpareDownloadInfo(Context context, String packageName) {
        Log.d("UpdateRequest", "getSpareDownloadInfo , packageName:" + packageName);
        // Both the parameter map and the encoded body read the static flags, which this method
        // does not refresh.
        byte[] response = NetworkTask.fetchBytes(buildParamMap(context), END_POINT_OLD, buildRequestBody(packageName));
        DownloadInfo downloadInfo = null;
        // A null or empty reply returns null. A reply that cannot be decoded, or that holds no
        // items, also returns null.
        if (response != null && response.length > 0) {
            downloadInfo = new DownloadInfo();
            RsuResponse rsuResponse = null;
            try {
                rsuResponse = RsuResponse.ADAPTER.decode(response);
            } catch (Exception e) {
                Log.e("UpdateRequest", "getSpareDownloadInfo, Exception =" + e.getMessage());
            }
            if (rsuResponse == null) {
                Log.e("UpdateRequest", "getSpareDownloadInfo , response is null!");
                return null;
            }
            List<ResultItem> resultList = rsuResponse.items;
            if (resultList == null || resultList.size() == 0) {
                Log.e("UpdateRequest", "getSpareDownloadInfo , result list is empty");
                return null;
            }
            Log.d("UpdateRequest", "resultList:" + Base64.encodeToString(resultList.toString().getBytes(), Base64.DEFAULT));
            try {
                // Only the first item is used. A non-numeric version code is logged and leaves
                // appVersionCode at 0, while the other fields are still copied.
                downloadInfo.appVersionCode = Integer.parseInt(resultList.get(0).versionCode);
            } catch (NumberFormatException e) {
                Log.e("UpdateRequest", "getSpareDownloadInfo, NumberFormatException");
            }
            downloadInfo.appVersion = resultList.get(0).versionName;
            downloadInfo.appSize = resultList.get(0).size.intValue();
            downloadInfo.downloadUrl = resultList.get(0).url;
            downloadInfo.md5 = resultList.get(0).md5;
        }
        Log.d("UpdateRequest", "getSpareDownloadInfo ,response downloadInfo:" + (downloadInfo != null ? Base64.encodeToString(downloadInfo.toString().getBytes(), Base64.DEFAULT) : ""));
        return downloadInfo;
    }

    /**
     * Device fields here follow the same three-tier choice as the JSON body, so for a given flag
     * state both endpoints describe the device the same way.
     */
    private static Map<String, String> buildParamMap(Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dv", getProductName());
        params.put("ov", getAndroidVersion());
        params.put("cosv", getColorOsVersion());
        params.put("imei", getImei(context));
        params.put("cvn", "1");
        return params;
    }

    private static byte[] buildRequestBody(String packageName) {
        RequestMessage.RequestBuilder builder = new RequestMessage.RequestBuilder();
        builder.packageName = packageName;
        builder.clientVersion = "1";
        builder.model = getModel();
        // The extra hash is added only when no ROM version property was found and
        // checkOnePlusDevice did not flag the device.
        if (isRomUnknownFlag() && !isOnePlusFlag()) {
            builder.apkHash = "oppothirddomestic";
            Log.d("UpdateRequest", "getBody add apk hash:" + builder.apkHash);
        }
        RequestMessage requestMessage = builder.build();
        return RequestMessage.ADAPTER.encode(requestMessage);
    }

    /**
     * Builds the plain JSON request, logs it, then replaces it with the object returned by
     * EncryptUtils.encryptParams. If a put or the encryption throws, the exception is printed and
     * the object held at that point is serialized, so the caller always gets a string.
     */
    private static String buildRequestJson(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 2);
            jsonObject.put("imei", getImei(context));
            jsonObject.put("otaVersion", getOtaVersion());
            jsonObject.put("productName", getProductName());
            jsonObject.put("colorOSVersion", getColorOsVersion());
            jsonObject.put("androidVersion", getAndroidVersion());
            jsonObject.put("romVersion", SystemInfoHelper.getDisplayId());
            jsonObject.put("verCode", "500");
            jsonObject.put("pkgName", "com.coloros.backuprestore");
            jsonObject.put("mode", SystemInfoHelper.getOtaTestMode());
            jsonObject.put("type", "0");
            jsonObject.put("language", SystemInfoHelper.getLocaleTag());
            // The current epoch milliseconds, so each body differs even for the same device.
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("registrationId", "UNKNOWN");
            jsonObject.put("operator", SystemInfoHelper.getOperator());


            Log.d("UpdateRequest", "getParam, body =" + Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT));
            jsonObject = EncryptUtils.encryptParams(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * True only when a ROM version was found and it compares below V3.0. An unknown ROM does not
     * count as old.
     */
    public static boolean isOldColorOs() {
        return !UpdateRequest.isRomUnknown && !isColorOsV3;
    }

    public static boolean isNewColorOsVersion() {
        return isNewColorOs;
    }

    public static boolean isRomUnknownFlag() {
        return isRomUnknown;
    }

    public static boolean isOnePlusFlag() {
        return isOnePlus;
    }

    private static String getImei(Context context) {
        return "000000000000000";
    }

    /**
     * When the new-version flag is cleared, a fixed version string built from the reported product
     * name is sent instead of the device's own OTA version.
     */
    private static String getOtaVersion() {
        if (!isNewColorOs) {
            return getProductName() + "_11.A.26_0260_201708080100";
        } else {
            return SystemInfoHelper.getOtaVersion();
        }
    }

    /**
     * Uses three tiers, shared with getProductName, getColorOsVersion and getAndroidVersion. Below
     * V3.0, or an unknown ROM, gives the first fixed profile. From V3.0 up to but not including
     * V3.1 gives the second. V3.1 or later gives the live SystemInfoHelper value.
     */
    private static String getModel() {
        if (!isColorOsV3) {
            return "R7";
        } else if (isColorOsV3 && !isNewColorOs) {
            return "R7sPlus";
        } else {
            return SystemInfoHelper.getModel();
        }
    }

    private static String getProductName() {
        if (!isColorOsV3) {
            return "R7";
        } else if (isColorOsV3 && !isNewColorOs) {
            return "R7sPlus";
        } else {
            return SystemInfoHelper.getProductName();
        }
    }

    private static String getColorOsVersion() {
        if (!isColorOsV3) {
            return "ColorOS2.1";
        } else if (isColorOsV3 && !isNewColorOs) {
            return "ColorOS3.0.0";
        } else {
            return SystemInfoHelper.getColorOsVersion();
        }
    }

    private static String getAndroidVersion() {
        if (!isColorOsV3) {
            return "Android4.4.4";
        } else if (isColorOsV3 && !isNewColorOs) {
            return "Android6.0.1";
        }
        return SystemInfoHelper.getAndroidVersion();
    }

    /**
     * Reads the ROM version from the first property and falls back to the second when it is empty.
     * With no value, the flags mark an unknown, pre-V3.0 ROM; otherwise isColorOsV3 and
     * isNewColorOs come from comparing against V3.0 and V3.1. For example, V3.0.1 gives true and
     * false, so the second fixed profile is used.
     */
    private static void checkColorOsVersion() {
        String versionV3 = "V3.0";
        String versionV3_1 = "V3.1";
        String colorosVersion = SystemProperties.get("ro.build.version.opporom");
        if (TextUtils.isEmpty(colorosVersion)) {
            colorosVersion = SystemProperties.get("ro.build.version.oplusrom");
        }

        if (TextUtils.isEmpty(colorosVersion)) {
            isRomUnknown = true;
            isColorOsV3 = false;
            isNewColorOs = false;
        } else {
            isRomUnknown = false;
            isColorOsV3 = compareOsVersion(colorosVersion, versionV3) >= 0;
            isNewColorOs = compareOsVersion(colorosVersion, versionV3_1) >= 0;
        }

        if (SystemInfoHelper.getOtaTestMode().equals("1")) {
            isOtaTestMode = true;
        }
        Log.d("UpdateRequest", "checkColorOSVersion: colorosVersion=" + colorosVersion);
    }

    /**
     * Flags the device when the OTA property contains either marker string or the package manager
     * reports the feature. Once set, isOnePlus stays true for the life of the process.
     */
    private static void checkOnePlusDevice(Context context) {
        boolean isOnePlusModel = false;
        String otaVersion = SystemProperties.get("persist.sys.version.ota");
        Log.d("UpdateRequest", "checkOnePlusOldPhone: romBuild=" + otaVersion);
        if (!TextUtils.isEmpty(otaVersion)
                && (otaVersion.contains("OnePlus")
                || otaVersion.contains("P7819"))) {
            isOnePlusModel = true;
        }
        if (isOnePlusModel || hasOnePlusFeature(context)) {
            isOnePlus = true;
        }
    }

    /**
     * 判断设备是否为一加 ROM
     */
    private static boolean hasOnePlusFeature(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            return pm.hasSystemFeature("com.oneplus.software.oos");
        }
        return false;
    }

    /**
     * Strips letters, splits on dots and compares the parts numerically from the left, returning
     * the first non-zero difference. If all shared parts match, the difference in part counts
     * decides. Example: V3.1.0 against V3.0 gives parts 3,1,0 and 3,0; the first pair differs by 0
     * and the second by 1, so 1 is returned.
     */
    private static int compareOsVersion(String version1, String version2) {
        Log.d("UpdateRequest", "compareOSVersion: version1=" + version1 + ", version2=" + version2);
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            // An empty input on either side counts as equal.
            return 0;
        }
        version1 = version1.replaceAll("[a-zA-Z]", "");
        version2 = version2.replaceAll("[a-zA-Z]", "");
        String[] version1_item = version1.split("\\.");
        String[] version2_item = version2.split("\\.");
        int versionMinLength = Math.min(version1_item.length, version2_item.length);
        int i = 0;
        for (; ; ) {
            // V3 against V3.0 reaches here with 1 - 2 = -1, so a bare major version ranks below
            // its .0 form.
            if (i >= versionMinLength) {
                i = version1_item.length - version2_item.length;
                Log.d("UpdateRequest", "compareOSVersion: result_2=" + i);
                return i;
            }
            try {
                int result_i = Integer.parseInt(version1_item[i]) - Integer.parseInt(version2_item[i]);
                if (result_i != 0) {
                    Log.d("UpdateRequest", "compareOSVersion: result_1=" + result_i);
                    return result_i;
                }
            } catch (NumberFormatException err) {
                Log.e("UpdateRequest", "compareOSVersion, exception=" + err.getMessage());
                // A non-numeric part stops the loop and the versions count as equal, which
                // checkColorOsVersion reads as having reached the threshold.
                break;
            }
            i += 1;
        }
        return 0;
    }

    /**
     * Makes later requests report an older profile. The next getDownloadInfo call recomputes
     * isNewColorOs from the system property and overrides this.
     */
    public static void markOldColorOs() {
        isNewColorOs = false;
    }

}
