package com.coloros.phoneclonedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.coloros.phoneclonedownloader.crypto.CryptoUtils;
import com.coloros.phoneclonedownloader.crypto.EncryptUtils;
import com.coloros.phoneclonedownloader.network.FileDownloader;
import com.coloros.phoneclonedownloader.network.HttpClientHelper;
import com.coloros.phoneclonedownloader.network.ProgressResponseBody;
import com.coloros.phoneclonedownloader.response.RequestMessage;
import com.coloros.phoneclonedownloader.response.ResultItem;
import com.coloros.phoneclonedownloader.response.ResultStatus;
import com.coloros.phoneclonedownloader.response.RsuResponse;
import com.squareup.wire.ProtoAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ByteString;
import standin.Device;
import standin.DownloadServiceStandIn;
import standin.UpdateServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        UpdateServiceStandIn.received.clear();
        UpdateServiceStandIn.withheld.clear();
        DownloadServiceStandIn.holdAt(null);
        ReflectionHelpers.setStaticField(SystemInfoHelper.class, "sStoragePath", null); // a new volume each test
    }

    @Test
    public void theRomVersionPicksTheIdentityThatTheQueriesCarry() throws Exception {
        ShadowSystemProperties.override("ro.product.name", "device-product");
        ShadowSystemProperties.override("ro.product.model", "device-model");
        ShadowSystemProperties.override("ro.build.display.id", "display-7");
        ShadowSystemProperties.override("sys.ota.test", "1");
        // Each row holds the opporom property, then the expected productName, colorOSVersion and
        // androidVersion of the JSON query, then the apkHash of the protobuf request. Only the
        // empty-property tier carries a hash, and only V3.1 expects the device's own product name.
        String[][] tiers = {
                {"", "R7", "ColorOS2.1", "Android4.4.4", "oppothirddomestic"},
                {"V2.1", "R7", "ColorOS2.1", "Android4.4.4", null},
                {"V3.0.5", "R7sPlus", "ColorOS3.0.0", "Android6.0.1", null},
                {"V3.1", "device-product", "ColorOS3.1", "Android15", null},
        };
        for (String[] tier : tiers) {
            ShadowSystemProperties.override("ro.build.version.opporom", tier[0]);
            // Cleared per row because the checks below read positions 0 and 1, which must be this
            // row's two queries.
            UpdateServiceStandIn.received.clear();
            assertEquals("2.0.0", UpdateRequest.getDownloadInfo(context).appVersion);
            assertEquals(524288, UpdateRequest.getSpareDownloadInfo(context, "com.coloros.backuprestore").appSize);
            JSONObject query = (JSONObject) UpdateServiceStandIn.received.get(0);
            RequestMessage request = (RequestMessage) UpdateServiceStandIn.received.get(1);
            assertEquals(tier[0], tier[1], query.getString("productName"));
            assertEquals(tier[0], tier[2], query.getString("colorOSVersion"));
            assertEquals(tier[0], tier[3], query.getString("androidVersion"));
            // The model is ro.product.model only on the device-product tier; older tiers expect
            // the fixed model of their row, for example R7sPlus for V3.0.5.
            assertEquals(tier[0], tier[1].equals("device-product") ? "device-model" : tier[1], request.model);
            assertEquals(tier[0], tier[4], request.apkHash);
            assertEquals("display-7", query.getString("romVersion"));
            assertEquals("1", query.getString("mode"));
            assertEquals(Locale.getDefault().getLanguage(), query.getString("language"));
        }
    }

    @Test
    public void theColorOsVersionIsCutAfterTheVAndBeforeTheUnderscore() {
        // V5.2_20200101 loses the V and everything from the underscore, giving ColorOS5.2, and an
        // empty property falls back to ColorOS1.0.0; a beta or ALPHA marker ends the result in
        // lowercase beta or alpha.
        String[][] cases = {{"V3.0.0i_beta", "ColorOS3.0.0beta"}, {"V5.2_20200101", "ColorOS5.2"},
                {"V2.1ALPHA", "ColorOS2.1ALPHAalpha"}, {"", "ColorOS1.0.0"}};
        for (String[] c : cases) {
            ShadowSystemProperties.override("ro.build.version.opporom", c[0]);
            assertEquals(c[1], SystemInfoHelper.getColorOsVersion());
        }
    }

    @Test
    public void theLocaleTagKeepsTheCountryOnlyForChina() {
        // The default locale is JVM-wide, so restoring it in finally keeps the language checked by
        // the query test from depending on test order.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            assertEquals("zh-CN", SystemInfoHelper.getLocaleTag());
            Locale.setDefault(Locale.US);
            assertEquals("en", SystemInfoHelper.getLocaleTag());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void theMd5MatchesOnlyItsLowercaseDigestOfAnExistingFile() throws Exception {
        File file = new File(context.getCacheDir(), "abc");
        Files.write(file.toPath(), "abc".getBytes());
        // The expected value is the lowercase hex MD5 of the three bytes abc; the uppercase form
        // of the same digest must fail, so the comparison is case-sensitive.
        assertTrue(SystemInfoHelper.checkFileMd5(file, "900150983cd24fb0d6963f7d28e17f72"));
        assertFalse(SystemInfoHelper.checkFileMd5(file, "900150983CD24FB0D6963F7D28E17F72"));
        // The path lies under a regular file and so cannot exist; the check must answer false
        // rather than throw.
        assertFalse(SystemInfoHelper.checkFileMd5(new File(file, "missing"), ""));
    }

    @Test
    public void encryptedParamsCarryAFreshTokenAndDecryptBack() throws Exception {
        JSONObject query = new JSONObject().put("pkgName", "com.coloros.backuprestore").put("version", 2);
        // The last 15 characters of params are the token that keys the cipher; two encryptions of
        // one query must end differently, so a token is made per call.
        String params = EncryptUtils.encryptParams(query).getString("params");
        String again = EncryptUtils.encryptParams(query).getString("params");
        assertNotEquals(params.substring(params.length() - 15), again.substring(again.length() - 15));
        assertEquals(15, CryptoUtils.createToken().length());
        JSONObject back = EncryptUtils.decryptParams(new JSONObject().put("resps", params));
        assertEquals(query.toString(), back.toString());
    }

    @Test
    public void eachWireMessageDecodesWhatItEncodesAndKeepsUnknownFields() throws Exception {
        ResultItem item = new ResultItem("200", "2.0.0", 524288L, "https://x/y.apk", "abc", ByteString.EMPTY);
        ResultStatus status = new ResultStatus(0, "ok", ByteString.EMPTY);
        RequestMessage request = new RequestMessage("pkg", "1", "R7", "hash", ByteString.EMPTY);
        RsuResponse response = new RsuResponse(status, Collections.singletonList(item), ByteString.EMPTY);
        byte[] unknown = {(byte) 0x78, 0x05}; // tag 15, varint 5
        assertRoundTrip(ResultItem.ADAPTER, ResultItem.ADAPTER.encode(item), unknown);
        assertRoundTrip(ResultStatus.ADAPTER, ResultStatus.ADAPTER.encode(status), unknown);
        assertRoundTrip(RequestMessage.ADAPTER, RequestMessage.ADAPTER.encode(request), unknown);
        assertRoundTrip(RsuResponse.ADAPTER, RsuResponse.ADAPTER.encode(response), unknown);
        RsuResponse decoded = RsuResponse.ADAPTER.decode(RsuResponse.ADAPTER.encode(response));
        assertEquals(Long.valueOf(524288), decoded.items.get(0).size);
        assertEquals("ok", decoded.resultStatus.resultDesc);
        assertEquals("hash", RequestMessage.ADAPTER.decode(RequestMessage.ADAPTER.encode(request)).apkHash);
    }

    /**
     * Appends the unknown field to the known encoding and re-encodes the decoded message; byte
     * equality holds only if decoding keeps the field and encoding writes it back after the known
     * ones.
     */
    private static <M> void assertRoundTrip(ProtoAdapter<M> adapter, byte[] known, byte[] unknown) throws Exception {
        byte[] withUnknown = new Buffer().write(known).write(unknown).readByteArray();
        assertArrayEquals(withUnknown, adapter.encode(adapter.decode(withUnknown)));
    }

    @Test
    public void theDownloadObserverTurnsEachStatusIntoItsMessage() throws Exception {
        List<Message> messages = new ArrayList<>();
        // The Looper recycles a message after dispatch, so the callback stores a copy; add returns
        // true, which marks the message handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        int[] statuses = {DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_SUCCESSFUL,
                DownloadManager.STATUS_FAILED, DownloadManager.STATUS_PAUSED};
        int[] whats = {10, 3, 2, 12};
        String url = "https://update-service.example/files/com.coloros.backuprestore.apk";
        long id = 0;
        for (int i = 0; i < statuses.length; i++) {
            // Each download stops at its round's status instead of fetching, so each round sees
            // exactly one status.
            DownloadServiceStandIn.holdAt(statuses[i]);
            id = manager.enqueue(new DownloadManager.Request(Uri.parse(url))
                    .setDestinationUri(Uri.fromFile(new File(context.getCacheDir(), "d.apk"))));
            DownloadObserver observer = new DownloadObserver(handler, context, id);
            context.getContentResolver().registerContentObserver(MainActivity.myDownloadsUri, true, observer);
            while (status(manager, id) == DownloadManager.STATUS_PENDING) {
                Thread.sleep(10);
            }
            messages.clear();
            // onChange is called directly rather than waiting for the notification, and idling the
            // main looper delivers what it sent to the handler.
            observer.onChange(false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(whats[i], messages.get(0).what);
            // After SUCCESSFUL or FAILED the observer unregisters itself; after RUNNING or PAUSED
            // it stays registered, so rounds 0 and 3 expect it still present.
            boolean terminal = i == 1 || i == 2;
            assertEquals(!terminal, shadowOf(context.getContentResolver()).getContentObservers(MainActivity.myDownloadsUri).contains(observer));
            context.getContentResolver().unregisterContentObserver(observer);
        }
        // messages holds only the last round's message, the PAUSED one, which carries the
        // download's URL.
        assertEquals(url, messages.get(0).obj);
        // After the PAUSED message the download no longer exists in the manager, so handling that
        // status removed it.
        try (Cursor paused = manager.query(new DownloadManager.Query().setFilterById(id))) {
            assertEquals(0, paused.getCount());
        }
    }

    private static int status(DownloadManager manager, long id) {
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        }
    }

    @Test
    public void theHttpClientGivesNullForANon200OrEmptyAnswer() throws Exception {
        HttpClientHelper http = HttpClientHelper.getInstance();
        assertNull(http.post(Collections.emptyMap(), "https://update-service.example/none", new byte[] {1}));
        assertNull(http.post("https://update-service.example/none", "{}"));
        // A withheld package gets a 200 with no body; the client must still give null, and
        // getDownloadInfo passes that on as null.
        UpdateServiceStandIn.withheld.add("com.coloros.backuprestore");
        String query = EncryptUtils.encryptParams(new JSONObject().put("pkgName", "com.coloros.backuprestore")).toString();
        assertNull(http.post(Collections.emptyMap(), "https://update-service.example/post/Query_Update", query.getBytes()));
        assertNull(UpdateRequest.getDownloadInfo(context));
    }

    @Test
    public void theProgressBodyReportsThePercentageRead() throws Exception {
        List<Integer> progress = new ArrayList<>();
        ResponseBody body = ResponseBody.create(MediaType.get("application/octet-stream"), new byte[20000]);
        ProgressResponseBody wrapped = new ProgressResponseBody(body, new FileDownloader.DownloadListener() {
            public void onProgress(int percent) { progress.add(percent); }
            public void onComplete() { }
            public void onError(Exception e) { }
        });
        assertEquals(20000, wrapped.source().readByteArray().length);
        assertEquals(body.contentType(), wrapped.contentType());
        // The last report must be 100 and the first strictly between 0 and 100, so the 20000 bytes
        // must be read and reported in more than one step.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertTrue(progress.get(0) > 0 && progress.get(0) < 100);
    }
}
