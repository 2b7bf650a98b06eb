// Stand-in for Twitter Kit, which no registry serves: only the members the app calls. Its sign-in never completes on its own.
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /** Twitter's service can't be reached from here, so the e-mail never arrives. */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
    }
}
