package com.netflix.mediaclient.service.user;

import android.content.Context;

import com.netflix.mediaclient.service.ParseError;
import com.netflix.mediaclient.util.removeExclusiveContext;

/**
 * The current MSL user id: the guid of the profile the requests are made for (the user guid right
 * after sign-in). It is kept under useragent_current_profile_id and handed to the MSL agent.
 */
public final class MslUserIdStore {
    static final String KEY = "useragent_current_profile_id";
    private final Context context;
    private final ParseError serviceProvider;
    private String userId;

    MslUserIdStore(Context context, ParseError serviceProvider) {
        this.context = context;
        this.serviceProvider = serviceProvider;
        this.userId = removeExclusiveContext.NetworkError(context, KEY, null);
    }

    public synchronized void NetworkError(String userId) {
        this.userId = userId;
        removeExclusiveContext.AuthFailureError(context, KEY, userId);
        msl().setCurrentUserId(userId);
    }

    public synchronized String ParseError() {
        return userId;
    }

    public synchronized void NetworkError() {
        userId = null;
        removeExclusiveContext.AuthFailureError(context, KEY, null);
        msl().setCurrentUserId(null);
    }

    private com.netflix.mediaclient.service.msl.JSONException msl() {
        return (com.netflix.mediaclient.service.msl.JSONException) serviceProvider.JSONException("msl");
    }
}
