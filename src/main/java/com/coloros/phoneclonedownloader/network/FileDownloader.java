package com.coloros.phoneclonedownloader.network;

import a.aa;
import a.e;
import a.f;
import a.t;
import a.v;
import a.y;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloader {

    private v client;
    private String filePath;

    public FileDownloader(String savePath) {
        filePath = savePath;
    }

    public void download(String url, final DownloadListener listener) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (client == null) {
            client = new v.a_2()
                    //增加拦截器
                    .a(new t() {
                        @Override
                        public aa a(t.a_2 chain) throws IOException {
                            //拦截
                            aa originalResponse = chain.a(chain.a());
                            //包装响应体并返回
                            return originalResponse.g()
                                    .a(new ProgressResponseBody(originalResponse.f(), listener))
                                    .a();
                        }
                    })
                    .a();
        }
        DownloadTask task = new DownloadTask(url, listener);
        new Thread(task).start();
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
            y request = new y.a_2().a().a(url).b();
            final e call = client.a(request);
            call.a(new f() {
                @Override
                public void a(e call, IOException e) {
                    listener.onError(e);
                }
                @Override
                public void a(e call, aa response) throws IOException {
                    if (response.c()) {
                        File file = new File(filePath);
                        FileOutputStream outputStream = new FileOutputStream(file);
                        if (response.f() != null) {
                            InputStream i = response.f().c();
                            byte[] b = new byte[1024];
                            int temp = 0;
                            while ((temp = i.read(b)) != -1) {
                                outputStream.write(b,0,temp);
                            }
                            listener.onComplete();
                            try {
                                i.close();
                                outputStream.close();
                            } catch (Exception e) {
                                Log.e("OkHttpUtil", "Exception :"+e);
                            }
                        }
                    }
                }
            });
        }
    }

    public interface DownloadListener {
        void onProgress(int progress);
        void onComplete();
        void onError(Exception e);
    }
}
