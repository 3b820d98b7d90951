package com.coloros.phoneclonedownloader.network;

import a.ab;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ab {
    private FileDownloader.DownloadListener listener;
    private ab body;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ab body, FileDownloader.DownloadListener listener) {
        this.listener = listener;
        this.body = body;
    }

    @Override
    public long a() {
        return body.a();
    }

    @Override
    public BufferedSource b() {
        if (null == bufferedSource) {
            bufferedSource = Okio.buffer(wrapSource(body.b()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source originalSource) {
        ForwardingSource forwardingSource = new ForwardingSource(originalSource) {
            long contentLength = 0;
            long bytesRead = 0;

            @Override public long read(Buffer sink, long byteCount) throws IOException {
                if (0 == contentLength) {
                    contentLength = ProgressResponseBody.this.a();
                }
                long read = super.read(sink, byteCount);
                bytesRead += (-1 != read) ? read : 0;
                int progress = (int) (bytesRead / (float)contentLength * 100);
                listener.onProgress(progress);
                return read;
            }
        };
        return forwardingSource;
    }
}
