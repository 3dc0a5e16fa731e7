// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: called on the
// main thread when a download has ended.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
