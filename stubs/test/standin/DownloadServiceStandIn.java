/*
 * Stand-in for the device's download service: a Robolectric shadow of DownloadManager, registered
 * with shadows= in robolectric.properties. enqueue fetches the request's URI into its destination
 * on a thread, reporting RUNNING with the bytes so far, then SUCCESSFUL or FAILED, each change
 * notified on content://downloads/my_downloads, paced as a network would be.
 */
package standin;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class DownloadServiceStandIn {
    private static final Uri MY_DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    private static final Map<Long, Entry> entries = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);
    private static volatile Integer heldStatus;

    private static class Entry {
        final String uri;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long bytesSoFar;

        Entry(String uri) {
            this.uri = uri;
        }
    }

    /** Downloads enqueued from now on stop at this status (PAUSED, as a dropped network would); null lets them run. */
    public static void holdAt(Integer status) {
        heldStatus = status;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // Only the URI and destination path are read; title, headers and allowed network types are
        // ignored, unlike the platform service.
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        long id = nextId.getAndIncrement();
        Entry entry = new Entry(shadowRequest.getUri().toString());
        entries.put(id, entry);
        String destination = shadowRequest.getDestination().getPath();
        new Thread(() -> fetch(entry, destination)).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Five columns only, so others such as the total size give index -1; status filters are
        // ignored, and a failure's reason is 0, not an error code.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_REASON});
        for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
            Entry entry = entries.get(id);
            if (entry != null) {
                cursor.addRow(new Object[] {id, entry.status, entry.bytesSoFar, entry.uri,
                        entry.status == DownloadManager.STATUS_PAUSED ? DownloadManager.PAUSED_WAITING_FOR_NETWORK : 0});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            removed += entries.remove(id) != null ? 1 : 0;
        }
        return removed;
    }

    private static void fetch(Entry entry, String destination) {
        try {
            Thread.sleep(300); // a download service reports only once it has picked the request up
        } catch (InterruptedException e) {
            return;
        }
        if (heldStatus != null) {
            report(entry, heldStatus);
            return;
        }
        try (InputStream in = new URL(entry.uri).openStream(); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.readNBytes(buffer, 0, buffer.length)) > 0; ) {
                out.write(buffer, 0, read);
                entry.bytesSoFar += read;
                report(entry, DownloadManager.STATUS_RUNNING);
                Thread.sleep(50);
            }
            report(entry, DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            report(entry, DownloadManager.STATUS_FAILED);
        }
    }

    private static void report(Entry entry, int status) {
        entry.status = status;
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MY_DOWNLOADS, null);
    }
}
