// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: the request
// priority that the app passes. Requests here run on their own thread each, so it orders nothing.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
