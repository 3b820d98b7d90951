/*
 * Downloads one URL into this instance's fixed file path on a background thread using OkHttp,
 * reporting progress, completion and errors through DownloadListener. download lazily builds one
 * shared client whose interceptor wraps every response body in ProgressResponseBody, handing it
 * the listener taken from the request's tag. DownloadTask attaches that tag, enqueues the call and
 * copies the body into the file. Every download through one instance writes to the same path,
 * replacing its contents.
 */
package com.coloros.phoneclonedownloader.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloader {

    /**
     * Built on the first download call and then reused by every later task of this instance.
     */
    private OkHttpClient client;
    /**
     * Target of every download; FileOutputStream truncates it each time.
     */
    private String filePath;

    public FileDownloader(String savePath) {
        filePath = savePath;
    }

    public void download(String url, final DownloadListener listener) {
        // A null or empty URL returns without calling the listener at all.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (client == null) {
            client = new OkHttpClient.Builder()
                    //增加拦截器
                    .addInterceptor(new Interceptor() {
                        // Replaces each response body with a ProgressResponseBody; the listener is
                        // read from the request tag keyed by DownloadListener.class, which
                        // DownloadTask sets, so progress reaches the listener of the request being
                        // read.
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            //拦截
                            Response originalResponse = chain.proceed(chain.request());
                            //包装响应体并返回
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(),
                                            chain.request().tag(DownloadListener.class)))
                                    .build();
                        }
                    })
                    .build();
        }
        // The thread only builds and enqueues the call; OkHttp's dispatcher then runs it and
        // invokes the callback on its own threads.
        new Thread(new DownloadTask(url, listener)).start();
    }

    public class DownloadTask implements Runnable {

        private String url;
        private DownloadListener listener;

        public DownloadTask(String url, DownloadListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void run() {
            // The tag must be keyed by DownloadListener.class because that is the key the
            // interceptor looks it up with.
            Request request = new Request.Builder().get().url(url).tag(DownloadListener.class, listener).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Called when no response arrives, e.g. on a connection failure or timeout.
                    listener.onError(e);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // isSuccessful covers codes 200 to 299; anything else takes the error branch.
                    if (response.isSuccessful()) {
                        File file = new File(filePath);
                        // With a null body neither onComplete nor onError is called.
                        if (response.body() != null) {
                            InputStream inputStream = response.body().byteStream();
                            FileOutputStream outputStream = null;
                            try {
                                outputStream = new FileOutputStream(file);
                                // Each read pulls from the wrapped body source, so onProgress
                                // fires while this loop copies the data.
                                byte[] buffer = new byte[1024];
                                int len = 0;
                                while ((len = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer,0,len);
                                }
                            } catch (IOException e) {
                                // The return skips onComplete, while the finally block still
                                // closes both streams.
                                listener.onError(e);
                                return;
                            } finally {
                                try {
                                    inputStream.close();
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                } catch (Exception e) {
                                    Log.e("OkHttpUtil", "Exception :"+e);
                                }
                            }
                            // Reached only after the copy loop ended at end of stream without an
                            // IOException.
                            listener.onComplete();
                        }
                    } else {
                        // Closes the unread response and reports its code, e.g. a 404 becomes
                        // "download failed, http code 404".
                        response.close();
                        listener.onError(new IOException("download failed, http code " + response.code()));
                    }
                }
            });
        }
    }

    /**
     * Callbacks run on OkHttp's worker threads, not on the thread that called download; onProgress
     * receives percentages from 0 to 100.
     */
    public interface DownloadListener {
        void onProgress(int progress);
        void onComplete();
        void onError(Exception e);
    }
}
