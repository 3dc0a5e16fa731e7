// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: a download over
// HTTP on a thread of its own into dirPath/fileName, with its listeners called on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ANRequest {
    private static final Map<ANRequest, Object> RUNNING = new ConcurrentHashMap<>();

    private final DownloadBuilder builder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadProgressListener progressListener;
    private volatile boolean cancelled;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public static void cancel(Object tag) {
        for (Map.Entry<ANRequest, Object> entry : RUNNING.entrySet()) {
            if (Objects.equals(entry.getValue(), tag)) {
                entry.getKey().cancelled = true;
                RUNNING.remove(entry.getKey());
            }
        }
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        RUNNING.put(this, builder.tag == null ? this : builder.tag);
        // Each download gets a new thread of its own in this stub, unlike the library, which runs
        // requests on a shared executor.
        new Thread(() -> {
            File file = new File(builder.dirPath, builder.fileName);
            try {
                download(file);
                post(file, listener::onDownloadComplete);
            } catch (IOException e) {
                file.delete();
                post(file, () -> listener.onError(new ANError(e.getMessage(), e)));
            }
        }).start();
    }

    private void download(File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + builder.url);
            }
            long totalBytes = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytesDownloaded = 0;
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytesDownloaded += n;
                    if (progressListener != null) {
                        long progress = bytesDownloaded;
                        mainHandler.post(() -> progressListener.onProgress(progress, totalBytes));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs the listener call on the main thread unless the download was cancelled; a cancelled
     * download leaves no file behind.
     */
    private void post(File file, Runnable call) {
        mainHandler.post(() -> {
            if (cancelled) {
                file.delete();
            } else {
                RUNNING.remove(this);
                call.run();
            }
        });
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored in this stub, so it orders nothing. In the library, a request's
         * priority decides its place in the queue of waiting requests.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
