// Stand-in for Twitter Kit, which no registry serves: only the members the app calls. Its sign-in never completes on its own.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    public static TwitterCore getInstance() {
        return instance;
    }

    public ApiClient getApiClient() {
        return new ApiClient();
    }

    public static class ApiClient {
        public AccountService getAccountService() {
            return new AccountService();
        }
    }

    public static class AccountService {
        public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
            return new Call<>();
        }
    }

    /** Twitter's service can't be reached from here, so a call never answers. */
    public static class Call<T> {
        public void enqueue(Callback<T> callback) {
        }
    }
}
