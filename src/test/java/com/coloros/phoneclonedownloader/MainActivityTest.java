/*
 * Robolectric tests that drive MainActivity through its screens: permission answers, the update
 * check, the download and its content check, installing and starting the companion package, the
 * back button and ColorLoadingView drawing. setUp resets the static state held by Device,
 * UpdateServiceStandIn, DownloadServiceStandIn and the storage path, so no test sees another's
 * leftovers. Waiting is done by runUntil, which steps the main looper and also polls in real time.
 * Assertions mostly read on-screen text through text, which returns null for a hidden view.
 */
package com.coloros.phoneclonedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.coloros.phoneclonedownloader.response.RequestMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.DownloadServiceStandIn;
import standin.UpdateServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app checks for this package and sends this start action; installCompanion and
     * resolveStartAction register the same values.
     */
    private static final String COMPANION = "com.coloros.backuprestore";
    private static final String START_ACTION = "com.coloros.intent.action.phone_clone.start_new_phone";
    private MainActivity activity;
    private File download;

    @Before
    public void setUp() throws Exception {
        // The expected APK path under the prepared storage root; later tests check its length and
        // whether it still exists.
        download = new File(Device.prepare(), "Download/PhoneClone.apk");
        UpdateServiceStandIn.received.clear();
        UpdateServiceStandIn.withheld.clear();
        UpdateServiceStandIn.chunked = false;
        DownloadServiceStandIn.holdAt(null);
        ReflectionHelpers.setStaticField(SystemInfoHelper.class, "sStoragePath", null); // a new volume each test
    }

    @Test
    public void permissionsDeniedFinishOrNameTheDeniedOnes() {
        // Three cases in one run. With a rationale, a denial just finishes. Without one, a dialog
        // names the denied groups and links to permission settings, and returning from settings
        // asks again. Without GRANT_RUNTIME_PERMISSIONS in the manifest, the settings button is
        // hidden.
        launch();
        rationale(true);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
        // A denied start never reaches the update check.
        assertTrue(UpdateServiceStandIn.received.isEmpty());

        rationale(false);
        launch();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answerPermissions(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Phone, Storage"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.MANAGE_APP_PERMISSIONS", settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // A new request object shows that the permissions were asked for again after settings
        // returned.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        answerPermissions(PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        revoke("android.permission.GRANT_RUNTIME_PERMISSIONS");
        launch();
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
    }

    @Test
    public void onWifiTheGrantedCheckDownloadsAndHandsTheFileToTheInstaller() {
        launch();
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        runUntil(() -> "Downloading…".equals(text(R.id.progress_text)));
        assertEquals("Version: 2.0.0", text(R.id.app_version));
        // 524 kB is the 524288-byte file counted in thousands of bytes.
        assertEquals("Size: 524 kB", text(R.id.app_size));
        assertTrue(activity.findViewById(R.id.progress_bar).isShown());
        runUntil(() -> text(R.id.progress) != null);
        assertTrue(text(R.id.progress).matches("\\d+%"));
        Intent install = runUntilStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer is given a content URI from the app's file provider, not a file URI.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.coloros.phoneclonedownloader.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(activity.isFinishing());
        // The first recorded request is the JSON query, and it names the companion package.
        assertEquals(COMPANION, ((JSONObject) UpdateServiceStandIn.received.get(0)).optString("pkgName"));
    }

    @Test
    public void onMobileDataTheDownloadWaitsAndWithoutNetworkTheCheckCanBeRetried() {
        // On mobile data the app stops after the check and downloads only once the button is
        // pressed.
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        launchGranted();
        runUntil(() -> "Continue download".equals(text(R.id.launch_button)));
        assertEquals("Version: 2.0.0", text(R.id.app_version));
        assertFalse(activity.findViewById(R.id.progress_bar).isShown());
        activity.findViewById(R.id.launch_button).performClick();
        runUntil(() -> "Downloading…".equals(text(R.id.progress_text)));

        // With -1 there is no network, so the check fails and offers Retry; switching to Wi-Fi
        // before the click lets the retried check go on to download.
        Device.setNetwork(-1);
        launchGranted();
        runUntil(() -> "Retry".equals(text(R.id.launch_button)));
        assertTrue(text(R.id.progress_text).startsWith("No network connection"));
        assertFalse(activity.findViewById(R.id.progress_bar).isShown());
        Device.setNetwork(ConnectivityManager.TYPE_WIFI);
        activity.findViewById(R.id.launch_button).performClick();
        runUntil(() -> "Downloading…".equals(text(R.id.progress_text)));
    }

    @Test
    public void theFallbackQueryAsksInThePackageOrderAndRetriesAsAnOldRom() {
        // Version 1 is installed and the JSON answer is withheld, so the app falls back to the
        // protobuf query. On a V2 ROM the second recorded request asks for the older package name.
        installCompanion(1);
        ShadowSystemProperties.override("ro.build.version.opporom", "V2.1");
        UpdateServiceStandIn.withheld.add(COMPANION);
        UpdateServiceStandIn.chunked = true; // answers with no content length
        launchGranted();
        runUntil(() -> "Downloading…".equals(text(R.id.progress_text)));
        // 1.9.0 differs from the JSON path's 2.0.0, which shows that the fallback answer was used.
        assertEquals("Version: 1.9.0", text(R.id.app_version));
        assertEquals("com.oppo.backuprestore", ((RequestMessage) UpdateServiceStandIn.received.get(1)).packageName);

        // On V3.2 the first fallback query carries the real model. When that brings nothing,
        // another query repeats the package with the model R7sPlus.
        UpdateServiceStandIn.received.clear();
        ShadowSystemProperties.override("ro.build.version.opporom", "V3.2");
        ShadowSystemProperties.override("ro.product.model", "device-model");
        launchGranted();
        // The three requests are the JSON query and both fallback queries. The wait ends on a
        // screen with neither a button nor a spinner.
        runUntil(() -> UpdateServiceStandIn.received.size() == 3 && text(R.id.launch_button) == null
                && !activity.findViewById(R.id.progress_bar).isShown());
        RequestMessage asNew = (RequestMessage) UpdateServiceStandIn.received.get(1);
        RequestMessage asOld = (RequestMessage) UpdateServiceStandIn.received.get(2);
        assertEquals(Arrays.asList(COMPANION, "device-model", COMPANION, "R7sPlus"),
                Arrays.asList(asNew.packageName, asNew.model, asOld.packageName, asOld.model));
    }

    @Test
    public void withNothingToDownloadItSaysSoOrOffersToStartTheLatestVersion() {
        UpdateServiceStandIn.withheld.addAll(Arrays.asList(COMPANION, "com.oppo.backuprestore"));
        launchGranted();
        runUntil(() -> "No update data".equals(text(R.id.progress_text)));
        assertNull(text(R.id.launch_button));

        UpdateServiceStandIn.withheld.clear();
        // Version 300 counts as current, so nothing is downloaded. The Start button appears only
        // after the start action resolves to an activity.
        installCompanion(300);
        launchGranted();
        runUntil(() -> "Clone App is the latest version".equals(text(R.id.progress_text)));
        assertNull(text(R.id.launch_button));

        resolveStartAction();
        launchGranted();
        runUntil(() -> "Start".equals(text(R.id.launch_button)));
    }

    @Test
    public void startSendsTheStartActionAndTheAppRemovesItselfTwoSecondsLater() {
        installCompanion(300);
        resolveStartAction();
        launchGranted();
        runUntil(() -> "Start".equals(text(R.id.launch_button)));
        activity.findViewById(R.id.launch_button).performClick();
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(START_ACTION, start.getAction());
        assertTrue(start.getBooleanExtra("isEnterFromLauncher", false));
        // Robolectric keeps pending uninstall requests in this static map; the app's package
        // appears there once it asks to delete itself.
        Map<String, ?> deletes = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "pendingDeleteCallbacks");
        // Checking at 1900 ms and then at 2100 ms pins the self-removal delay at about two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(deletes.containsKey(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(deletes.containsKey(activity.getPackageName()));
    }

    @Test
    public void onAKnownRomWithoutTheCompanionAppTheGuideShowsAndItsButtonFinishes() {
        // A V11 ROM without the companion package shows the guide dialog instead of the progress
        // area.
        ShadowSystemProperties.override("ro.build.version.opporom", "V11.1");
        launchGranted();
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals("Clone App is not installed", ((TextView) guide.findViewById(R.id.title_text)).getText().toString());
        assertFalse(activity.findViewById(R.id.progress_info).isShown());
        guide.findViewById(R.id.btn_1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedDownloadOffersARetryAndAPausedOneIsFinishedByOkHttp() {
        // Holding the download at STATUS_FAILED must lead to the retry screen, with no percentage
        // shown.
        DownloadServiceStandIn.holdAt(DownloadManager.STATUS_FAILED);
        launchGranted();
        runUntil(() -> "Retry download".equals(text(R.id.launch_button)));
        assertEquals("Download failed", text(R.id.progress_text));
        assertNull(text(R.id.progress));

        // A paused download is finished another way; with the file withheld, that attempt fails as
        // well.
        DownloadServiceStandIn.holdAt(DownloadManager.STATUS_PAUSED);
        UpdateServiceStandIn.withheld.add(COMPANION); // the file answers 404
        activity.findViewById(R.id.launch_button).performClick();
        runUntil(() -> "Downloading…".equals(text(R.id.progress_text)));
        runUntil(() -> "Retry download".equals(text(R.id.launch_button)));
        assertEquals("Download failed", text(R.id.progress_text));

        // Once the file is served again, the retry reaches 100% and writes all 524288 bytes before
        // the install starts.
        UpdateServiceStandIn.withheld.clear();
        activity.findViewById(R.id.launch_button).performClick();
        Intent install = runUntilStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.progress)).getText().toString());
        assertEquals(524288, download.length());
    }

    @Test
    public void aDamagedFileIsNotInstalled() throws Exception {
        launchGranted();
        runUntilTheDownloadIsObserved();
        long id = ReflectionHelpers.getField(activity, "mDownloadId");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits in real time until the download manager reports success; column 1 of the cursor is
        // compared with STATUS_SUCCESSFUL.
        waitFor(() -> {
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                return cursor.moveToFirst() && cursor.getInt(1) == DownloadManager.STATUS_SUCCESSFUL;
            }
        });
        // Zeros keep the file's length but change its content, so the content check must reject
        // the file.
        Files.write(download.toPath(), new byte[(int) download.length()]);
        runUntil(() -> "Retry download".equals(text(R.id.launch_button)));
        assertEquals("The downloaded file is damaged", text(R.id.progress_text));
        // No install intent may be sent for the damaged file.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Adds an installPackage method to PackageManager so that Mockito can stub it and capture its
     * arguments.
     */
    public abstract static class SilentInstaller extends PackageManager {
        public abstract void installPackage(Uri uri, IPackageInstallObserver observer, int flags, String installer);
    }

    @Test
    public void withInstallPackagesTheSilentInstallReportsItsResult() throws Exception {
        // On success the downloaded file is removed and the start action is sent; a failure code
        // keeps the file for another try.
        assertEquals("Install complete", installSilently(PackageManager.INSTALL_SUCCEEDED));
        assertFalse(download.exists());
        assertEquals(START_ACTION, shadowOf(activity).getNextStartedActivity().getAction());

        assertEquals("Install failed", installSilently(-1));
        assertTrue(download.exists());
    }

    /**
     * Once downloading starts, a mock installer is put into the context's mPackageManager field,
     * and the mock's answer reports the given result to the observer at once. The real manager is
     * restored before returning.
     */
    private String installSilently(int result) throws Exception {
        launchGranted();
        runUntil(() -> "Downloading…".equals(text(R.id.progress_text)));
        PackageManager platform = activity.getPackageManager();
        SilentInstaller installer = mock(SilentInstaller.class);
        ArgumentCaptor<Uri> file = ArgumentCaptor.forClass(Uri.class);
        doAnswer(call -> {
            ((IPackageInstallObserver) call.getArgument(1)).packageInstalled(COMPANION, result);
            return null;
        }).when(installer).installPackage(file.capture(), any(), anyInt(), any());
        ReflectionHelpers.setField(activity.getBaseContext(), "mPackageManager", installer);
        runUntil(() -> !"Downloading…".equals(text(R.id.progress_text)) && !"Installing…".equals(text(R.id.progress_text)));
        // The install call receives a file URI for a copy of the APK in the app's cache directory.
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), download.getName())), file.getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds the app removes itself only when the result is 1, which is
        // INSTALL_SUCCEEDED.
        Mockito.verify(installer, Mockito.times(result == 1 ? 1 : 0)).deletePackage(activity.getPackageName(), null, 0);
        ReflectionHelpers.setField(activity.getBaseContext(), "mPackageManager", platform);
        return text(R.id.progress_text);
    }

    @Test
    public void backDuringADownloadAsksBeforeRemovingIt() {
        // Before any download exists, back simply finishes.
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Holding the download at pending keeps it in progress, so back has to ask first.
        DownloadServiceStandIn.holdAt(DownloadManager.STATUS_PENDING);
        launchGranted();
        runUntilTheDownloadIsObserved();
        long id = ReflectionHelpers.getField(activity, "mDownloadId");
        Object observer = ReflectionHelpers.getField(activity, "downloadObserver");
        activity.onBackPressed();
        // The negative button keeps both the activity and the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Confirming removes the download from the manager and unregisters its observer.
        assertEquals(0, manager.query(new DownloadManager.Query().setFilterById(id)).getCount());
        assertFalse(shadowOf(activity.getContentResolver()).getContentObservers(MainActivity.myDownloadsUri).contains(observer));
    }

    @Test
    public void theLoadingViewTakesItsSizeColourAndTypeFromItsAttributes() {
        launch();
        ColorLoadingView loading = activity.findViewById(R.id.progress_bar);
        // measure(0, 0) passes UNSPECIFIED specs, which onMeasure ignores in any case.
        loading.measure(0, 0);
        // The layout asks for 48 dp on each side, converted here with the test display's density.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics()));
        assertEquals(size, loading.getMeasuredWidth());
        assertEquals(size, loading.getMeasuredHeight());
        Canvas canvas = mock(Canvas.class);
        loading.onDraw(canvas);
        ArgumentCaptor<Paint> paint = ArgumentCaptor.forClass(Paint.class);
        // Type 0 draws a stroked arc without the centre, so useCenter must be false.
        Mockito.verify(canvas).drawArc(any(RectF.class), Mockito.anyFloat(), Mockito.eq(90f), Mockito.eq(false), paint.capture());
        assertEquals(0xFF2E7D32, paint.getValue().getColor());
        assertEquals(Paint.Style.STROKE, paint.getValue().getStyle());
    }

    private void launch() {
        // setup runs the activity through create, start and resume, so any permission request has
        // been made by the time this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void launchGranted() {
        // Granting both permissions up front skips the request, so the app goes straight to the
        // update check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
    }

    private void answerPermissions(int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        // Robolectric's permission checks read the application's grants, so a granted answer is
        // recorded there as well.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Drops any activity that the answer started, so later getNextStartedActivity calls see
        // only new ones.
        shadowOf(activity).getNextStartedActivity();
    }

    private void rationale(boolean show) {
        for (String permission : new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    /** Robolectric holds every permission that the manifest requests: dropping the request revokes it. */
    private static void revoke(String permission) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Setting the entry to null keeps the array's length. A permission that is not requested
        // gives index -1, and the assignment throws.
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(permission)] = null;
    }

    private void installCompanion(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = COMPANION;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = COMPANION;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void resolveStartAction() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = COMPANION;
        info.activityInfo.name = COMPANION + ".Start";
        // Makes the start intent resolve to an activity in the companion package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(START_ACTION), info);
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // A hidden view counts as having no text, so null means not on screen rather than empty.
        return view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /** The app registers the download's observer once it has enqueued the download and set its id. */
    private void runUntilTheDownloadIsObserved() {
        runUntil(() -> shadowOf(activity.getContentResolver()).getContentObservers(MainActivity.myDownloadsUri)
                .contains(ReflectionHelpers.getField(activity, "downloadObserver")));
    }

    private Intent runUntilStarted() {
        // Peeking leaves the intent queued until the wait is over; the next line then takes it.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper one task at a time, so that no screen passes unseen. */
    private static void runUntil(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        waitFor(() -> {
            // Stops right after the task that made the condition true, before a later task can
            // change the screen.
            while (!looper.isIdle() && !done.getAsBoolean()) {
                looper.runOneTask();
            }
            // Moves the fake clock on by 10 ms so that delayed posts become due before the next
            // real-time poll.
            looper.idleFor(Duration.ofMillis(10));
            return done.getAsBoolean();
        });
    }

    private static void waitFor(BooleanSupplier done) {
        // Every wait is bounded by 30 seconds of real time; a condition that never holds fails
        // with "timed out".
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(e);
            }
        }
    }
}
