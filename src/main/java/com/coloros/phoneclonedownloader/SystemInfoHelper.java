/*
 * Reads device build, model, operator and locale details from system properties and the default
 * Locale, checks a file against an expected MD5, and finds a writable internal storage volume. The
 * helpers are static and independent, except for the storage lookup. getStorageDirectory calls
 * listVolumes, which uses reflection on StorageManager and its volume objects to build VolumeInfo
 * records, then caches the chosen path in sStoragePath. The MD5 check runs computeFileMd5, which
 * uses bytesToHex to produce lowercase hex for the comparison.
 */
package com.coloros.phoneclonedownloader;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SystemInfoHelper {

    private static final String mcsDirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + ".mcs";
    private static final String mcsMsgIniPath = mcsDirPath + File.separator + "mcs_msg.ini";

    public static String getOtaVersion() {
        return SystemProperties.get("ro.build.version.ota");
    }

    public static String getOtaBaseVersion() {
        String otaversion = SystemProperties.get("ro.build.version.ota");
        String baseVersion = "";
        if (otaversion != null) {
            // Keeps only the text before the first underscore, so "X_Y_Z" yields "X"; an empty
            // property yields an empty string.
            String[] versions = otaversion.split("_");
            if (versions != null && versions.length >= 1) {
                baseVersion = versions[0];
            }
        }
        return baseVersion;
    }

    public static String getProductName(){
        return SystemProperties.get("ro.product.name", "");
    }

    public static String getModel() {
        return SystemProperties.get("ro.product.model", "");
    }

    public static String getColorOsVersion() {
        // An empty or missing property falls back to "V1.0.0", which makes the result
        // "ColorOS1.0.0".
        String os = SystemProperties.get("ro.build.version.opporom");
        if (os == null || os.length() == 0)
            os = "V1.0.0";
        String lowerCase = os.toLowerCase(Locale.getDefault());
        String suffix = "";
        // The suffix is tested on the whole lower-cased string before any trimming, so it survives
        // even when it sits after the underscore that the substring cuts off.
        if (lowerCase.endsWith("alpha"))
            suffix = "alpha";
        else if (lowerCase.endsWith("beta"))
            suffix = "beta";
        // With no "V", indexOf returns -1 and left becomes 0, so the substring starts at the
        // beginning. For "V1.0.0", left is 1, right is 6, giving "1.0.0".
        int left = os.indexOf("V") + 1;
        if (-1 == left)
            left = 0;
        int right = os.indexOf("_");
        if (-1 == right)
            right = os.length();
        os = os.substring(left, right);

        String prefix = "ColorOS";
        os = os.replaceAll("\n", " ");
        // A trimmed value of exactly "3.0.0i" is reported as "3.0.0"; any other value passes
        // through unchanged.
        return prefix + ("3.0.0i".equals(os) ? "3.0.0" : os) + suffix;
    }

    public static String getAndroidVersion() {
        return "Android" + Build.VERSION.RELEASE;
    }

    public static String getDisplayId() {
        String displayId = SystemProperties.get("ro.build.display.id");
        return displayId == null ? "" : displayId;
    }

    public static String getOtaTestMode() {
        return SystemProperties.get("sys.ota.test", "0");
    }

    // return language and country
    public static String getLocaleTag() {
        // The country is appended only for "CN", so zh_CN gives "zh-CN" and en_US gives "en". An
        // empty language gives an empty tag even if a country is set.
        StringBuilder tag = new StringBuilder();
        Locale local = Locale.getDefault();
        String language = local.getLanguage();
        String country = local.getCountry();
        if (!TextUtils.isEmpty(language)) {
            tag.append(language);
            if ("CN".equals(country)) {
                tag.append("-").append(country);
            }
        }
        return tag.toString();
    }

    public static String getOperator() {
        String op = SystemProperties.get("ro.oppo.operator");
        if (TextUtils.isEmpty(op)) {
            // "AAAA" stands in when the operator property is unset or empty.
            op = "AAAA";
        }
        return op;
    }

    /**
     * Returns true only for a non-null file whose computed digest is non-empty and equals querymd5
     * exactly. The comparison is case-sensitive against lowercase hex, so an uppercase expected
     * value never matches.
     */
    public static boolean checkFileMd5(File file, String querymd5) {
        if (file != null) {
            String md5 = computeFileMd5(file);
            if (!TextUtils.isEmpty(md5) && md5.equals(querymd5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the file in 1024-byte chunks into the digest. A missing file leaves md null, so the
     * result is an empty string. The loop stops when read returns -1 at end of stream.
     */
    private static String computeFileMd5(File file) {
        FileInputStream fis = null;
        MessageDigest md = null;
        try {
            if (file != null && file.exists()) {
                fis = new FileInputStream(file);
                md = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[1024];
                int length = fis.read(buffer, 0, 1024);
                while (length > 0) {
                    md.update(buffer, 0, length);
                    length = fis.read(buffer, 0, 1024);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so that it is released whether hashing succeeds or
            // throws.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md != null ? bytesToHex(md.digest()) : "";
    }

    /**
     * Converts each byte to two lowercase hex digits, so a 16-byte MD5 digest becomes 32
     * characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuffer hexstr = new StringBuffer("");
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i];
                // Java bytes are signed, so negative values are shifted into 0..255. For example,
                // -1 becomes 255 and prints as "ff".
                if (value < 0)
                    value += 256;
                // Pads values below 16 so each byte takes two characters. For example, 10 becomes
                // "0a" rather than "a".
                if (value < 16)
                    hexstr.append("0");
                hexstr.append(Integer.toHexString(value));
            }
        }
        return hexstr.toString();
    }

    /**
     * Holds the path chosen by the first successful lookup; later calls return it without querying
     * storage again.
     */
    private static String sStoragePath;

    /**
     * Returns null when the storage service is unavailable or no mounted, writable, non-removable
     * volume is found. In those cases nothing is cached, so the next call retries.
     */
    public static File getStorageDirectory(Context context) {
        if (sStoragePath != null) {
            return new File(sStoragePath);
        }
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (manager == null) {
            return null;
        }
        final List<VolumeInfo> volumes = listVolumes(context);
        if (volumes == null) {
            return null;
        }
        String storagePath = null;
        // Each non-removable volume overwrites the previous one, so the last one in list order
        // wins.
        for (VolumeInfo vi : volumes) {
            if (!vi.isRemovable()) {
                storagePath = vi.path;
            }
        }
        if (storagePath != null) {
            sStoragePath = storagePath;
            return new File(storagePath);
        }
        return null;
    }

    /**
     * Get all mounted, writable volumes, including the internal volume.
     */
    private static List<VolumeInfo> listVolumes(Context context) {
        ArrayList<VolumeInfo> volumes = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // Use reflection to get the volume list
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object[] volumeList = (Object[]) getVolumeList.invoke(storageManager);
            if (volumeList != null) {
                for (int count = 0; count < volumeList.length; count++) {
                    // Use the getPath method on the object
                    Object volume = volumeList[count];
                    Method getPath = volume.getClass().getMethod("getPath");
                    String path = (String) getPath.invoke(volume);
                    VolumeInfo vi = new VolumeInfo(path);
                    File file = new File(vi.path);
                    // Only paths that exist, are directories and are writable are examined
                    // further.
                    if (file.exists() && file.isDirectory() && file.canWrite()) {
                        Method isRemovable = volume.getClass().getMethod("isRemovable");
                        Method isEmulated = volume.getClass().getMethod("isEmulated");
                        // If the state lookup fails, state stays null, so isMounted returns false
                        // and the volume is skipped.
                        try {
                            Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                            vi.state = (String) getVolumeState.invoke(storageManager, vi.path);
                            vi.emulated = (Boolean) isEmulated.invoke(volume);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // removable is read only for mounted volumes, and only those are returned.
                        if (vi.isMounted()) {
                            vi.removable = (Boolean) isRemovable.invoke(volume);
                            volumes.add(vi);
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        volumes.trimToSize();
        return volumes;
    }

    /**
     * Mutable record filled in by listVolumes. The path is set at construction; state, emulated
     * and removable are assigned afterwards.
     */
    private static class VolumeInfo {
        public String path;
        public String state;
        public boolean removable;
        public boolean emulated;

        public VolumeInfo(String path) {
            this.path = path;
        }

        public boolean isMounted() {
            // A null or any non-mounted state yields false.
            return Environment.MEDIA_MOUNTED.equals(state);
        }

        public boolean isRemovable() {
            return removable;
        }
    }
}
