// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: the error that a
// failed download hands to DownloadListener.onError.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
