package com.netflix.mediaclient.service.user;

import android.os.Handler;

/**
 * Base of the profile selection: the user manager, the MSL agent, the user agent that prepares
 * the switch and the main-thread handler the results are posted on.
 */
public abstract class BaseProfileSelector {
    protected final UserAgentManager NoConnectionError;
    protected final com.netflix.mediaclient.service.msl.JSONException JSONException;
    protected final UserAgentImpl AuthFailureError_3;
    protected final Handler ParseError_3;

    protected BaseProfileSelector(Handler handler, UserAgentImpl userAgent, com.netflix.mediaclient.service.msl.JSONException msl) {
        ParseError_3 = handler;
        AuthFailureError_3 = userAgent;
        JSONException = msl;
        NoConnectionError = userAgent.getUserManager();
    }
}
