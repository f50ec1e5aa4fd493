/*
 * Fans SDK events out to registered handlers once the game session agent is ready, and logs
 * player-state and UI-session events on the way. When the agent is reported ready, the
 * constructor's listener stores it as the current session and adds it as a handler. It then hooks
 * the app foreground/background listener and the Netflix UI visibility listener, and visibility
 * changes drive onNetflixUiVisible and onNetflixUiHidden. All listeners share the session field
 * and skip forwarding when it is null. The event methods assert that they run on the main thread.
 */
package com.netflix.nfgsdk.internal;

import com.netflix.android.api.events.NetflixSdkEventHandler;
import com.netflix.android.api.netflixsdk.NetflixSdkState;
import com.netflix.cl.Logger;
import com.netflix.cl.model.AppView;
import com.netflix.cl.model.event.discrete.game.PlayerStateEvent;
import com.netflix.cl.model.event.session.NavigationLevel;
import com.netflix.mediaclient.Log;
import com.netflix.mediaclient.service.Agent;
import com.netflix.mediaclient.service.AgentReadyListener;
import com.netflix.mediaclient.service.NetflixPlatform;
import com.netflix.mediaclient.service.NetflixPlatformProvider;
import com.netflix.mediaclient.ui.UiVisibilityManager;
import com.netflix.mediaclient.util.ThreadUtils;
import com.netflix.nfgsdk.internal.j.GameSessionAgent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkEventManager implements NetflixSdkEventHandler {
    private GameSessionAgent session;
    /**
     * A concurrent key set lets handlers be added from the agent-ready callback while events
     * iterate over it; adding the same handler twice keeps one entry.
     */
    private final Set<NetflixSdkEventHandler> handlers = ConcurrentHashMap.newKeySet();
    /**
     * Holds the id of the logging session opened while the Netflix UI is shown; it is null when no
     * session is open.
     */
    private Long uiSessionId = null;

    /**
     * Routes each visibility change to the matching event method, so the UI logging session opens
     * and closes with the visibility manager's reports.
     */
    private final UiVisibilityManager.UiVisibilityListener uiVisibilityListener = visible -> {
        Log.ParseError("nf_eventMgr", "onNetflixUiVisibilityChange %b", visible);
        if (visible) {
            onNetflixUiVisible();
        } else {
            onNetflixUiHidden();
        }
    };


    // Forwards app foreground/background transitions to the current session, if any.
    private final com.netflix.mediaclient.android.app.AppStateTracker.AppStateListener networkErrorListener = new com.netflix.mediaclient.android.app.AppStateTracker.AppStateListener() {
        @Override
        public void onForeground(com.netflix.mediaclient.android.app.AppStateTracker e) {
            // Copies the field into a local so the null check and the call see the same session.
            GameSessionAgent current = session;
            if (current != null) {
                current.onAppForeground();
            }
        }

        @Override
        public void onBackground(com.netflix.mediaclient.android.app.AppStateTracker e) {
            Log.NetworkError("nf_eventMgr", "onBackground:: received");
            GameSessionAgent current = session;
            if (current != null) {
                Log.NetworkError("nf_eventMgr", "onBackground:: received and passed to session!");
                current.onAppBackground();
            } else {
                Log.JSONException("nf_eventMgr", "onBackground:: received, session missing!");
            }
        }
    };

    public SdkEventManager(NetflixPlatform platform) {
        // Until the agent is ready, no app-state or visibility listener is registered and session
        // stays null.
        NetflixPlatformProvider.INSTANCE.registerAgentReadyListener(GameSessionAgent.class, new AgentReadyListener() {
            @Override
            public void onReady(Agent agent) {
                attach((GameSessionAgent) agent);
            }

            // Session is set before the listeners are registered, so the first foreground,
            // background or visibility event already finds it.
            public void attach(GameSessionAgent e) {
                session = e;
                registerHandler(session);
                platform.getServiceRegistry().getForegroundTracker().addListener(networkErrorListener);
                UiVisibilityManager.INSTANCE.registerUiVisibilityChangeListener(uiVisibilityListener);
            }

            @Override
            public void onFailed() {
                // After a failure, the app-state and visibility listeners are never registered by
                // this manager.
                session = null;
            }
        });
    }

    @Override
    public final void onUserStateChange(NetflixSdkState state) {
        ThreadUtils.assertOnMain();
        Log.NetworkError("nf_eventMgr", "sending onUserStateChange.");
        GameSessionAgent current = session;
        // A missing session or profile yields a null id; for example, a first sign-in with no
        // previous profile logs a null previous player id.
        String e = current != null ? current.gameSessionId() : null;
        String p1 = (state.currentProfile != null ? state.currentProfile.playerId : (String)null);
        String p2 = (state.previousProfile != null ? state.previousProfile.playerId : (String)null);
        Logger.INSTANCE.logEvent(new PlayerStateEvent(p1, p2, e));
        for (NetflixSdkEventHandler handler: handlers) {
            handler.onUserStateChange(state);
        }
    }

    @Override
    public final void onNetflixUiVisible() {
        ThreadUtils.assertOnMain();
        Log.NetworkError("nf_eventMgr", "sending onNetflixUiVisible.");
        // Keeps the new session's id so onNetflixUiHidden can end it.
        uiSessionId = Logger.INSTANCE.startSession(new NavigationLevel(AppView.ngdpUi, null));
        for (NetflixSdkEventHandler handler: handlers) {
            handler.onNetflixUiVisible();
        }
    }

    @Override
    public final void onNetflixUiHidden() {
        ThreadUtils.assertOnMain();
        Log.NetworkError("nf_eventMgr", "sending onNetflixUiHidden.");
        // A hidden event with no open session ends nothing, and clearing the id keeps one session
        // from being ended twice.
        if (uiSessionId != null) {
            Logger.INSTANCE.endSession(uiSessionId);
            uiSessionId = null;
        }
        for (NetflixSdkEventHandler handler: handlers) {
            handler.onNetflixUiHidden();
        }
    }

    /**
     * The session agent is added through here on readiness, and other handlers can be added the
     * same way.
     */
    public final void registerHandler(NetflixSdkEventHandler handler) {
        handlers.add(handler);
    }
}
