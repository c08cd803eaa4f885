/*
 * Runs GET, form POST and download requests asynchronously on one OkHttp client. asyncGet and
 * asyncPost both go through enqueue. It turns transport errors, non-2xx statuses and read errors
 * into AbsDataCallback.deliverFailure, and a readable body into deliverBody, which parses it and
 * moves to the main thread. download streams the body to a file and reports to a ProgressListener
 * on OkHttp's thread instead.
 */
package com.evledex.dzfs.common.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous HTTP calls of the app, on one shared OkHttp client.
 */
public class OKHttpUtils {
    /**
     * Shared by every call, so connections and threads are pooled. Connecting may take up to 15
     * seconds, and each read or write may wait up to 30.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static <T> void asyncGet(String url, AbsDataCallback<T> callback) {
        enqueue(new Request.Builder().url(url).get().build(), callback);
    }

    /**
     * Posts the map as an url-encoded form; a null value is sent empty.
     */
    public static <T> void asyncPost(String url, Map<String, String> form, AbsDataCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        // A null map posts an empty form.
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                body.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
    }

    private static <T> void enqueue(Request request, final AbsDataCallback<T> callback) {
        // Both callback methods run on an OkHttp worker thread, not on the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.deliverFailure("网络请求失败", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any status outside 200-299 is a failure. A 404, for example, gives the
                    // reason 服务器错误404 and an IOException reading HTTP 404 followed by the status
                    // message.
                    if (!response.isSuccessful()) {
                        callback.deliverFailure("服务器错误" + response.code(),
                                new IOException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    // The whole body is read into a string here, on the worker thread, before it
                    // is parsed.
                    callback.deliverBody(response.body().string());
                } catch (IOException e) {
                    callback.deliverFailure("读取数据失败", e);
                } finally {
                    // Closing in finally releases the connection on every path, the failure paths
                    // included.
                    response.close();
                }
            }
        });
    }

    /**
     * Saves the body of a GET to destDir/fileName.
     */
    public static void download(String url, final String fileName, final String destDir, final ProgressListener listener) {
        // Unlike enqueue, the listener is called directly on the OkHttp thread, so any switch to
        // the main thread is the listener's job.
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport errors such as a timeout end here, with success false.
                listener.onComplete(false, "下载失败: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = false;
                String result;
                File dir = new File(destDir);
                File dest = new File(dir, fileName);
                try {
                    // A non-2xx status writes no file and reports, for example, HTTP 404 followed
                    // by the status message as the reason.
                    if (!response.isSuccessful()) {
                        result = "HTTP " + response.code() + " " + response.message();
                    } else {
                        // The result of mkdirs is not checked. A directory that cannot be made
                        // shows up as an exception from FileOutputStream, caught below.
                        dir.mkdirs();
                        ResponseBody body = response.body();
                        // This is -1 when the response gives no length, and listeners then receive
                        // -1 as total.
                        long total = body.contentLength();
                        long current = 0;
                        InputStream in = body.byteStream();
                        OutputStream out = new FileOutputStream(dest);
                        try {
                            byte[] buffer = new byte[8192];
                            int read;
                            // current is a running count, so when the length is known the last
                            // progress call has current equal to total; a 20000-byte body ends
                            // with (20000, 20000).
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                current += read;
                                listener.onPublishProgress(total, current);
                            }
                        } finally {
                            // The file is closed even when a read fails, and success then stays
                            // false.
                            out.close();
                        }
                        success = true;
                        result = dest.getAbsolutePath();
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by onPublishProgress, becomes a failure
                    // whose reason carries the exception text.
                    result = "下载失败: " + e;
                } finally {
                    response.close();
                }
                // Called after the try, so every response path reports exactly once.
                listener.onComplete(success, result);
            }
        });
    }
}
