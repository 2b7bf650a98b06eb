// Stand-in for Twitter Kit, which no registry serves: only the members the app calls. Its sign-in never completes on its own.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
