// Stand-in for Twitter Kit, which no registry serves: only the members the app calls. Its sign-in never completes on its own.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    public DefaultLogger(int logLevel) {
    }
}
