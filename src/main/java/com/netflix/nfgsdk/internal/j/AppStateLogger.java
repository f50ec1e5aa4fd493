/*
 * Decides when a game session counts as started or stopped for logging, from the app's foreground
 * state, whether the current profile is activated, and whether the SDK's own UI is showing. Every
 * onSessionStart or onSessionStop call on the GameSessionListener is guarded by
 * gameSessionStarted, so starts and stops alternate, beginning with a start. The constructor reads
 * the initial state, registers for SDK UI show and hide events and starts the heartbeat. After
 * that, onForeground, onBackground and onUserSignInChanged are called from outside. Heartbeats run
 * on the main looper every heartbeatIntervalMs for as long as the app stays in the foreground.
 */
package com.netflix.nfgsdk.internal.j;

import android.os.Handler;

import com.netflix.cl.Logger;
import com.netflix.cl.model.context.game.EngagementState;
import com.netflix.cl.model.event.discrete.AppHeartbeat;
import com.netflix.cl.model.event.discrete.game.AppStateChanged;
import com.netflix.cl.model.game.AppStateType;
import com.netflix.cl.model.game.EngagementType;
import com.netflix.mediaclient.Log;
import com.netflix.mediaclient.service.user.UserAgent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppStateLogger {
    /**
     * 60,000 ms. The field is static, so every instance shares it.
     */
    private static long heartbeatIntervalMs = TimeUnit.SECONDS.toMillis(60);
    private com.netflix.nfgsdk.b.SdkUiEventSource appEventSource;
    private com.netflix.mediaclient.android.app.AppStateTracker appState;
    /**
     * Cached copies that each callback refreshes from appState or userAgent before using them.
     */
    private boolean isAppInForeground;
    private boolean isUserSignedIn;
    private final Handler handler;
    /**
     * The same Runnable instance is posted and also passed to removeCallbacks, which is what lets
     * sendHeartbeat cancel any copies still queued.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public final void run() {
            AppStateLogger.this.sendHeartbeat();
        }
    };
    /**
     * Set true on a show event and false on a hide event. onNetflixUiHidden reads it to tell a
     * real hide from a repeated one.
     */
    private boolean netflixUiVisible = false;
    /**
     * Marks the game UI as being on top. onForeground reads it to decide whether to restart a
     * session, and onNetflixUiVisible clears it when the SDK UI covers a running session.
     */
    private AtomicBoolean gameUiVisible = new AtomicBoolean(false);
    private AtomicBoolean gameSessionStarted = new AtomicBoolean(false);
    private com.netflix.nfgsdk.b.SdkUiEventSource.SdkUiListener uiListener = new com.netflix.nfgsdk.b.SdkUiEventSource.SdkUiListener() {
        @Override
        public void onSdkUiShown() {
            AppStateLogger.this.onNetflixUiVisible();
        }

        @Override
        public void onSdkUiHidden() {
            AppStateLogger.this.onNetflixUiHidden();
        }
    };
    private UserAgent userAgent;
    private final com.netflix.msl.client.error.GameSessionListener sessionListener;

    /**
     * parseError supplies the main looper, foreground tracker, UI events and UserAgent, and
     * noConnectionError receives session start and stop calls. A session starts here only when the
     * profile is activated, the app is in the foreground and appState reports at least one
     * activity.
     */
    public AppStateLogger(com.netflix.mediaclient.service.AgentRepository parseError, com.netflix.msl.client.error.GameSessionListener noConnectionError) {
        this.sessionListener = noConnectionError;
        // Built on the main handler's looper, so sendHeartbeat always runs on the main thread.
        this.handler = new Handler(parseError.getMainHandler().getLooper());
        this.appState = parseError.getForegroundTracker();
        com.netflix.nfgsdk.b.SdkUiEventSource eventSource = parseError.getUiVisibilityEvents();
        this.appEventSource = eventSource;
        eventSource.addListener(this.uiListener);
        UserAgent userAgent = parseError.requireAgent(UserAgent.class);
        this.userAgent = userAgent;
        this.isUserSignedIn = userAgent.isCurrentProfileActivated();
        boolean inForeground = this.appState.isInForeground();
        this.isAppInForeground = inForeground;
        boolean hasActivity = this.appState.activityCount() > 0;
        Log.AuthFailureError("nf_gameSession_logging", "User signed in: %b, app in foreground: %b, any activity: %b", Boolean.valueOf(this.isUserSignedIn), Boolean.valueOf(inForeground), Boolean.valueOf(hasActivity));
        // Example: signed in and in the foreground but with activityCount() 0, so no start happens
        // and gameUiVisible stays false. onForeground will then not start a session either. Only a
        // later SDK UI hide or a sign-in change can start one.
        if (this.isUserSignedIn && this.isAppInForeground && hasActivity) {
            Log.NetworkError("nf_gameSession_logging", "SDK started:: Game started for logging purpose");
            this.gameUiVisible.set(true);
            Log.AuthFailureError("nf_gameSession_logging", "%s:: Game started for logging purpose...", "reportInitState");
            noConnectionError.onSessionStart();
            this.gameSessionStarted.set(true);
        }
        // Posted with no delay, so the first heartbeat is sent on the next main-loop pass if the
        // app is in the foreground.
        this.handler.post(this.heartbeatRunnable);
        AppStateType appStateType = this.appState.isInForeground() ? AppStateType.foregrounded : AppStateType.backgrounded;
        // The previous state is reported as none because this is the first state event logged.
        Logger.INSTANCE.logEvent(new AppStateChanged(noConnectionError.currentSessionId(), appStateType, AppStateType.none));
    }

    public final void onForeground() {
        this.isUserSignedIn = this.userAgent.isCurrentProfileActivated();
        Log.NetworkError("nf_gameSession_logging", "AppStateChanged:: Changing app state from background to foreground");
        this.isAppInForeground = true;
        Logger.INSTANCE.addContext(new EngagementState(EngagementType.active));
        Logger.INSTANCE.logEvent(new AppStateChanged(this.sessionListener.currentSessionId(), AppStateType.foregrounded, AppStateType.backgrounded));
        // Posted without cancelling first, so a heartbeat may already be queued. sendHeartbeat's
        // removeCallbacks collapses the duplicates back to one chain.
        this.handler.postDelayed(this.heartbeatRunnable, heartbeatIntervalMs);
        // Restarts a session only if the game UI was on top when the app left, for example after
        // backgrounding mid-game.
        if (this.gameUiVisible.get() && this.isUserSignedIn && !this.gameSessionStarted.get()) {
            Log.AuthFailureError("nf_gameSession_logging", "%s:: Game started for logging purpose...", "onForeground");
            this.sessionListener.onSessionStart();
            this.gameSessionStarted.set(true);
        }
    }

    /**
     * The session is stopped before the inactive context and the backgrounded event are logged.
     * The heartbeat is not cancelled here: the next one finds the app in the background and does
     * not reschedule itself.
     */
    public final void onBackground() {
        this.isUserSignedIn = this.userAgent.isCurrentProfileActivated();
        Log.NetworkError("nf_gameSession_logging", "AppStateChanged:: Changing app state from foreground to background");
        this.isAppInForeground = false;
        if (this.isUserSignedIn && this.gameSessionStarted.get()) {
            Log.AuthFailureError("nf_gameSession_logging", "%s:: Game stopped for logging purpose...", "onBackground");
            this.sessionListener.onSessionStop();
            this.gameSessionStarted.set(false);
        }
        Logger.INSTANCE.addContext(new EngagementState(EngagementType.inactive));
        Logger.INSTANCE.logEvent(new AppStateChanged(this.sessionListener.currentSessionId(), AppStateType.backgrounded, AppStateType.foregrounded));
    }

    /**
     * Only a change between the cached value and the fresh value acts. For example, true to false
     * stops a running session, and false to true starts one even if the app is in the background.
     */
    public final void onUserSignInChanged() {
        boolean wasSignedIn = this.isUserSignedIn;
        this.isUserSignedIn = this.userAgent.isCurrentProfileActivated();
        Log.AuthFailureError("nf_gameSession_logging", "User was signed in %b, user is now signed in %b", Boolean.valueOf(wasSignedIn), Boolean.valueOf(this.isUserSignedIn));
        if (wasSignedIn && !this.isUserSignedIn) {
            Log.NetworkError("nf_gameSession_logging", "SignedOut use case, report GameplayStop if it is not");
            if (this.gameSessionStarted.get()) {
                Log.AuthFailureError("nf_gameSession_logging", "%s:: Game stopped for logging purpose...", "updateGameState:: SignedOut use case");
                this.sessionListener.onSessionStop();
                this.gameSessionStarted.set(false);
            }
        } else if (!wasSignedIn && this.isUserSignedIn) {
            Log.NetworkError("nf_gameSession_logging", "SignedIn use case, report GameplayStart if it is not");
            if (!this.gameSessionStarted.get()) {
                Log.AuthFailureError("nf_gameSession_logging", "%s:: Game started for logging purpose...", "updateGameState:: SignedIn use case");
                this.sessionListener.onSessionStart();
                this.gameSessionStarted.set(true);
            }
        }
    }

    public final String getSessionId() {
        return this.sessionListener.currentSessionId();
    }

    /**
     * Stopping clears gameUiVisible so that a later onForeground does not restart the session
     * while the SDK UI still covers the game. netflixUiVisible is set regardless of which branch
     * runs.
     */
    private void onNetflixUiVisible() {
        this.isUserSignedIn = this.userAgent.isCurrentProfileActivated();
        if (this.gameSessionStarted.get() && this.isUserSignedIn) {
            this.gameUiVisible.set(false);
            Log.AuthFailureError("nf_gameSession_logging", "%s:: Game stopped for logging purpose...", "onNetflixUiVisible");
            this.sessionListener.onSessionStop();
            this.gameSessionStarted.set(false);
        } else {
            Log.AuthFailureError("nf_gameSession_logging", "onNetflixUiVisible:: Netflix UI is already visible: %b", Boolean.valueOf(this.netflixUiVisible));
        }
        this.netflixUiVisible = true;
    }

    private void onNetflixUiHidden() {
        this.isUserSignedIn = this.userAgent.isCurrentProfileActivated();
        Log.AuthFailureError("nf_gameSession_logging", "onNetflixUiHidden: netflixUiOnTop: %b, gameUiOnTop: %b, profile activate: %b, game in progress: %b", Boolean.valueOf(this.netflixUiVisible), Boolean.valueOf(this.gameUiVisible.get()), Boolean.valueOf(this.isUserSignedIn), Boolean.valueOf(this.gameSessionStarted.get()));
        if (this.netflixUiVisible) {
            // getAndSet(true) marks the game UI visible in every case. A start happens only if it
            // was previously false, the profile is activated and no session is running. For
            // example, onNetflixUiVisible stopped a session and cleared the flag, so this hide
            // restarts it.
            if (this.gameUiVisible.getAndSet(true) || !this.isUserSignedIn || this.gameSessionStarted.get()) {
                Log.AuthFailureError("nf_gameSession_logging", "onNetflixUiHidden:: Netflix UI was visible AND game UI was visible. Profile select after login. User signed in: %b, profile activated:%b", Boolean.valueOf(this.userAgent.isUserLoggedIn()), Boolean.valueOf(this.userAgent.isCurrentProfileActivated()));
            } else {
                Log.AuthFailureError("nf_gameSession_logging", "%s:: Game started for logging purpose...", "onNetflixUiHidden");
                this.sessionListener.onSessionStart();
                this.gameSessionStarted.set(true);
            }
        } else {
            Log.NetworkError("nf_gameSession_logging", "onNetflixUiHidden:: Netflix UI is already hidden");
        }
        this.netflixUiVisible = false;
    }

    // Sends a heartbeat and reschedules itself while the app stays in the foreground.
    private void sendHeartbeat() {
        // Drops any extra queued copies so that only one heartbeat chain continues. If the app is
        // backgrounded, no new copy is posted and the chain stays stopped until onForeground.
        this.handler.removeCallbacks(this.heartbeatRunnable);
        if (this.appState.isInForeground()) {
            Logger.INSTANCE.logEvent(new AppHeartbeat());
            this.sessionListener.onHeartbeat();
            this.handler.postDelayed(this.heartbeatRunnable, heartbeatIntervalMs);
        }
    }
}
