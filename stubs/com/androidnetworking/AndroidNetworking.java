// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: the two calls the
// app makes, download and cancel by tag.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /**
     * Stops every running download with this tag: no listener is called and its file is deleted.
     */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
