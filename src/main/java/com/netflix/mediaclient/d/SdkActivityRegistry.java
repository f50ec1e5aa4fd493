package com.netflix.mediaclient.d;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.netflix.mediaclient.Log;
import com.netflix.mediaclient.ui.NetflixActivityStateManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Registry of the SDK's live activities. The first registration hooks the application's activity
 * callbacks, so the start of any activity of the app can bring back an SDK screen left in the
 * background.
 */
public final class SdkActivityRegistry {
    public static final SdkActivityRegistry INSTANCE = new SdkActivityRegistry();

    private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<>());
    private Application hookedApplication;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {
            NetflixActivityStateManager.INSTANCE.onAnyActivityStart(activity);
        }
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    private SdkActivityRegistry() {}

    /** Registers an SDK activity when it is created. */
    public synchronized void register(Activity activity) {
        activities.add(activity);
        Application application = activity.getApplication();
        if (application != null && application != hookedApplication) {
            if (hookedApplication != null) hookedApplication.unregisterActivityLifecycleCallbacks(callbacks);
            application.registerActivityLifecycleCallbacks(callbacks);
            hookedApplication = application;
        }
        Log.d("nf_activityRegistry", "registered " + activity + ", live=" + activities.size());
    }

    /** Removes an SDK activity when it is destroyed. */
    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
        Log.d("nf_activityRegistry", "unregistered " + activity + ", live=" + activities.size());
    }
}
