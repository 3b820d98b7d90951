/*
 * Decorates an OkHttp ResponseBody so that every read through its source reports the percentage
 * downloaded to a DownloadListener, while content type and length come from the wrapped body.
 * source() builds the counting source once and caches it, so all reads share one byte counter.
 */
package com.coloros.phoneclonedownloader.network;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private FileDownloader.DownloadListener listener;
    private ResponseBody body;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, FileDownloader.DownloadListener listener) {
        this.listener = listener;
        this.body = body;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (null == bufferedSource) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source originalSource) {
        return new ForwardingSource(originalSource) {
            long contentLength = 0;
            long bytesRead = 0;

            @Override public long read(Buffer sink, long byteCount) throws IOException {
                // The length is fetched on the first read; while it stays 0 it is queried again on
                // each read.
                if (0 == contentLength) {
                    contentLength = ProgressResponseBody.this.contentLength();
                }
                long read = super.read(sink, byteCount);
                // End of stream (-1) adds nothing, so the last call repeats the final percentage.
                bytesRead += (-1 != read) ? read : 0;
                // an unknown (-1) or zero length gives no percentage
                if (contentLength > 0) {
                    // Example: 2,000 of 8,000 bytes gives 2000 / 8000 * 100 = 25; the float
                    // division keeps fractions before truncating to an int.
                    int progress = (int) (bytesRead / (float)contentLength * 100);
                    listener.onProgress(progress);
                }
                return read;
            }
        };
    }
}
