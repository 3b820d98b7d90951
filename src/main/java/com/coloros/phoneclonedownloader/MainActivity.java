/*
 * Drives a single screen that checks whether the backup and restore package needs installing or
 * updating, downloads the APK, verifies it and installs it. Work such as the update query and the
 * download runs on short-lived threads. Each of those threads reports to the main-thread handler
 * by a message code, and the handler alone changes the views. The launch button's current label
 * serves as the state that decides what a tap does. The update record and the download path are
 * kept in fields, written during the check or the download and read later when installing. On a
 * successful silent install, the activity launches the installed app and then removes its own
 * package.
 */
package com.coloros.phoneclonedownloader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.coloros.phoneclonedownloader.network.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * 大致流程： 1、显示正在检查信息 2、检查到有效URL开始下载 3、下载成功，安装
 *
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "PhoneCloneDownloader";

    /**
     * Message codes for the handler. Each one selects a single screen state in handleMessage, and
     * the numeric values are not in the order of the flow.
     */
    private static final int MSG_CHECK_START = 0;

    private static final int MSG_DOWNLOAD_START = 1;
    private static final int MSG_DOWNLOAD_ERR = 2;

    private static final int MSG_INSTALL_START = 3;
    private static final int MSG_INSTALL_END = 4;

    private static final int MSG_CHECK_NETWORK_ERR = 5;
    private static final int MSG_CHECK_NETWORK_MOBILE = 11;
    private static final int MSG_DOWNLOAD_NETWORK_ERR = 6;
    private static final int MSG_INSTALL_ERR = 9;

    private static final int MSG_CHECK_NO_DATA = 7;
    private static final int MSG_CHECK_NO_NEED_UPDATE = 8;

    private static final int MSG_UPDATE_PROGRESS = 10;

    private static final int MSG_DOWNLOAD_BY_OKHTTP = 12;

    private static final int MSG_LEAD_USER_TO_SETTINGS_OR_APP_STORE = 13;

    /**
     * Results of getNetworkType. Only Wi-Fi maps to OK and only a mobile connection maps to
     * MOBILE; any other result is ERR.
     */
    private static final int DONWLOAD_NETWORK_OK = 1;
    private static final int DONWLOAD_NETWORK_ERR = -1;
    private static final int DONWLOAD_NETWORK_MOBILE = 0;

    /**
     * Request code for the permission settings screen. onActivityResult matches it to ask for
     * permissions again once the user returns.
     */
    private static final int REQUEST_CODE_SETUP = 1002;

    /**
     * Holds -1 while no DownloadManager job is active. showExitConfirmDialog uses this to decide
     * between finishing at once and asking first, and unregisterDownloadObserver resets it.
     */
    private long mDownloadId = -1;

    private DownloadManager mDownloadManager;
    private Context mContext;
    private Activity mActivity;

    /**
     * Content URI of this app's DownloadManager rows. download() registers the observer on it,
     * including descendants, so that changes to any row reach the observer.
     */
    public static final Uri myDownloadsUri = Uri.parse("content://downloads/my_downloads");
    /**
     * Runtime permissions checked on API 23 and above; a denial of either one blocks the update
     * check.
     */
    private static final String[] permissions = {Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Maps each permission in the array above to the string resource used to name it in the denial
     * dialog. Permissions without an entry are left out of that text.
     */
    private static final HashMap<String, Integer> permissionNames = new HashMap<String, Integer>();
    private TextView sizeText;
    private TextView versionText;
    private Button launchButton;
    private LinearLayout progressLayout;
    private LinearLayout appInfoLayout;
    /**
     * Built with no Looper argument, so it binds to the thread that constructs the activity, which
     * is the main thread. Background threads and callbacks can therefore send it messages and
     * leave every view change to handleMessage.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG,"handleMessage :"+msg.what+","+getMessageName(msg.what));
            switch (msg.what) {
            // Shows the checking state and hides the button so that no retry can start while a
            // check is still running.
            case MSG_CHECK_START:
                // 检查信息
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setText(R.string.check);
                launchButton.setVisibility(View.INVISIBLE);
                break;
            // The only place that starts a download. It is reached from checkUpdate on Wi-Fi, or
            // from a tap on the retry or continue label; startDownload then leaves the main thread
            // for the actual work.
            case MSG_DOWNLOAD_START:
                // 开始下载
                progressBar.setVisibility(View.VISIBLE);
                progressText.setText(R.string.downloading);
                Log.d(TAG," downloadInfo:"+downloadInfo);
                if (downloadInfo != null) {
                    appInfoLayout.setVisibility(View.VISIBLE);
                    versionText.setText(getString(R.string.app_version, downloadInfo.appVersion));
                    sizeText.setText(getString(R.string.app_size,
                            Formatter.formatFileSize(mContext, downloadInfo.appSize)));
                }
                launchButton.setVisibility(View.GONE);
                startDownload();
                break;
            case MSG_DOWNLOAD_ERR:
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.download_error);
                progressPercentText.setVisibility(View.GONE);
                launchButton.setText(R.string.download_retry);
                launchButton.setVisibility(View.VISIBLE);
                break;
            case MSG_INSTALL_START:
                progressBar.setVisibility(View.VISIBLE);
                progressText.setText(R.string.installing);
                progressPercentText.setVisibility(View.GONE);
                // mDownloadPath is set by download(). If the file is missing or downloadInfo is
                // null, none of the branches below runs.
                if (mDownloadPath != null) {
                    File file = new File(mDownloadPath);
                    if (file.exists() && downloadInfo != null) {
                        // check file integrity on a private copy, so that what is installed is what was checked
                        File apk = copyToCache(file);
                        // Compares the copy in the cache against the md5 from the update record. A
                        // mismatch offers the download-retry label, which onClick routes back to
                        // MSG_DOWNLOAD_START.
                        if (SystemInfoHelper.checkFileMd5(apk, downloadInfo.md5)) {
                            installAndFinish(apk);
                        } else {
                            progressText.setText(R.string.download_file_error);
                            launchButton.setText(R.string.download_retry);
                            launchButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case MSG_INSTALL_END:
                // The failure path posts MSG_INSTALL_ERR 2000 ms late. Removing it here keeps a
                // pending error from overwriting the completed state.
                handler.removeMessages(MSG_INSTALL_ERR);
                // 安装结束
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.install_complete);
                launchButton.setVisibility(View.VISIBLE);
                launchButton.setText(R.string.start_app);
                break;
            // The retry label makes onClick run checkUpdate again, so the whole check repeats, not
            // only the download.
            case MSG_CHECK_NETWORK_ERR:
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.network_prompt);
                launchButton.setVisibility(View.VISIBLE);
                launchButton.setText(R.string.retry);
                break;
            // Unlike the check failure above, this sets the download-retry label, so a tap
            // restarts only the download and reuses the update record already fetched.
            case MSG_DOWNLOAD_NETWORK_ERR:
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.network_prompt);
                launchButton.setVisibility(View.VISIBLE);
                launchButton.setText(R.string.download_retry);
                break;
            // Reached when no update record was found, or when download() finds an empty URL or
            // download path. An installed package still gets the up-to-date screen.
            case MSG_CHECK_NO_DATA:
                if (isInstalled(mContext)) {
                    showLatestVersion();
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressText.setText(R.string.no_update_data);
                    launchButton.setVisibility(View.GONE);
                }
                break;
            case MSG_CHECK_NO_NEED_UPDATE:
                showLatestVersion();
                break;
            case MSG_INSTALL_ERR:
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.install_fail);
                launchButton.setVisibility(View.GONE);
                break;
            // msg.obj must carry a boxed Long holding the number of bytes received, and
            // downloadInfo must already be set.
            case MSG_UPDATE_PROGRESS:
                long progres = (long) msg.obj;
                // Multiplying before dividing keeps the fraction from truncating to zero, and the
                // long type keeps the product from overflowing. For example, 5,242,880 of
                // 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25, shown as "25%".
                int per = (int) (progres * 100 / downloadInfo.appSize);
                progressPercentText.setText(per + "%");
                progressPercentText.setVisibility(View.VISIBLE);
                launchButton.setVisibility(View.GONE);
                Log.d(TAG,"handleMessage MSG_UPDATE_PROGRESS: progress:"+per);
                break;
            // On mobile data the download waits for consent. The continue label is routed by
            // onClick to MSG_DOWNLOAD_START, which starts the download even though the connection
            // is still mobile.
            case MSG_CHECK_NETWORK_MOBILE:
                progressBar.setVisibility(View.GONE);
                progressText.setText(R.string.network_mobile);
                if (downloadInfo != null) {
                    appInfoLayout.setVisibility(View.VISIBLE);
                    versionText.setText(getString(R.string.app_version, downloadInfo.appVersion));
                    sizeText.setText(getString(R.string.app_size,
                            Formatter.formatFileSize(mContext, downloadInfo.appSize)));
                }
                launchButton.setVisibility(View.VISIBLE);
                launchButton.setText(R.string.download_continue);
                break;
            // msg.obj must be the URL as a String, and fileDownloader must already exist. It is
            // created only at the end of download().
            case MSG_DOWNLOAD_BY_OKHTTP:

                String url = (String) msg.obj;

                fileDownloader.download(url, new FileDownloader.DownloadListener() {
                    @Override
                    public void onProgress(final int progress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressPercentText.setText(progress + "%");
                                progressPercentText.setVisibility(View.VISIBLE);
                                launchButton.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Sending a message is allowed from any thread, so the listener's thread can
                    // hand the install step to the main thread directly.
                    @Override
                    public void onComplete() {
                        Log.d(TAG, "DownloadListener onComplete");
                        handler.sendEmptyMessage(MSG_INSTALL_START);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "DownloadListener onFailure " + e);
                        // Sending the message already queues it on the main thread, so
                        // runOnUiThread here only adds one more hop.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                handler.sendEmptyMessage(MSG_DOWNLOAD_ERR);
                            }
                        });
                    }
                });

                break;
                case MSG_LEAD_USER_TO_SETTINGS_OR_APP_STORE :
                    showGuideDialog();
                    break;
            }
            // Returning false lets Handler.handleMessage run as well. That method does nothing in
            // a plain Handler.
            return false;
        }
    });

    private ColorLoadingView progressBar;
    private TextView progressText;
    private TextView progressPercentText;
    /**
     * Written by the checkUpdate thread and read by handleMessage on the main thread. Every UI
     * path checks it for null first, except the progress percentage.
     */
    private UpdateRequest.DownloadInfo  downloadInfo;
    private DownloadObserver downloadObserver;
    /**
     * Set by download() on the worker thread. It is read when installing and by InstallObserver to
     * delete the file on success.
     */
    private String mDownloadPath;

    /**
     * Default action for launching the installed app. canResolveStartAction replaces it with the
     * alternate action when only that one resolves.
     */
    private String startAction = "com.coloros.intent.action.phone_clone.start_new_phone";
    private FileDownloader fileDownloader;

    static {
        // Fills permissionNames once per class load. The resource ids here must exist for both
        // entries in the permissions array.
        permissionNames.put(Manifest.permission.READ_PHONE_STATE,
                R.string.color_runtime_read_phone_state);
        permissionNames.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.color_runtime_write_external_storage);
    }

    /**
     * Makes the status bar transparent and draws the layout under it, then either requests runtime
     * permissions or goes straight to the update check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            // The catch lets the activity keep running where the window lacks setStatusBarColor,
            // leaving the status bar at its default color.
            try {
                window.setStatusBarColor(Color.TRANSPARENT);
            } catch (NoSuchMethodError error) {
                Log.i(TAG, "onCreate, 5.0 support setStatusBarColor");
            }
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Both fields refer to this activity. They allow inner classes and threads to reach it
        // without qualified this.
        mContext = this;
        mActivity = this;

        setContentView(R.layout.activity_main);
        bindViews();
        // Below API 23 permissions are granted at install time, so the check starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRequiredPermissions();
        } else {
            checkUpdate(mContext);
        }
    }

    /**
     * Asks only for the permissions still missing, under request code 1001. When none are missing,
     * it starts the update check immediately.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestRequiredPermissions() {
        List<String> missingPermissions = new ArrayList<String>();
        if (!checkPermissions(mContext, missingPermissions)) {
            String[] permissions = new String[missingPermissions.size()];
            for (int i = 0; i < missingPermissions.size(); i++) {
                permissions[i] = missingPermissions.get(i);
            }
            mActivity.requestPermissions(permissions, 1001);
        } else {
            checkUpdate(mContext);
        }
    }

    /**
     * Returns true only when every listed permission is granted. Each missing one is appended to
     * the list argument; that argument shadows the static array, so the array is qualified with
     * the class name.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions(Context context, List<String> permissions) {

        if (MainActivity.permissions != null && MainActivity.permissions.length > 0) {
            boolean result = true;
            for (String permission : MainActivity.permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    if (permissions != null) {
                        permissions.add(permission);
                    }
                    result = false;
                }
            }
            return result;
        }

        return true;
    }
    /**
     * Every return from the settings screen, whatever the result, runs the permission check again.
     * That check either asks again or starts the update check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SETUP:
                requestRequiredPermissions();
                break;
        }
    }


    /**
     * Decides between continuing, explaining the denial and closing. A denial with "don't ask
     * again" shows the explanation dialog; any other denial finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return;
        }
        // Starts out true, so a request code other than 1001, or an empty grantResults array,
        // still leads to checkUpdate below.
        boolean hasAllGranted = true;
        ArrayList<String> deniedPermissions = new ArrayList<String>();
        switch (requestCode) {
            case 1001:
                boolean neverAskAgain = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        hasAllGranted = false;
                        final String permission = permissions[i];
                        deniedPermissions.add(permission);
                        try {
                            boolean shouldShowRequestPermissionRationale = mActivity
                                    .shouldShowRequestPermissionRationale(permission);
                            // After a denial, a false rationale flag means the system will not
                            // show the prompt again, so only the settings screen can grant the
                            // permission.
                            if (!shouldShowRequestPermissionRationale) {
                                // 不用询问，认为是禁止对话框被勾选了
                                neverAskAgain = true;
                            }
                        } catch (IllegalArgumentException e) {

                        }
                    }
                }

                // The dialog does not finish the activity itself. Its buttons or the back key do
                // that, or the settings screen leads back through onActivityResult.
                if (neverAskAgain) {
                    showPermissionDialog(deniedPermissions);
                } else if (!hasAllGranted) {
                    mActivity.finish();
                }
                break;

        }
        // checkUpdate runs only when every result was a grant.
        if (hasAllGranted) {
            checkUpdate(mContext);
        }

    }

    /**
     * Lists the denied permissions that have names in permissionNames, joined by the localized
     * separator. It returns without any dialog when none of them has a name.
     */
    private void showPermissionDialog(ArrayList<String> deniedPermissions) {
        StringBuilder sb = new StringBuilder();
        String caesurasign = mActivity.getString(R.string.caesura_sign);
        boolean hasPermission = false;

        final int size = deniedPermissions.size();
        for (int i = 0; i < size; i++) {
            Integer nameResId = permissionNames.get(deniedPermissions.get(i));
            if (nameResId != null) {
                sb.append(mActivity.getString(nameResId));
                // The separator goes after every item but the last index. For example, two named
                // denials give "A、B".
                if (i != size - 1) {
                    sb.append(caesurasign);
                }
                hasPermission = true;
            }
        }
        if (!hasPermission)
            return;

        PackageManager pm = mContext.getPackageManager();
        // The button that opens the settings screen is added only if this package holds
        // GRANT_RUNTIME_PERMISSIONS. Without it, the dialog offers only cancel, which finishes the
        // activity.
        boolean hasPermissionToSetting = (pm.checkPermission(
                "android.permission.GRANT_RUNTIME_PERMISSIONS", mContext.getPackageName())
                == PackageManager.PERMISSION_GRANTED);

        final String message = sb.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.color_runtime_warning_dialog_title,
                        mActivity.getString(R.string.app_name)))
                .setMessage(mActivity.getString(
                        R.string.color_runtime_warning_dialog_disc,
                        mActivity.getString(R.string.app_name), message))
                .setNegativeButton(R.string.color_runtime_warning_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.finish();
                            }

                        })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            mActivity.finish();
                            return true;
                        }
                        return false;
                    }
                });
        // Opening the settings screen with startActivityForResult brings the user back through
        // onActivityResult under REQUEST_CODE_SETUP.
        if (hasPermissionToSetting) {
            builder.setPositiveButton(R.string.color_runtime_warning_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = null;
                            try {
                                intent = new Intent();
                                intent.setAction(
                                        "android.intent.action.MANAGE_APP_PERMISSIONS");
                                intent.putExtra(Intent.EXTRA_PACKAGE_NAME,
                                        mActivity.getApplicationContext().getPackageName());
                                mActivity.startActivityForResult(intent,
                                        REQUEST_CODE_SETUP);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "ActivityNotFoundException");
                            } catch (SecurityException e) {
                                Log.e(TAG,
                                        "SecurityException,"
                                                + " not have android.permission.GRANT_RUNTIME_PERMISSIONS");
                                mActivity.finish();
                            }
                        }
                    });
        }
        // The message view exists only after show(), which is why the gravity change comes after
        // it.
        final AlertDialog dialog = builder.create();
        dialog.show();
        View messageTextView = dialog.findViewById(android.R.id.message);
        if (messageTextView instanceof TextView) {
            TextView textView = (TextView) messageTextView;
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * The back key always goes through the confirmation logic, so an active download is never left
     * behind without asking.
     */
    @Override
    public void onBackPressed() {
        showExitConfirmDialog();
    }

    private void showExitConfirmDialog() {
        // With no active download job there is nothing to cancel, so the activity closes without a
        // dialog.
        if (mDownloadId == -1) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.warning_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mDownloadManager != null) {
                    // Removing the job from DownloadManager cancels it and deletes its partial
                    // file before the activity finishes.
                    mDownloadManager.remove(mDownloadId);
                }
                unregisterDownloadObserver();
                finish();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Runs download() off the main thread because it checks connectivity, deletes files and talks
     * to DownloadManager.
     */
    private void startDownload() {
        new Thread(new Runnable() {
            @Override public void run() {
                download();
            }
        }).start();
    }

    /**
     * Runs on a background thread and ends in exactly one handler message for the result. The
     * order is: network check, update query, a check for a preinstalled system package, the API
     * 30+ guide, then a fallback query when the first record is missing or not newer, and finally
     * the choice between downloading, waiting on mobile data or reporting.
     */
    private void checkUpdate(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Sent first so the checking state appears before any slow network call.
                handler.sendEmptyMessage(MSG_CHECK_START);

                // Stays in use until the end, where MOBILE postpones the download.
                int network =getNetworkType(mContext);

                if (network == DONWLOAD_NETWORK_ERR) {
                    handler.sendEmptyMessage(MSG_CHECK_NETWORK_ERR);
                    return;
                }

                // The update record may be null. The log below writes it as Base64 of its
                // toString, not as plain text.
                downloadInfo = UpdateRequest.getDownloadInfo(context);

                Log.d(TAG,
                        "checkUpdate get downloadInfo from SAU_REQUEST : " + (
                                downloadInfo != null ? Base64.encodeToString(
                                        downloadInfo.toString().getBytes(), Base64.DEFAULT)
                                        : "null"));

                // With no record and the package already installed as a system app, the check
                // stops at the up-to-date screen. The fallback queries are skipped.
                if (downloadInfo == null && isInstalled(context) && isSystemApp(context)) {
                    handler.sendEmptyMessage(MSG_CHECK_NO_NEED_UPDATE);
                    Log.d(TAG, "checkUpdate: is pre-installed and no need to update");
                    return;
                }

                // Android 11+ 上克隆手机未安装时，不从服务器下载，引导用户去设置或应用商店
                if (!UpdateRequest.isRomUnknownFlag() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        && !isInstalled(context)) {
                    handler.sendEmptyMessage(MSG_LEAD_USER_TO_SETTINGS_OR_APP_STORE);
                    Log.d(TAG,
                            "checkUpdate, "
                                    + "clone phone has been uninstalled on coloros 11+, "
                                    + "should not download from server");
                    return;
                }

                // The fallback query runs when there is no record, or when the record is not newer
                // than the installed version.
                if (downloadInfo == null || !needsUpdate(downloadInfo.appVersionCode)) {
                    if (UpdateRequest.isOldColorOs()) {
                        downloadInfo = UpdateRequest.getSpareDownloadInfo(context,
                                "com.oppo.backuprestore");
                        if (downloadInfo == null) {
                            downloadInfo = UpdateRequest.getSpareDownloadInfo(context,
                                    "com.coloros.backuprestore");
                        }
                        Log.d(TAG,
                                "checkUpdate,is oppo phone, below Os3.0, get downloadInfo from SPARE_REQUEST :"
                                        + (downloadInfo != null ? Base64.encodeToString(
                                        downloadInfo.toString().getBytes(), Base64.DEFAULT)
                                        : "null"));
                    } else {
                        downloadInfo = UpdateRequest.getSpareDownloadInfo(context,
                                "com.coloros.backuprestore");

                        // 请求失败时按旧版系统标记后再请求一次
                        if (downloadInfo == null && UpdateRequest.isNewColorOsVersion()) {
                            // markOldColorOs changes the state that UpdateRequest reads, and the
                            // retry request goes out after that change.
                            UpdateRequest.markOldColorOs();
                            downloadInfo = UpdateRequest.getSpareDownloadInfo(context,
                                    "com.coloros.backuprestore");
                        }

                        Log.d(TAG,
                                "checkUpdate, get downloadInfo from SPARE_REQUEST :" + (
                                        downloadInfo != null ? Base64.encodeToString(
                                                downloadInfo.toString().getBytes(), Base64.DEFAULT)
                                                : "null"));
                    }
                }

                // The record is compared again because a fallback record may also be no newer. For
                // example, an installed versionCode of 12 against a record of 12 gives
                // MSG_CHECK_NO_NEED_UPDATE.
                if (downloadInfo != null) {
                    if (!needsUpdate(downloadInfo.appVersionCode)) {
                        handler.sendEmptyMessage(MSG_CHECK_NO_NEED_UPDATE);
                    } else {
                        // Returning here leaves the download to a tap on the continue button.
                        if (network == DONWLOAD_NETWORK_MOBILE) {
                            handler.sendEmptyMessage(MSG_CHECK_NETWORK_MOBILE);
                            return;
                        }
                        handler.sendEmptyMessage(MSG_DOWNLOAD_START);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_CHECK_NO_DATA);
                }
            }
        }).start();
    }

    /**
     * Must run after setContentView and before any message reaches the handler, because
     * handleMessage uses these views without null checks.
     */
    private void bindViews() {
        appInfoLayout = findViewById(R.id.app_info);
        versionText = findViewById(R.id.app_version);
        sizeText = findViewById(R.id.app_size);
        progressLayout = findViewById(R.id.progress_info);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        launchButton = findViewById(R.id.launch_button);
        launchButton.setOnClickListener(this);
        progressPercentText = findViewById(R.id.progress);
    }

    /**
     * Unregistering the observer here keeps it from outliving the activity. The DownloadManager
     * job itself is left running.
     */
    @Override
    protected void onDestroy() {
        unregisterDownloadObserver();
        super.onDestroy();
    }

    /**
     * Resets mDownloadId even when no observer exists. After that, the back key finishes the
     * activity without asking.
     */
    private void unregisterDownloadObserver() {
        mDownloadId = -1;
        if (downloadObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    /**
     * The button's label is the state. It is compared against the four label strings the handler
     * sets, and any other text does nothing.
     */
    @Override
    public void onClick(View v) {
        String text = (String) launchButton.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (text.equals(getString(R.string.retry))) {
            checkUpdate(mContext);
        } else if (text.equals(getString(R.string.download_retry))) {
            handler.sendEmptyMessage(MSG_DOWNLOAD_START);
        } else if (text.equals(getString(R.string.start_app))) {
            startPhoneClone();
        } else if (text.equals(getString(R.string.download_continue))) {
            handler.sendEmptyMessage(MSG_DOWNLOAD_START);
        }
    }

    /**
     * Launches the installed app in a new task, then removes this package after 2000 ms whether or
     * not the launch succeeded.
     */
    private void startPhoneClone() {

        Intent intent = new Intent(startAction);
        intent.putExtra("isEnterFromLauncher", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startPhoneClone: ActivityNotFoundException: " + e.getMessage());
        } catch (Throwable t) {
            Log.e(TAG, "startPhoneClone: Throwable: " + t.getMessage());
        }
        // The delay lets the launch go ahead before deleteSelf removes this package.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deleteSelf();
            }
        }, 2000);
    }

    /**
     * 判断网络
     */
    private int getNetworkType(Context context) {
        // Any failure to reach the service or read the active network counts as ERR, and so does
        // any connected type other than Wi-Fi or mobile.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = manager.getActiveNetworkInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The network must be both available and connected. For example, a network that is
            // still connecting gives ERR.
            if (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) { // WiFi
                    return DONWLOAD_NETWORK_OK;
                } else if (type == ConnectivityManager.TYPE_MOBILE) { // 手机网络
                    return DONWLOAD_NETWORK_MOBILE;
                }
            }
        }
        return DONWLOAD_NETWORK_ERR;
    }

    /**
     * Like getNetworkType, but it accepts any connected network type. download() uses it just
     * before enqueueing.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = null;
            try {
                networkInfo = manager.getActiveNetworkInfo();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true unless the installed version is at least checkVersion. For example, installed
     * 10 against 12 gives true, installed 12 against 12 gives false, and a missing package gives
     * true.
     */
    private boolean needsUpdate(int checkVersion) {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.coloros.backuprestore", 0);
            // A lower server versionCode also means no update, so installs here never downgrade
            // the package.
            if (packageInfo.versionCode >= checkVersion) {
                Log.d(TAG,
                        "checkIfNeedUpdate ,  installed version:" + packageInfo.versionCode
                                + ", checkVersion:" + checkVersion
                                + ", no need to update");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG,
                    "checkIfNeedUpdate, no package found for com.coloros.backuprestore, "
                            + e.getMessage());
        }
        return true;
    }

    /**
     * Runs on the worker thread from startDownload. It checks the URL, path and connection in that
     * order, and each failure ends in its own handler message without enqueueing.
     */
    private void download() {
        String downloadUrl = null;
        if (downloadInfo != null) {
            downloadUrl = downloadInfo.downloadUrl;
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            Log.d(TAG, "download, downloadUrl invalid");
            handler.sendEmptyMessage(MSG_CHECK_NO_DATA);
            return;
        }

        // Stored in the field because the install step and InstallObserver read it later.
        mDownloadPath = getDownloadPath(mContext);
        if (TextUtils.isEmpty(mDownloadPath)) {
            Log.d(TAG, "download, mDownloadPath invalid");
            handler.sendEmptyMessage(MSG_CHECK_NO_DATA);
            return;
        }

        if (!isNetworkConnected(mContext)) {
            handler.sendEmptyMessage(MSG_DOWNLOAD_NETWORK_ERR);
            return;
        }

        File dst = new File(mDownloadPath);
        //clean old one first
        if (dst.exists()) {
            // An old APK at the same path is removed first so that DownloadManager writes a fresh
            // file to the destination.
            deleteFile(dst);
        }

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(getString(R.string.phone_clone));
        request.setDestinationUri(Uri.fromFile(dst));
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverRoaming(false);
        request.allowScanningByMediaScanner();
        // Drops any earlier observer and resets the id before the new job, so only one observer is
        // ever registered.
        unregisterDownloadObserver();
        mDownloadId = mDownloadManager.enqueue(request);
        downloadObserver = new DownloadObserver(handler, mContext, mDownloadId);
        // The observer gets the handler and the job id, so its reports arrive on the main thread,
        // tied to this download.
        mContext.getContentResolver().registerContentObserver(myDownloadsUri, true, downloadObserver);

        // Targets the same path as the DownloadManager job. The MSG_DOWNLOAD_BY_OKHTTP case uses
        // this instance.
        fileDownloader = new FileDownloader(getDownloadPath(this));


    }

    /** Copies the download into the app's own cache, where no other app can replace it. */
    private File copyToCache(File file) {
        // The copy keeps the source file name inside getCacheDir(), so a later copy overwrites the
        // earlier one.
        File copy = new File(getCacheDir(), file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int len;
            // A read of 0 or -1 ends the loop. If an IOException occurs, the partial copy is
            // deleted, but the same File is still returned to the caller.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.w(TAG, "copyToCache: " + e.getMessage());
            copy.delete();
        }
        return copy;
    }

    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Installs silently when this package holds INSTALL_PACKAGES and falls back to the system
     * installer if the silent call throws. Without the permission it goes straight to the system
     * installer.
     */
    private void installAndFinish(File file) {
        Log.d(TAG, "installAndFinish :" + file);

        // The flag is true only when INSTALL_PACKAGES is granted to this package; the name does
        // not check the device maker.
        boolean isOppo = mContext.getPackageManager().checkPermission(
                Manifest.permission.INSTALL_PACKAGES, mContext.getPackageName())
                == PackageManager.PERMISSION_GRANTED;

        if (isOppo) {
            Log.d(TAG, "installAndFinish, install oppo");
            try {
                installSilently(file);
            } catch (Throwable t) {

                Log.w(TAG, "installAndFinish install oppo " + t.getMessage());

                // 静默安装失败时改用系统安装界面
                installThird(file);
            }
        } else {
            Log.d(TAG, "installAndFinish, install third");
            installThird(file);
        }
    }

    /**
     * Hands the APK to the system installer and finishes the activity whether or not an installer
     * activity was found.
     */
    private void installThird(File file) {
        Log.d(TAG, "instatllThird");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // 适配Android N及其以后版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24, file URIs cannot be shared with other apps, so the APK goes out as a
            // FileProvider content URI with temporary read access. The authority must match the
            // provider declared in the manifest.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri data = FileProvider.getUriForFile(mContext,
                    "com.coloros.phoneclonedownloader.fileprovider", file);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "instatllThird: ActivityNotFoundException: " + e.getMessage());
        } catch (Throwable t) {
            Log.e(TAG, "instatllThird: Throwable: " + t.getMessage());
        }
        // In this path the installer result is never seen, so MSG_INSTALL_END and the automatic
        // launch happen only after a silent install.
        finish();
    }

    /**
     * Any failure of the reflective lookup or call propagates, which lets installAndFinish fall
     * back to installThird. INSTALL_REPLACE_EXISTING allows the install over a version already
     * present.
     */
    private void installSilently(File file) throws Exception {
        PackageManager pm = mContext.getPackageManager();
        InstallObserver observer = new InstallObserver();
        // a hidden platform member: looked up at run time, as it is gone from newer platforms
        pm.getClass().getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class)
                .invoke(pm, Uri.fromFile(file), observer, PackageManager.INSTALL_REPLACE_EXISTING, null);
    }

    /**
     * Receives the silent install result, possibly on a binder thread. Every reaction is therefore
     * posted through the main-thread handler.
     */
    private class InstallObserver extends IPackageInstallObserver.Stub {
        public void packageInstalled(String packageName, int resultCode) {
            // On success the downloaded file is deleted. After 500 ms the complete state is shown
            // and the app is launched, and that launch in turn schedules deleteSelf.
            if (resultCode == PackageManager.INSTALL_SUCCEEDED) {
                if (mDownloadPath != null) {
                    deleteFile(new File(mDownloadPath));
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(MSG_INSTALL_END);
                        startPhoneClone();
                    }
                }, 500);
            } else {
                // Delayed by 2000 ms. A MSG_INSTALL_END arriving sooner removes this message
                // before it is handled.
                handler.sendEmptyMessageDelayed(MSG_INSTALL_ERR,2000);
            }
        }
    }

    /**
     * Uninstalls this package only if it holds DELETE_PACKAGES; otherwise it only logs.
     */
    private void deleteSelf() {
        PackageManager pm = mContext.getPackageManager();
        String pkgName = mContext.getPackageName();

        boolean hasPermission = (pm.checkPermission(Manifest.permission.DELETE_PACKAGES, pkgName)
                == PackageManager.PERMISSION_GRANTED);
        Log.d(TAG, "deleteSelf, hasPermission =" + hasPermission);
        if (hasPermission) {
            try {
                // A hidden PackageManager member; a NoSuchMethodError on platforms without it is
                // caught and logged.
                pm.deletePackage(pkgName, null, 0);
            } catch (NoSuchMethodError e1) {
                Log.d(TAG, "deleteSelf, NoSuchMethodError");
            }
        }
    }

    /**
     * Builds "<storage dir>/Download/PhoneClone.apk", or returns null when no storage directory is
     * available. download() treats null as no data.
     */
    private String getDownloadPath(Context context) {
        File file = SystemInfoHelper.getStorageDirectory(context);
        if (file != null && file.getPath() != null) {
            StringBuilder sb = new StringBuilder(file.getPath());
            sb.append(File.separator).append("Download/").append("PhoneClone.apk");
            return sb.toString();
        }
        return null;
    }

    /**
     * Any Exception or Error from the lookup counts as not installed, so callers never see a
     * throw.
     */
    private boolean isInstalled(Context context) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.coloros.backuprestore", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "checkIfInstalled: no package found for com.coloros.backuprestore");
        } catch (Exception e) {
            Log.e(TAG, "checkIfInstalled: Exception e: " + e.getMessage());
        } catch (Error e) {
            Log.e(TAG, "checkIfInstalled: Error e: " + e.getMessage());
        }
        Log.d(TAG, "checkIfInstalled: installed=" + result);
        return result;
    }

    /**
     * Reports that the package is current. The launch button appears only when one of the two
     * launch actions resolves to an activity.
     */
    private void showLatestVersion() {
        String message = getString(R.string.has_the_latest_version, getString(R.string.phone_clone));
        progressBar.setVisibility(View.GONE);
        progressText.setText(message);
        // Calling this may also switch startAction, so the later tap launches through whichever
        // action resolved.
        if (canResolveStartAction()) {
            launchButton.setVisibility(View.VISIBLE);
            launchButton.setText(R.string.start_app);
        }
    }

    /**
     * Tries the default launch action first, then the alternate one, and stores the alternate in
     * startAction only when the default failed and the alternate resolved.
     */
    private boolean canResolveStartAction() {
        boolean canResolve = false;
        String colorosStartact = "com.coloros.intent.action.phone_clone.start_new_phone";
        Intent intent = new Intent(colorosStartact);
        PackageManager pm = getPackageManager();

        ComponentName cn = intent.resolveActivity(pm);
        if (cn != null) {
            canResolve = true;
        }

        if (!canResolve) {
            String oplusosStartact = "com.oplusos.intent.action.phone_clone.start_new_phone";
            intent.setAction(oplusosStartact);
            cn = intent.resolveActivity(pm);
            if (cn != null) {
                canResolve = true;
                startAction = oplusosStartact;
            }
        }

        Log.d(TAG, "checkStartAppActionCanBeHandled: canBeHandled=" + canResolve);
        return canResolve;
    }

    /**
     * True only when the package is installed and its flags include FLAG_SYSTEM. A missing
     * package, or any other throw, gives false.
     */
    private boolean isSystemApp(Context context) {
        boolean result = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo("com.coloros.backuprestore", 0);
            // Masks out every bit except FLAG_SYSTEM, so other flags do not affect the result.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "checkIsSystemApp: no package found for com.coloros.backuprestore");
        } catch (Exception e) {
            Log.e(TAG, "checkIsSystemApp: Exception e: " + e.getMessage());
        } catch (Error e) {
            Log.e(TAG, "checkIsSystemApp: Error e: " + e.getMessage());
        }
        Log.d(TAG, "checkIsSystemApp: isSystemApp=" + result);
        return result;
    }

    /**
     * Hides the progress area and shows a non-cancelable custom dialog whose only button finishes
     * the activity. The back key cannot dismiss it.
     */
    private void showGuideDialog() {
        Log.d(TAG,"showGuideSettingsOrAppStoreDialog");
        progressLayout.setVisibility(View.GONE);
        View dialog = getLayoutInflater().inflate(R.layout.color_dialog_layout,null);
        TextView titleText = dialog.findViewById(R.id.title_text);
        titleText.setText(R.string.need_install_phone_clone_dialog_title);
        TextView messageText = dialog.findViewById(R.id.message_text);
        messageText.setText(R.string.need_install_phone_clone_dialog_message);
        Button dialogBtn = dialog.findViewById(R.id.btn_1);
        dialogBtn.setText(R.string.need_install_phone_clone_dialog_button);
        dialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The dialog takes the activity as its context, so it needs a live window. The handler
        // calls this method only on the main thread.
        Dialog dlg = new Dialog(mActivity,
                R.style.dialogStyle);
        dlg.setContentView(dialog);
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * Gives a name for the handleMessage log. Codes without a case, such as MSG_CHECK_NETWORK_ERR,
     * log an empty name.
     */
    private String getMessageName(int msg) {
        String result = "";
        switch (msg) {
            case MSG_CHECK_START:
                result = "MSG_CHECK_START";
                break;
            case MSG_DOWNLOAD_START:
                result = "MSG_DOWNLOAD_START";
                break;
            case MSG_DOWNLOAD_ERR:
                result = "MSG_DOWNLOAD_ERR" ;
                break;
            case MSG_INSTALL_START :
                result = "MSG_INSTALL_START";
                break;
            case MSG_INSTALL_END:
                result = "MSG_INSTALL_END";
                break;
            case MSG_DOWNLOAD_NETWORK_ERR :
                result = "MSG_DOWNLOAD_NETWORK_ERR";
                break;
            case MSG_CHECK_NO_DATA :
                result = "MSG_CHECK_NO_DATA";
                break;
            case MSG_CHECK_NO_NEED_UPDATE :
                result = "MSG_CHECK_NO_NEED_UPDATE";
                break;
            case MSG_INSTALL_ERR:
                result = "MSG_INSTALL_ERR";
                break;
            case MSG_UPDATE_PROGRESS :
                result = "MSG_UPDATE_PROGRESS";
                break;
            case MSG_CHECK_NETWORK_MOBILE :
                result = "MSG_CHECK_NETWORK_MOBILE";
                break;
            case MSG_DOWNLOAD_BY_OKHTTP :
                result = "MSG_DOWNLOAD_BY_OKHTTP";
                break;
            case MSG_LEAD_USER_TO_SETTINGS_OR_APP_STORE :
                result = "MSG_LEAD_USER_TO_SETTINGS_OR_APP_STORE";
                break;

            }
            return result;
        }
    }
