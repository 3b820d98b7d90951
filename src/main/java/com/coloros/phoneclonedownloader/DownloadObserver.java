/*
 * Watches the download-manager row for one download id and turns each change into a message on the
 * supplied Handler. While the download runs it sends the byte count; when it ends it sends a
 * success or failure code; when it pauses it sends a message carrying the source URI. The Handler
 * given to the constructor is also passed to the ContentObserver base, so onChange runs on that
 * Handler's thread. The caller registers the instance with the content resolver, and onChange
 * unregisters it once the download succeeds or fails.
 */
package com.coloros.phoneclonedownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class DownloadObserver extends ContentObserver {
    /**
     * Message codes that onChange sends. Each value goes into the what field of a message for the
     * Handler's owner to switch on.
     */
    private static final int MSG_DOWNLOAD_FAILED = 2;
    private static final int MSG_DOWNLOAD_SUCCESS = 3;
    private static final int MSG_DOWNLOAD_PROGRESS = 10;
    private static final int MSG_DOWNLOAD_BY_OKHTTP = 12;

    private Context context;
    private DownloadManager downloadManager;
    /**
     * Built once in the constructor with the id filter, so every onChange query returns at most
     * the row for downloadId.
     */
    private DownloadManager.Query query;
    private Handler handler;
    private long downloadId;

    public DownloadObserver(Handler handler, Context context, long downloadId) {
        super(handler);
        this.context = context;
        this.handler = handler;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadId = downloadId;
        this.query = new DownloadManager.Query().setFilterById(downloadId);
    }


    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            Log.d("DownloadObserver", "onChange cursor:" + Arrays.toString(cursor.getColumnNames()) + " ,count:" + cursor.getCount());
            // An empty cursor, for example after the row has been removed, sends nothing for this
            // change.
            if (cursor != null && cursor.moveToFirst()) {
                int currentBytesColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int downloadStatusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                //获取下载字节数
                long downloadedByte = cursor.getLong(currentBytesColumn);
                //获取下载状态
                int downloadState = cursor.getInt(downloadStatusColumn);
                Log.d("DownloadObserver", "onChange status: " + downloadState);
                if (downloadState == DownloadManager.STATUS_SUCCESSFUL) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
                } else if (downloadState == DownloadManager.STATUS_FAILED) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
                } else if (downloadState == DownloadManager.STATUS_RUNNING) {
                    // The byte count is boxed into a Long as the message obj. A pending status
                    // matches no branch here and sends nothing.
                    Message message = handler.obtainMessage(MSG_DOWNLOAD_PROGRESS, downloadedByte);
                    handler.sendMessage(message);
                } else if (downloadState == DownloadManager.STATUS_PAUSED) {
                    Log.d("DownloadObserver", "onChange status: STATUS_PAUSED " + " , reason:" + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    if (!TextUtils.isEmpty(downloadUri)) {
                        Log.d("DownloadObserver", "send MSG_DOWNLOAD_BY_OKHTTP uri:" + downloadUri);
                        Message message = handler.obtainMessage(MSG_DOWNLOAD_BY_OKHTTP, downloadUri);
                        handler.sendMessage(message);
                    }
                    // The paused download is removed from the download manager whether or not a
                    // URI was found. The observer itself stays registered.
                    downloadManager.remove(downloadId);
                }
                if (downloadState == DownloadManager.STATUS_FAILED || downloadState == DownloadManager.STATUS_SUCCESSFUL) {
                    //如果下载完成，则将this（自身）从数据库观察者中注销，不再观察数据库中文件下载状态的更改
                    context.getContentResolver().unregisterContentObserver(this);
                }
            }
        } catch (Exception e) {
            // Any failure in the query or the column reads is only printed, and no message is sent
            // for that change.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
