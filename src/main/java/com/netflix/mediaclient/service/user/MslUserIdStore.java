package com.netflix.mediaclient.service.user;

import android.content.Context;

import com.netflix.mediaclient.service.AgentRepository;
import com.netflix.mediaclient.util.SdkPreferences;

/**
 * The current MSL user id: the guid of the profile the requests are made for (the user guid right
 * after sign-in). It is kept under useragent_current_profile_id and handed to the MSL agent.
 */
public final class MslUserIdStore {
    static final String KEY = "useragent_current_profile_id";
    private final Context context;
    private final AgentRepository serviceProvider;
    private String userId;

    MslUserIdStore(Context context, AgentRepository serviceProvider) {
        this.context = context;
        this.serviceProvider = serviceProvider;
        this.userId = SdkPreferences.getString(context, KEY, null);
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
        SdkPreferences.putString(context, KEY, userId);
        msl().setCurrentUserId(userId);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void clearUserId() {
        userId = null;
        SdkPreferences.putString(context, KEY, null);
        msl().setCurrentUserId(null);
    }

    private com.netflix.mediaclient.service.msl.MslAgent msl() {
        return (com.netflix.mediaclient.service.msl.MslAgent) serviceProvider.getAgentByName("msl");
    }
}
