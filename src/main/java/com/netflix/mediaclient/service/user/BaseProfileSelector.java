package com.netflix.mediaclient.service.user;

import android.os.Handler;

/**
 * Base of the profile selection: the user manager, the MSL agent, the user agent that prepares
 * the switch and the main-thread handler the results are posted on.
 */
public abstract class BaseProfileSelector {
    protected final UserAgentManager userManager;
    protected final com.netflix.mediaclient.service.msl.MslAgent mslAgent;
    protected final UserAgentImpl userAgent;
    protected final Handler handler;

    protected BaseProfileSelector(Handler handler, UserAgentImpl userAgent, com.netflix.mediaclient.service.msl.MslAgent msl) {
        this.handler = handler;
        this.userAgent = userAgent;
        mslAgent = msl;
        userManager = userAgent.getUserManager();
    }
}
